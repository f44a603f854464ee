/*
 * Turns a line-based markup text into LexicalToken objects, one per call of getNextToken.
 * loadChunk groups input lines into chunks: a blank line becomes an empty chunk, a line whose
 * begin token is single-line stands alone, and other lines are joined until a blank line or a new
 * special line start. getNextToken first emits the chunk's begin token, found by specialBegin.
 * getNextInnerChunkToken then splits the rest into inline markup and text runs, using scanParams
 * and putTokenParameter for pipe-separated parameters. One line of lookahead is kept between
 * chunks, and a used-up chunk is replaced by the next one before the call returns.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.util.QuickIntArray;

import de.cyteria.helpsetmaker.util.entities.Entity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LexicalScanner
    {
    /**
     * Line prefixes that open a chunk, mapped to token types; shared by all scanners and filled
     * once in the static block.
     */
    private static Map begintoken;
    /**
     * Inline markup strings mapped to token types; no key is a prefix of another, so the unordered
     * HashMap iteration cannot change which key matches at a given position.
     */
    private static Map innertoken;
    /**
     * Characters after which a quote counts as opening; the chunk start counts as well.
     */
    private static final String openquotepredecessors = " ([{-";
    /**
     * Begin types whose chunk is a single line and whose payload getNextToken reads directly
     * instead of scanning it for inline markup.
     */
    private static QuickIntArray inlinetokens;
    /**
     * Text of the chunk being tokenized; chunkindex at or past its end means the chunk is used up.
     */
    private String currentchunk;
    private int chunkindex;
    /**
     * Lookahead line that ended the previous chunk and starts the next one, or null when a fresh
     * line must be read.
     */
    private String nextline;
    /**
     * Begin token of the current chunk as {type, length of its prefix}, or null for a chunk
     * without one.
     */
    private int[] chunkbegin;
    /**
     * Begin result already computed for nextline, which loadChunk reuses instead of calling
     * specialBegin again; null means none was found or it has not been computed.
     */
    private int[] nextlinebegin;
    /**
     * Set once readLine returns null where a chunk should start.
     */
    private boolean eofreached;
    private BufferedReader input;
    private Entity baseentity;

    /**
     * After input is exhausted every call returns the end token 270.
     */
    public LexicalToken getNextToken (  ) throws IOException
        {
        if ( eofreached )
            {
            return new LexicalToken ( 270 );
            }
        try
            {
            // An empty chunk, which comes from a blank line, yields the separator token 260.
            if ( chunkindex >= currentchunk.length(  ) )
                {
                return new LexicalToken ( 260 );
                }
            // Chunk index 0 with a begin present means the begin token has not been emitted yet;
            // emitting it moves chunkindex past the prefix, whose length is at least two, so it is
            // reported only once.
            if ( ( chunkindex == 0 ) && ( chunkbegin != null ) )
                {
                if ( inlinetokens.contains ( chunkbegin[0] ) )
                    {
                    // Example: ":image pic.png|A caption|fig1" sets chunkindex to 7 and yields
                    // PIC=pic.png, TEXT=A caption and LABEL=fig1, read to the end of the line
                    // because the end string is null.
                    if ( chunkbegin[0] == 220 )
                        {
                        chunkindex = chunkbegin[1];
                        return new LexicalToken ( chunkbegin[0],
                                                  (Map) scanParams ( null,
                                                                     new String[] 
                                                                         { "PIC", "TEXT", "LABEL" },
                                                                     false ) );
                        }
                    if ( chunkbegin[0] == 1000 )
                        {
                        chunkindex = chunkbegin[1];
                        return new LexicalToken ( chunkbegin[0],
                                                  (Map) scanParams ( null,
                                                                     new String[] 
                                                                         { "TEXT", "LABEL",
                                                                           "BORDER", "CLASS",
                                                                           "NOHEADER" }, false ) );
                        }
                    // A macro line is returned as the raw list of its pipe-separated parts,
                    // without keys.
                    if ( chunkbegin[0] == 1100 )
                        {
                        chunkindex = chunkbegin[1];
                        return new LexicalToken ( chunkbegin[0],
                                                  (List) scanParams ( null, null, true ) );
                        }
                    // Other single-line tokens carry the rest of the line as their value, e.g.
                    // ":h2 Setup" gives type 212 with "Setup".
                    chunkindex = currentchunk.length(  );
                    return new LexicalToken ( chunkbegin[0],
                                              currentchunk.substring ( chunkbegin[1] ) );
                    }
                // Begin tokens of multi-line chunks, such as list markers, carry no value; the
                // text after the prefix is scanned for inline markup on the following calls.
                chunkindex = chunkbegin[1];
                return new LexicalToken ( chunkbegin[0] );
                }
            return getNextInnerChunkToken(  );
            }
        finally
            {
            // Because this runs in finally, the next chunk is loaded as soon as the current one is
            // consumed; at end of input loadChunk leaves an empty chunk and sets eofreached.
            if ( chunkindex >= currentchunk.length(  ) )
                {
                loadChunk(  );
                }
            }
        }

    /**
     * Returns one token starting at chunkindex: a matched inline key, a parameterised or
     * context-dependent token for keys with negative values, or a text run of type 100 reaching up
     * to the next key.
     */
    private LexicalToken getNextInnerChunkToken (  )
        {
        int starttoken = 0;
        String currkey;
        for ( Iterator it = innertoken.keySet(  ).iterator(  ); it.hasNext(); )
            {
            currkey = (String) it.next(  );
            if (! currentchunk.startsWith ( currkey, chunkindex ) )
                {
                continue;
                }
            // The key is consumed before its value is checked, so the further scanning for
            // negative keys starts just after the opener.
            chunkindex += currkey.length(  );
            starttoken = ( (Integer) innertoken.get ( currkey ) ).intValue(  );
            if ( starttoken > 0 )
                {
                return new LexicalToken ( starttoken );
                }
            break;
            }
        if ( starttoken < 0 )
            {
            starttoken = -starttoken;
            Map m = null;
            switch (starttoken)
                {
                // A backslash escapes the next character, which is returned as plain text, e.g.
                // "\|" gives the text "|" instead of token 255; at the chunk end the backslash
                // itself is returned.
                case 105:
                    {
                    return new LexicalToken ( 100,
                                              ( chunkindex < currentchunk.length(  ) )
                                                      ? Character.toString ( currentchunk.charAt ( chunkindex++ ) )
                                                      : "\\" );
                    }
                // Parameter tokens read up to their closing string, and the opener "<<" closes
                // with ">>". If the closing string is absent, scanParams returns null and the text
                // after the opener comes back below as a plain text run.
                case 222:
                    {
                    m = (Map) scanParams ( "@@", new String[] { "REF", "TEXT" }, false );
                    break;
                    }
                case 224:
                    {
                    m = (Map) scanParams ( "##", new String[] { "REF", "ALT" }, false );
                    break;
                    }
                case 230:
                    {
                    m = (Map) scanParams ( ">>", new String[] { "REF", "TEXT" }, false );
                    break;
                    }
                case 234:
                    {
                    m = (Map) scanParams ( "]]", new String[] { "URL", "TEXT" }, false );
                    break;
                    }
                case 1140:
                    {
                    m = (Map) scanParams ( "}}", new String[] { "NAME" }, false );
                    break;
                    }
                }
            if ( m != null )
                {
                return new LexicalToken ( starttoken, m );
                }
            switch (starttoken)
                {
                // The character at chunkindex - 2 is the one before the quote, because chunkindex
                // already points past it. Example: in say "hi" the first quote follows a space and
                // opens (140), while the second follows i and closes (150).
                case 140:
                    {
                    if ( ( chunkindex > 1 )
                            && ( openquotepredecessors.indexOf ( currentchunk.charAt ( 
                                                                     chunkindex - 2 ) ) < 0 ) )
                        {
                        starttoken = 150;
                        }
                    return new LexicalToken ( starttoken );
                    }
                case 142:
                    {
                    // an apostrophe between two letters or digits is plain text
                    if ( ( chunkindex > 1 ) && ( chunkindex < currentchunk.length(  ) )
                            && Character.isLetterOrDigit ( currentchunk.charAt ( 
                                                                   chunkindex - 2 ) )
                            && Character.isLetterOrDigit ( currentchunk.charAt ( 
                                                                   chunkindex ) ) )
                        {
                        return new LexicalToken ( 100, "'" );
                        }
                    else if ( ( chunkindex > 1 )
                            && ( openquotepredecessors.indexOf ( currentchunk.charAt ( 
                                                                         chunkindex - 2 ) ) < 0 )
                            && ( currentchunk.charAt ( chunkindex - 2 ) != '"' ) )
                        {
                        // Closing single quote (152), as after the last letter of 'word'; at the
                        // chunk start, after a double quote or after an opening character, the
                        // apostrophe stays opening (142).
                        starttoken = 152;
                        }
                    return new LexicalToken ( starttoken );
                    }
                }
            }
        // A leading backslash is skipped when searching, and newend > chunkindex guarantees that
        // at least one character is consumed. Example: at index 0 of "abc**d" the nearest key is
        // "**" at 3, so the token is "abc" and chunkindex becomes 3.
        final int searchbegin = chunkindex
                + ( ( ( chunkindex < currentchunk.length(  ) )
                && ( currentchunk.charAt ( chunkindex ) == '\\' ) ) ? 1 : 0 );
        int newend;
        int endindex = currentchunk.length(  );
        for ( Iterator it = innertoken.keySet(  ).iterator(  ); it.hasNext(); )
            {
            newend = currentchunk.indexOf ( (String) it.next(  ), searchbegin );
            if ( ( newend > chunkindex ) && ( newend < endindex ) )
                {
                endindex = newend;
                }
            }
        final LexicalToken retval = new LexicalToken ( 100,
                                                       currentchunk.substring ( chunkindex,
                                                                                endindex ) );
        chunkindex = endindex;
        return retval;
        }

    /**
     * Splits the text from chunkindex up to endstring, or to the chunk end when endstring is null,
     * on "|" and moves chunkindex past endstring. It returns either the raw parts as a List or a
     * Map filled by putTokenParameter, with keys taken by position. When endstring is not found it
     * returns null and leaves chunkindex unchanged. String.split drops trailing empty parts, so
     * "a||" gives one part.
     */
    private Object scanParams ( String endstring, String[] keys, boolean aslist )
        {
        final int endindex = ( ( endstring == null ) || ( endstring.length(  ) <= 0 ) )
                ? currentchunk.length(  ) : currentchunk.indexOf ( endstring, chunkindex );
        Map m = null;
        if ( endindex > 0 )
            {
            final String[] tokens = currentchunk.substring ( chunkindex, endindex )
                                .split ( "\\|" );
            chunkindex = endindex + ( ( endstring == null ) ? 0 : endstring.length(  ) );
            if ( aslist )
                {
                return Arrays.asList ( tokens );
                }
            m = new HashMap (  );
            for ( int i = 0; i < tokens.length; i++ )
                {
                putTokenParameter ( m, ( ( keys != null ) && ( i < keys.length ) ) ? keys[i]
                                                                                   : null,
                                    tokens[i] );
                }
            }
        return m;
        }

    /**
     * A part of the form key=value uses its trimmed, upper-cased key even in a positional slot,
     * and an empty value becomes "true", e.g. "noheader=" puts NOHEADER=true. Other parts go under
     * defaultkey; parts past the key list have a null key and are dropped, as are empty parts.
     */
    private void putTokenParameter ( Map m, String defaultkey, String rawparam )
        {
        if ( ( rawparam == null ) || ( rawparam.length(  ) == 0 ) )
            {
            return;
            }
        String key;
        String value;
        final int equalsindex = rawparam.indexOf (  '=' );
        if ( equalsindex > -1 )
            {
            key = rawparam.substring ( 0, equalsindex ).trim(  ).toUpperCase(  );
            value = rawparam.substring ( equalsindex + 1 ).trim(  );
            if ( value.length(  ) == 0 )
                {
                value = "true";
                }
            }
        else
            {
            key = defaultkey;
            value = rawparam.trim(  );
            }
        if ( ( ( key != null ) && ( key.length(  ) > 0 ) )
                && ( ( value != null ) && ( value.length(  ) > 0 ) ) )
            {
            m.put ( key, value );
            }
        }

    /**
     * The first chunk is loaded at once so that getNextToken can start from it; a reader that is
     * already buffered is used as it is.
     */
    public LexicalScanner ( Entity baseentityx, Reader inputx ) throws IOException
        {
        this.baseentity = baseentityx;
        if ( inputx instanceof BufferedReader )
            {
            this.input = (BufferedReader) inputx;
            }
        else
            {
            this.input = new BufferedReader ( inputx );
            }
        currentchunk = "";
        chunkindex = 0;
        nextline = null;
        nextlinebegin = null;
        eofreached = false;
        loadChunk(  );
        }

    /**
     * Same scanner with no base entity, so getBaseEntity returns null.
     */
    public LexicalScanner ( Reader inputx ) throws IOException
        {
        this( (Entity) null, inputx );
        }

    /**
     * Returns {type, offset of the text after the prefix}, or null for an ordinary line. Fixed
     * prefixes from begintoken are tried first; otherwise the first word before a space is tested
     * as a list marker.
     */
    private int[] specialBegin ( String line )
        {
        final int[] retval = new int[2];
        for ( Iterator it = begintoken.keySet(  ).iterator(  ); it.hasNext(  ); )
            {
            final String key = (String) it.next(  );
            if ( line.startsWith ( key ) )
                {
                retval[0] = ( (Integer) begintoken.get ( key ) ).intValue(  );
                retval[1] = key.length(  );
                return retval;
                }
            }
        // A line that starts with a space, or has none, has no marker.
        final int spaceidx = line.indexOf ( 32 );
        if ( spaceidx > 0 )
            {
            String begin = line.substring ( 0, spaceidx );
            boolean iscontinue = false;
            // A word of three or more characters ending in ".." or ")." is a continuation marker;
            // its final dot is removed and the word is then classified like a plain marker.
            if ( ( begin.length(  ) > 2 ) && ( begin.charAt ( begin.length(  ) - 1 ) == '.' )
                    && ( ( begin.charAt ( begin.length(  ) - 2 ) == '.' )
                    || ( begin.charAt ( begin.length(  ) - 2 ) == ')' ) ) )
                {
                iscontinue = true;
                begin = begin.substring ( 0, begin.length(  ) - 1 );
                }
            final boolean ispara = begin.charAt ( begin.length(  ) - 1 ) == ')';
            if ( ispara ||( begin.charAt ( begin.length(  ) - 1 ) == '.' ) )
                {
                // A single lowercase letter followed by '.' or ')' is a lettered marker: "a." 620,
                // "a)" 660, "a.." 630, "a)." 670.
                if ( ( begin.length(  ) == 2 ) && Character.isLowerCase ( begin.charAt ( 0 ) ) )
                    {
                    retval[0] = (iscontinue) ? (( ispara )
                            ? 670 : 630) :
                    			(( ispara )
                            ? 660 : 620);
                    retval[1] = spaceidx + 1;
                    }
                else
                    {
                    // Otherwise every character before the mark must be a digit: "12." 600, "3)"
                    // 640, "3.." 610, "3)." 650, with the offset just past the space, e.g. 4 for
                    // "12. Text".
                    for ( int i = 0; i < ( begin.length(  ) - 1 ); i++ )
                        {
                        if (! Character.isDigit ( begin.charAt ( i ) ) )
                            {
                            return null;
                            }
                        }
                    retval[0] = (iscontinue) ? (( ispara )
                            ? 650 : 610) :
                    			(( ispara )
                            ? 640 : 600);
                    retval[1] = spaceidx + 1;
                    }
                return retval;
                }
            }
        return null;
        }

    /**
     * Builds currentchunk from the lookahead line and, for ordinary text, the lines after it,
     * leaving the line that ends the chunk in nextline for the next call.
     */
    private void loadChunk (  ) throws IOException
        {
        final StringBuffer chunkbuffer = new StringBuffer (  );
        // Reset
        currentchunk = "";
        chunkbegin = null;
        chunkindex = 0;
        if ( nextline == null )
            {
            nextline = input.readLine(  );
            }
        if ( nextline == null )
            {
            eofreached = true;
            return;
            }
        chunkbuffer.append ( nextline );
        // The lookahead's begin result is reused when the previous call already computed it; an
        // empty line has no begin and forms an empty chunk.
        chunkbegin = ( nextlinebegin != null ) ? nextlinebegin
                                               : ( chunkbuffer.length (  ) == 0 ) ? null
                                                                                  : specialBegin ( 
                         chunkbuffer.toString(  ) );
        // Ordinary lines and multi-line begin tokens gather the following lines until a blank
        // line, the end of input or a line with its own begin; such a line is kept as the
        // lookahead together with its begin.
        if ( ( chunkbuffer.length(  ) != 0 )
                && ( ( chunkbegin == null )
                || (! inlinetokens.contains ( chunkbegin[0] ) ) ) )
            {
            boolean doloop = true;
            while ( doloop )
                {
                nextline = input.readLine(  );
                if ( ( nextline == null ) || ( nextline.length(  ) == 0 ) )
                    {
                    nextlinebegin = null;
                    doloop = false;
                    continue;
                    }
                // A line starting with '&' is appended without its '&' and without a separating
                // space, and is never tested for a begin.
                if ( nextline.charAt ( 0 ) == '&' )
                    {
                    nextlinebegin = null;
                    chunkbuffer.append ( nextline.substring ( 1 ) );
                    continue;
                    }
                nextlinebegin = specialBegin ( nextline );
                if ( nextlinebegin != null )
                    {
                    doloop = false;
                    continue;
                    }
                nextlinebegin = null;
                // Continuation lines are joined with a space unless the buffer ends with "~~",
                // e.g. "foo~~" and "bar" become "foo~~bar".
                if ( chunkbuffer.lastIndexOf ( "~~" ) != ( chunkbuffer.length(  ) - 2 ) )
                    {
                    chunkbuffer.append ( " " );
                    }
                chunkbuffer.append ( nextline );
                }
            }
        else
            {
            // A single-line chunk or an empty chunk stands alone, and the blank lines after it are
            // skipped, so several blank lines give one empty chunk. After :image and :raw,
            // however, one blank line is kept and yields a 260 token.
            nextline = input.readLine(  );
            if ( ( chunkbegin == null )
                    || ( ( chunkbegin[0] != 220 )
                    && ( chunkbegin[0] != 240 ) ) )
                {
                while ( ( nextline != null ) && ( nextline.length(  ) == 0 ) )
                    {
                    nextline = input.readLine(  );
                    }
                }
            // Clearing the begin makes the next call run specialBegin on the lookahead line.
            nextlinebegin = null;
            }
        currentchunk = chunkbuffer.toString(  );
        }

    /**
     * Returns the entity given to the constructor; the scanner itself only stores it.
     */
    public Entity getBaseEntity (  )
        {
        return baseentity;
        }

    /**
     * Most fixed prefixes end in a space, so ":title" needs a following space, while ":hr",
     * ":/div" and ":/macro" match without one.
     */
    static
        {
        begintoken = new HashMap (  );
        begintoken.put ( ":title ", (Integer.valueOf(200) ) );
        begintoken.put ( ":author ", (Integer.valueOf(201) ) );
        begintoken.put ( ":options ", (Integer.valueOf(206) ) );
        begintoken.put ( ":label ", (Integer.valueOf(205) ) );
        begintoken.put ( ":raw ", (Integer.valueOf(240) ) );
        begintoken.put ( ":h1 ", (Integer.valueOf(211) ) );
        begintoken.put ( ":h2 ", (Integer.valueOf(212) ) );
        begintoken.put ( ":h3 ", (Integer.valueOf(213) ) );
        begintoken.put ( ":h4 ", (Integer.valueOf(214) ) );
        begintoken.put ( ":hr", (Integer.valueOf(219) ) );
        begintoken.put ( ":image ", (Integer.valueOf(220) ) );
        begintoken.put ( ":anchor ", (Integer.valueOf(235) ) );
        begintoken.put ( ":div ", (Integer.valueOf(800) ) );
        begintoken.put ( ":/div", (Integer.valueOf(810) ) );
        begintoken.put( ":macro ", (Integer.valueOf(1100) ));
        begintoken.put( ":/macro", (Integer.valueOf(1110) ));
        begintoken.put ( "- ", (Integer.valueOf(400) ) );
        begintoken.put ( "-. ", (Integer.valueOf(410) ) );
        begintoken.put ( "+ ", (Integer.valueOf(420) ) );
        begintoken.put ( "+. ", (Integer.valueOf(430) ) );
        begintoken.put ( "* ", (Integer.valueOf(440) ) );
        begintoken.put ( "*. ", (Integer.valueOf(450) ) );
        begintoken.put ( ". ", (Integer.valueOf(250) ) );
        begintoken.put ( "# ", (Integer.valueOf(460) ) );
        begintoken.put ( "#. ", (Integer.valueOf(470) ) );
        begintoken.put ( ":rem ", (Integer.valueOf(900) ) );
        // negative values mark tokens that need further scanning after the key
        innertoken = new HashMap (  );
        innertoken.put ( "**", (Integer.valueOf(110) ) );
        innertoken.put ( "//", (Integer.valueOf(120) ) );
        innertoken.put ( "::", (Integer.valueOf(130) ) );
        innertoken.put ( "~~", (Integer.valueOf(263) ) );
        innertoken.put ( "_", (Integer.valueOf(264) ) );
        innertoken.put ( "!!", (Integer.valueOf(1030) ) );
        innertoken.put ( "!/", (Integer.valueOf(1020) ) );
        innertoken.put ( "@@", (Integer.valueOf(-222) ) );
        innertoken.put ( "##", (Integer.valueOf(-224) ) );
        innertoken.put ( "<<", (Integer.valueOf(-230) ) );
        innertoken.put ( "[[", (Integer.valueOf(-234) ) );
        innertoken.put ( "{{", (Integer.valueOf(-1140) ) );
        innertoken.put ( "\"", (Integer.valueOf(-140) ) );
        innertoken.put ( "'", (Integer.valueOf(-142) ) );
        innertoken.put ( "((", (Integer.valueOf(1120) ) );
        innertoken.put ( "))", (Integer.valueOf(1130) ) );
        innertoken.put ( "|", (Integer.valueOf(255) ) );
        innertoken.put ( "->", (Integer.valueOf(281) ) );
        innertoken.put ( "<-", (Integer.valueOf(280) ) );
        innertoken.put ( "$^", (Integer.valueOf(282) ) );
        innertoken.put ( "$v", (Integer.valueOf(283) ) );
        innertoken.put ("\\",(Integer.valueOf(-105)));
        // Begin types handled as single-line chunks; begin types missing here, such as the list
        // markers, start chunks that join the following lines.
        inlinetokens = new QuickIntArray ( new int[]
                    {
                    200, 201, 206, 211,
                    212, 213, 214, 220,
                    240, 235, 205, 800,
                    810, 1100, 1110,
                    219,
                    900
                    }
                     );
        }

    // test method
    public static void main ( String[] args ) throws Throwable
        {
        // Prints up to 200 tokens from a file or standard input, then the token that stopped the
        // loop, which is the end token 270 if the input ended first.
        final LexicalScanner lxs = new LexicalScanner ( ( args.length > 0 )
                ? (Reader) new FileReader ( args[0] ) : new InputStreamReader ( System.in ) );
        LexicalToken t = lxs.getNextToken(  );
        for ( int i = 200; ( t.getType(  ) != 270 ) && ( i-- > 0 ); t = lxs
                .getNextToken(  ) )
            {
            System.out.println ( t.toString(  ) );
            }
        System.out.println ( t.toString(  ) );
        }
    }
