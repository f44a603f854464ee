/*
 * Copies an image into a target directory, rescaling it through an image edit model when it
 * exceeds the given bounds and writing the result under a name ending in .jpg; an image that fits
 * is copied unchanged with HSMUtilities.copyFile. Each call to copyRescaledImage records whether
 * the target was already current, whether a rescale happened and the original dimensions. The
 * getters then report on the most recent call and on the image the model still holds. The model is
 * kept and reused across calls, so one instance serves one call at a time.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.swing.ImageEditModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class ImageRescaler
    {
    /**
     * Bit flags combined in workmode, e.g. COPYONLYIFLARGER | APPENDWIDTH is 3.
     */
    public static final int COPYONLYIFLARGER = 1;
    public static final int APPENDWIDTH = 2;
    public static final int SUPPRESSDOTS = 4;
    public static final int LOADALWAYS = 8;
    private ImageEditModel imageeditmodel;
    private boolean targetexisted;
    private boolean dorescale;
    private int originalwidth;
    private int originalheight;

    /**
     * Returns the target file name, or null when COPYONLYIFLARGER is set and the image already
     * fits the bounds. Passing -1 for a dimension marks it as unknown and sends the call down the
     * loading path below.
     */
    public String copyRescaledImage ( String sourcefilename, String targetdirname,
                                      String rawtargetfilename, int origwidth, int origheight,
                                      int maxwidth, int maxheight, int workmode,
                                      float softenfactor ) throws IOException
        {
        targetexisted = false;
        dorescale = false;
        originalwidth = origwidth;
        originalheight = origheight;
        // Known dimensions that fit need no decoding, so the image is copied as is; it is loaded
        // only when LOADALWAYS asks for fresh dimensions.
        if ( ( origwidth > -1 ) && ( origheight > -1 ) && ( origwidth <= maxwidth )
                && ( origheight <= maxheight ) )
            {
            imageeditmodel.clear(  );
            if ( ( workmode & LOADALWAYS ) != 0 )
                {
                imageeditmodel.loadImage ( sourcefilename );
                originalwidth = imageeditmodel.getImageWidth(  );
                originalheight = imageeditmodel.getImageHeight(  );
                }
            if ( ( workmode & COPYONLYIFLARGER ) != 0 )
                {
                return null;
                }
            return HSMUtilities.copyFile ( sourcefilename, targetdirname, rawtargetfilename,
                                           ( workmode & SUPPRESSDOTS ) != 0 );
            }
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
        String targetfilename = ( rawtargetfilename == null )
                ? sourcefile.getName(  )
                : rawtargetfilename;
        // Drops the last four characters as the extension, e.g. "photo.png" with APPENDWIDTH and
        // maxwidth 400 becomes "photo_400.jpg"; a name shorter than four characters becomes empty
        // before the suffix, giving ".jpg".
        targetfilename = targetfilename.substring ( 0, Math.max ( 0, ( targetfilename.length(  ) - 4 ) ) );
        if ( ( workmode & SUPPRESSDOTS ) != 0 )
            {
            targetfilename = targetfilename.replace (  '.', '_' );
            }
        targetfilename = targetfilename
                + ( ( ( workmode & APPENDWIDTH ) != 0 ) ? ( "_" + maxwidth ) : "" ) + ".jpg";
        final File targetfile = new File ( targetdirname + File.separator + targetfilename );
        if ( targetfile.exists(  ) && ( modtime > 0L )
                && ( targetfile.lastModified(  ) >= modtime ) )
            {
            targetexisted = true;
            }
        // Load errors are only printed, so the dimensions read next come from whatever the cleared
        // model reports.
        if (! targetexisted || ( ( workmode & LOADALWAYS ) != 0 ) )
            {
            imageeditmodel.clear(  );
            try
                {
                imageeditmodel.loadImage ( sourcefilename );
                }
            catch ( Throwable e )
                {
                System.out.println ( "error" );
                e.printStackTrace(  );
                }
            originalwidth = imageeditmodel.getImageWidth(  );
            originalheight = imageeditmodel.getImageHeight(  );
            }
        // A current target is reused without rescaling, and dorescale stays false.
        if ( targetexisted )
            {
            return targetfilename;
            }
        // The measured dimensions now decide; an image within the bounds is copied under its own
        // name, which keeps the original extension instead of the .jpg name built above.
        if ( ( originalwidth > -1 ) && ( originalheight > -1 ) && ( originalwidth <= maxwidth )
                && ( originalheight <= maxheight ) )
            {
            // Without LOADALWAYS the loaded pixels are dropped here; with it they stay available
            // to getResultImage.
            if ( ( workmode & LOADALWAYS ) == 0 )
                {
                imageeditmodel.clear(  );
                }
            if ( ( workmode & COPYONLYIFLARGER ) != 0 )
                {
                return null;
                }
            return HSMUtilities.copyFile ( sourcefilename, targetdirname, rawtargetfilename,
                                           ( workmode & SUPPRESSDOTS ) != 0 );
            }
        imageeditmodel.setLossy ( true );
        dorescale = true;
        imageeditmodel.rescaleImage ( maxwidth, maxheight, true );
        if ( softenfactor > 0f )
            {
            imageeditmodel.softenImage ( softenfactor );
            }
        imageeditmodel.storeImage ( targetfile.getAbsolutePath(  ) );
        // Matching the source's time lets the next call take the up-to-date branch and skip the
        // work.
        targetfile.setLastModified ( modtime );
        return targetfilename;
        }

    public boolean targetExisted (  )
        {
        return targetexisted;
        }

    public boolean didRescale (  )
        {
        return dorescale;
        }

    public int getScaledImageWidth (  )
        {
        return imageeditmodel.getImageWidth(  );
        }

    public int getScaledImageHeight (  )
        {
        return imageeditmodel.getImageHeight(  );
        }

    public int getOriginalImageWidth (  )
        {
        return originalwidth;
        }

    public int getOriginalImageHeight (  )
        {
        return originalheight;
        }

    /**
     * Prefers the lossy image produced by rescaling and falls back to the lossless one, as after a
     * LOADALWAYS copy.
     */
    public BufferedImage getResultImage (  )
        {
        final BufferedImage retval = imageeditmodel.getLossyBufferedImage(  );
        return ( retval != null ) ? retval : imageeditmodel.getLossLessBufferedImage(  );
        }

    public ImageRescaler (  )
        {
        imageeditmodel = new ImageEditModel (  );
        }
    }
