/*
 * Copies one file into a target directory, creating the directory when needed, and can rewrite the
 * name so that only the extension dot remains. The copy is skipped when the target is already at
 * least as new as the source. The finished copy gets the source's modification time, so a repeated
 * call sees it as up to date and skips it.
 */
package de.cyteria.helpsetmaker.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HSMUtilities
    {
    /**
     * Returns only the chosen file name, not a path; a null tfn keeps the source name. A missing
     * source or an uncreatable directory throws IOException with a message key as its text.
     */
    public static String copyFile ( String sourcefilename, String targetdirname, String tfn,
                                    boolean suppressdots ) throws IOException
        {
        final File sourcefile = new File ( sourcefilename );
        final File targetdir = new File ( targetdirname );
        if (!sourcefile.exists(  ) )
            {
            throw new IOException ( "error.sourcedoesnotexist" );
            }
        if (!targetdir.isDirectory(  ) &&! targetdir.mkdirs(  ) )
            {
            throw new IOException ( "error.targetdircouldnotbecreated" );
            }
        final long modtime = sourcefile.lastModified(  );
        if ( tfn == null )
            {
            tfn = sourcefile.getName(  );
            }
        // Example: "a.b.c.png" gives dotpos 5, extension ".png" and base "a.b.c", so the result is
        // "a_b_c.png"; a leading-dot name such as ".cfg" has dotpos 0, so no extension is split
        // off and it becomes "_cfg".
        if ( suppressdots )
            {
            int dotpos = tfn.lastIndexOf (  '.' );
            final String extension = dotpos > 0 ? tfn.substring ( dotpos ) : "";
            tfn = dotpos > 0 ? tfn.substring ( 0, dotpos ) : tfn;
            tfn = tfn.replace (  '.', '_' );
            tfn = tfn + extension;
            }
        final File targetfile = new File ( targetdirname + File.separator + tfn );
        // A lastModified of 0 means the time is unknown, so in that case the file is copied even
        // when the target exists.
        if ( targetfile.exists(  ) && ( modtime > 0L )
                && ( targetfile.lastModified(  ) >= modtime ) )
            {
            return tfn;
            }
        final BufferedInputStream bis = new BufferedInputStream ( new FileInputStream ( 
                    sourcefilename ) );
        final BufferedOutputStream bos = new BufferedOutputStream ( new FileOutputStream ( 
                    targetfile ) );
        final byte[] buffer = new byte[65536];
        int avail;
        // Copies in chunks of at most 64 KiB, each sized by what the input stream reports as
        // available.
        while ( bis.available(  ) > 0 )
            {
            avail = bis.available(  );
            if ( avail > buffer.length )
                {
                avail = buffer.length;
                }
            bis.read ( buffer, 0, avail );
            bos.write ( buffer, 0, avail );
            }
        bis.close(  );
        bos.close(  );
        targetfile.setLastModified ( modtime );
        return tfn;
        }
    }
