/*
 * Maps each scanner token kind between its symbolic name and a fixed integer code, in both
 * directions, by implementing the inherited symbol-holder methods. symbolToNumeric and
 * numericToSymbol cover the same names and codes, so a name turned into a code and back gives the
 * same name: "LINK" gives 230, and 230 gives "LINK". The integer constants at the end of the class
 * are the only source of the codes, and both lookup methods use them by name rather than by value.
 * A shared instance is kept in a static field, but the implicit public constructor still lets
 * callers create their own instances, as LexicalToken does. Adding a token kind means adding a
 * constant and a branch to each of the two lookup methods.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

/**
 * The interface describing the tokens produced by the scanner, used to make an
 * abstract syntax tree.
 */
public final class LexicalSymbols extends ChatSymbolHolder
{

  /**
   * Shared instance created when the class is initialised; this class declares no instance fields,
   * so every instance answers the same way.
   */
  public final static LexicalSymbols instance = new LexicalSymbols();

  /**
   * Compares the name against each known symbol in alphabetical order and returns the code of the
   * first match, so a lookup costs up to one string comparison per symbol. Matching is exact and
   * case-sensitive: "WORD" gives 102, while "word" falls through to -1. Passing null throws a
   * NullPointerException at the first equals call.
   */
  @Override
  public int symbolToNumeric( String s )
  {
    if( s.equals( "ANCHOR" ) )
    {
      return ANCHOR;
    }
    if( s.equals( "AUTHOR" ) )
    {
      return AUTHOR;
    }
    if( s.equals( "BACKSLASH" ) )
    {
      return BACKSLASH;
    }
    if( s.equals( "BOLDSIGN" ) )
    {
      return BOLDSIGN;
    }
    if( s.equals( "CLOSEQUOTE" ) )
    {
      return CLOSEQUOTE;
    }
    if( s.equals( "CLOSESINGLEQUOTE" ) )
    {
      return CLOSESINGLEQUOTE;
    }
    if( s.equals( "CONTINUE" ) )
    {
      return CONTINUE;
    }
    if( s.equals( "DIVBEGIN" ) )
    {
      return DIVBEGIN;
    }
    if( s.equals( "DIVEND" ) )
    {
      return DIVEND;
    }
    if( s.equals( "DOWNARROW" ) )
    {
      return DOWNARROW;
    }
    if( s.equals( "ENDOFINPUT" ) )
    {
      return ENDOFINPUT;
    }
    if( s.equals( "EXTERNALLINK" ) )
    {
      return EXTERNALLINK;
    }
    if( s.equals( "HEAD1" ) )
    {
      return HEAD1;
    }
    if( s.equals( "HEAD2" ) )
    {
      return HEAD2;
    }
    if( s.equals( "HEAD3" ) )
    {
      return HEAD3;
    }
    if( s.equals( "HEAD4" ) )
    {
      return HEAD4;
    }
    if( s.equals( "HORIZONTALLINE" ) )
    {
      return HORIZONTALLINE;
    }
    if( s.equals( "IMAGE" ) )
    {
      return IMAGE;
    }
    if( s.equals( "IMAGEREF" ) )
    {
      return IMAGEREF;
    }
    if( s.equals( "INLINEIMAGE" ) )
    {
      return INLINEIMAGE;
    }
    if( s.equals( "ITALICSIGN" ) )
    {
      return ITALICSIGN;
    }
    if( s.equals( "LABEL" ) )
    {
      return LABEL;
    }
    if( s.equals( "LEFTARROW" ) )
    {
      return LEFTARROW;
    }
    if( s.equals( "LINEBREAK" ) )
    {
      return LINEBREAK;
    }
    if( s.equals( "LINK" ) )
    {
      return LINK;
    }
    if( s.equals( "MACROBEGIN" ) )
    {
      return MACROBEGIN;
    }
    if( s.equals( "MACROCALLEND" ) )
    {
      return MACROCALLEND;
    }
    if( s.equals( "MACROCALLSTART" ) )
    {
      return MACROCALLSTART;
    }
    if( s.equals( "MACROEND" ) )
    {
      return MACROEND;
    }
    if( s.equals( "MACROPARAM" ) )
    {
      return MACROPARAM;
    }
    if( s.equals( "NONBREAKABLESP" ) )
    {
      return NONBREAKABLESP;
    }
    if( s.equals( "OLALPHDOT" ) )
    {
      return OLALPHDOT;
    }
    if( s.equals( "OLALPHDOTCNT" ) )
    {
      return OLALPHDOTCNT;
    }
    if( s.equals( "OLALPHPARA" ) )
    {
      return OLALPHPARA;
    }
    if( s.equals( "OLALPHPARACNT" ) )
    {
      return OLALPHPARACNT;
    }
    if( s.equals( "OLNUMDOT" ) )
    {
      return OLNUMDOT;
    }
    if( s.equals( "OLNUMDOTCNT" ) )
    {
      return OLNUMDOTCNT;
    }
    if( s.equals( "OLNUMPARA" ) )
    {
      return OLNUMPARA;
    }
    if( s.equals( "OLNUMPARACNT" ) )
    {
      return OLNUMPARACNT;
    }
    if( s.equals( "OPENQUOTE" ) )
    {
      return OPENQUOTE;
    }
    if( s.equals( "OPENSINGLEQUOTE" ) )
    {
      return OPENSINGLEQUOTE;
    }
    if( s.equals( "OPTIONS" ) )
    {
      return OPTIONS;
    }
    if( s.equals( "PARAGRAPH" ) )
    {
      return PARAGRAPH;
    }
    if( s.equals( "PARAMSEP" ) )
    {
      return PARAMSEP;
    }
    if( s.equals( "PUNCTUATION" ) )
    {
      return PUNCTUATION;
    }
    if( s.equals( "RAW" ) )
    {
      return RAW;
    }
    if( s.equals( "REMARK" ) )
    {
      return REMARK;
    }
    if( s.equals( "RIGHTARROW" ) )
    {
      return RIGHTARROW;
    }
    if( s.equals( "SPANBEGIN" ) )
    {
      return SPANBEGIN;
    }
    if( s.equals( "SPANEND" ) )
    {
      return SPANEND;
    }
    if( s.equals( "TABLEBEGIN" ) )
    {
      return TABLEBEGIN;
    }
    if( s.equals( "TABLECOLUMN" ) )
    {
      return TABLECOLUMN;
    }
    if( s.equals( "TABLEEND" ) )
    {
      return TABLEEND;
    }
    if( s.equals( "TABLEROWEND" ) )
    {
      return TABLEROWEND;
    }
    if( s.equals( "TELETYPESIGN" ) )
    {
      return TELETYPESIGN;
    }
    if( s.equals( "TEXT" ) )
    {
      return TEXT;
    }
    if( s.equals( "TITLE" ) )
    {
      return TITLE;
    }
    if( s.equals( "ULDASH" ) )
    {
      return ULDASH;
    }
    if( s.equals( "ULDASHCNT" ) )
    {
      return ULDASHCNT;
    }
    if( s.equals( "ULHASH" ) )
    {
      return ULHASH;
    }
    if( s.equals( "ULHASHCNT" ) )
    {
      return ULHASHCNT;
    }
    if( s.equals( "ULPLUS" ) )
    {
      return ULPLUS;
    }
    if( s.equals( "ULPLUSCNT" ) )
    {
      return ULPLUSCNT;
    }
    if( s.equals( "ULSTAR" ) )
    {
      return ULSTAR;
    }
    if( s.equals( "ULSTARCNT" ) )
    {
      return ULSTARCNT;
    }
    if( s.equals( "UPARROW" ) )
    {
      return UPARROW;
    }
    if( s.equals( "WHITESPACE" ) )
    {
      return WHITESPACE;
    }
    if( s.equals( "WORD" ) )
    {
      return WORD;
    }
    // Reached only when no name matched; no constant here uses -1, so callers can tell an unknown
    // name from a real code.
    return -1;
  }

  /**
   * Reverse lookup through a switch on the constant values. Case labels must be distinct
   * compile-time constants, so giving two symbols the same code stops the class from compiling
   * instead of letting one hide the other.
   */
  @Override
  public String numericToSymbol( int i )
  {
    switch( i )
    {
      case ANCHOR:
        return "ANCHOR";
      case AUTHOR:
        return "AUTHOR";
      case BACKSLASH:
        return "BACKSLASH";
      case BOLDSIGN:
        return "BOLDSIGN";
      case CLOSEQUOTE:
        return "CLOSEQUOTE";
      case CLOSESINGLEQUOTE:
        return "CLOSESINGLEQUOTE";
      case CONTINUE:
        return "CONTINUE";
      case DIVBEGIN:
        return "DIVBEGIN";
      case DIVEND:
        return "DIVEND";
      case DOWNARROW:
        return "DOWNARROW";
      case ENDOFINPUT:
        return "ENDOFINPUT";
      case EXTERNALLINK:
        return "EXTERNALLINK";
      case HEAD1:
        return "HEAD1";
      case HEAD2:
        return "HEAD2";
      case HEAD3:
        return "HEAD3";
      case HEAD4:
        return "HEAD4";
      case HORIZONTALLINE:
        return "HORIZONTALLINE";
      case IMAGE:
        return "IMAGE";
      case IMAGEREF:
        return "IMAGEREF";
      case INLINEIMAGE:
        return "INLINEIMAGE";
      case ITALICSIGN:
        return "ITALICSIGN";
      case LABEL:
        return "LABEL";
      case LEFTARROW:
        return "LEFTARROW";
      case LINEBREAK:
        return "LINEBREAK";
      case LINK:
        return "LINK";
      case MACROBEGIN:
        return "MACROBEGIN";
      case MACROCALLEND:
        return "MACROCALLEND";
      case MACROCALLSTART:
        return "MACROCALLSTART";
      case MACROEND:
        return "MACROEND";
      case MACROPARAM:
        return "MACROPARAM";
      case NONBREAKABLESP:
        return "NONBREAKABLESP";
      case OLALPHDOT:
        return "OLALPHDOT";
      case OLALPHDOTCNT:
        return "OLALPHDOTCNT";
      case OLALPHPARA:
        return "OLALPHPARA";
      case OLALPHPARACNT:
        return "OLALPHPARACNT";
      case OLNUMDOT:
        return "OLNUMDOT";
      case OLNUMDOTCNT:
        return "OLNUMDOTCNT";
      case OLNUMPARA:
        return "OLNUMPARA";
      case OLNUMPARACNT:
        return "OLNUMPARACNT";
      case OPENQUOTE:
        return "OPENQUOTE";
      case OPENSINGLEQUOTE:
        return "OPENSINGLEQUOTE";
      case OPTIONS:
        return "OPTIONS";
      case PARAGRAPH:
        return "PARAGRAPH";
      case PARAMSEP:
        return "PARAMSEP";
      case PUNCTUATION:
        return "PUNCTUATION";
      case RAW:
        return "RAW";
      case REMARK:
        return "REMARK";
      case RIGHTARROW:
        return "RIGHTARROW";
      case SPANBEGIN:
        return "SPANBEGIN";
      case SPANEND:
        return "SPANEND";
      case TABLEBEGIN:
        return "TABLEBEGIN";
      case TABLECOLUMN:
        return "TABLECOLUMN";
      case TABLEEND:
        return "TABLEEND";
      case TABLEROWEND:
        return "TABLEROWEND";
      case TELETYPESIGN:
        return "TELETYPESIGN";
      case TEXT:
        return "TEXT";
      case TITLE:
        return "TITLE";
      case ULDASH:
        return "ULDASH";
      case ULDASHCNT:
        return "ULDASHCNT";
      case ULHASH:
        return "ULHASH";
      case ULHASHCNT:
        return "ULHASHCNT";
      case ULPLUS:
        return "ULPLUS";
      case ULPLUSCNT:
        return "ULPLUSCNT";
      case ULSTAR:
        return "ULSTAR";
      case ULSTARCNT:
        return "ULSTARCNT";
      case UPARROW:
        return "UPARROW";
      case WHITESPACE:
        return "WHITESPACE";
      case WORD:
        return "WORD";
      // Any code without a constant, including the -1 that symbolToNumeric returns for unknown
      // names, maps to null instead of throwing.
      default:
        return null;
    }
  }

  /** Returns the symbol set name "LexicalSymbols". */
  @Override
  public String getSymbolSetName()
  {
    return "LexicalSymbols";
  }

  /** Returns the version of the interface (currently {2, 0, 1}). */
  @Override
  public int[] getSymbolSetVersion()
  {
    // A new array is built on every call, so a caller that changes the returned elements does not
    // affect later results.
    return new int[]
    {
      2, 0, 1
    };
  }
  /**
   * Codes are grouped in blocks: text, word, punctuation, whitespace and sign kinds from 100 to
   * 152, title, author, heading, image, link and line marks from 200 to 283, unordered lists in
   * the 400s, ordered lists in the 600s, div and span markers in the 800s, the remark at 900,
   * tables in the 1000s and macros from 1100 up. The constants are declared alphabetically, not
   * numerically.
   */
  public final static int ANCHOR = 235;
  public final static int AUTHOR = 201;
  public final static int BACKSLASH = 105;
  public final static int BOLDSIGN = 110;
  public final static int CLOSEQUOTE = 150;
  public final static int CLOSESINGLEQUOTE = 152;
  public final static int CONTINUE = 250;
  public final static int DIVBEGIN = 800;
  public final static int DIVEND = 810;
  public final static int DOWNARROW = 283;
  public final static int ENDOFINPUT = 270;
  public final static int EXTERNALLINK = 234;
  /**
   * HEAD1 to HEAD4 take the consecutive codes 211 to 214, so HEADn equals 210 + n; for example,
   * HEAD3 is 213.
   */
  public final static int HEAD1 = 211;
  public final static int HEAD2 = 212;
  public final static int HEAD3 = 213;
  public final static int HEAD4 = 214;
  public final static int HORIZONTALLINE = 219;
  public final static int IMAGE = 220;
  public final static int IMAGEREF = 222;
  public final static int INLINEIMAGE = 224;
  public final static int ITALICSIGN = 120;
  public final static int LABEL = 205;
  /**
   * The four arrows take 280 to 283 in the order LEFT, RIGHT, UP, DOWN.
   */
  public final static int LEFTARROW = 280;
  public final static int LINEBREAK = 263;
  public final static int LINK = 230;
  /**
   * The macro markers step by 10, but not in begin-end pairs: MACROBEGIN 1100, MACROEND 1110,
   * MACROCALLSTART 1120, MACROCALLEND 1130, MACROPARAM 1140.
   */
  public final static int MACROBEGIN = 1100;
  public final static int MACROCALLEND = 1130;
  public final static int MACROCALLSTART = 1120;
  public final static int MACROEND = 1110;
  public final static int MACROPARAM = 1140;
  public final static int NONBREAKABLESP = 264;
  /**
   * Each ordered-list kind has a CNT twin exactly 10 above it, for example OLALPHDOT 620 and
   * OLALPHDOTCNT 630, or OLNUMPARA 640 and OLNUMPARACNT 650.
   */
  public final static int OLALPHDOT = 620;
  public final static int OLALPHDOTCNT = 630;
  public final static int OLALPHPARA = 660;
  public final static int OLALPHPARACNT = 670;
  public final static int OLNUMDOT = 600;
  public final static int OLNUMDOTCNT = 610;
  public final static int OLNUMPARA = 640;
  public final static int OLNUMPARACNT = 650;
  public final static int OPENQUOTE = 140;
  public final static int OPENSINGLEQUOTE = 142;
  public final static int OPTIONS = 206;
  public final static int PARAGRAPH = 260;
  public final static int PARAMSEP = 255;
  public final static int PUNCTUATION = 103;
  public final static int RAW = 240;
  public final static int REMARK = 900;
  public final static int RIGHTARROW = 281;
  public final static int SPANBEGIN = 820;
  public final static int SPANEND = 830;
  /**
   * The table codes run TABLEBEGIN 1000, TABLEEND 1010, TABLEROWEND 1020, TABLECOLUMN 1030, so
   * here the alphabetical declaration order differs from the numeric order.
   */
  public final static int TABLEBEGIN = 1000;
  public final static int TABLECOLUMN = 1030;
  public final static int TABLEEND = 1010;
  public final static int TABLEROWEND = 1020;
  public final static int TELETYPESIGN = 130;
  /**
   * TEXT at 100 is the lowest code in the set and MACROPARAM at 1140 the highest; every code is
   * positive, which keeps them all apart from the -1 returned for unknown names.
   */
  public final static int TEXT = 100;
  public final static int TITLE = 200;
  /**
   * As with ordered lists, each unordered-list kind has a CNT twin 10 above it: ULDASH 400/410,
   * ULPLUS 420/430, ULSTAR 440/450, ULHASH 460/470.
   */
  public final static int ULDASH = 400;
  public final static int ULDASHCNT = 410;
  public final static int ULHASH = 460;
  public final static int ULHASHCNT = 470;
  public final static int ULPLUS = 420;
  public final static int ULPLUSCNT = 430;
  public final static int ULSTAR = 440;
  public final static int ULSTARCNT = 450;
  public final static int UPARROW = 282;
  public final static int WHITESPACE = 104;
  public final static int WORD = 102;
}
