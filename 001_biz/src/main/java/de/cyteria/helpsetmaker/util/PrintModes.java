/*
 * Maps output modes between names and integer codes from 100 to 700 in steps of 100, returning -1
 * for an unknown name and null for an unknown code. It also returns the full list of codes, either
 * as an array or as a QuickIntArray, both built from one private table.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.util.QuickIntArray;

public final class PrintModes extends ChatSymbolHolder
{

  public final static PrintModes instance = new PrintModes();

  @Override
  public int symbolToNumeric( String s )
  {
    if( s.equals( "CHECK" ) )
    {
      return CHECK;
    }
    if( s.equals( "ECLIPSE" ) )
    {
      return ECLIPSE;
    }
    if( s.equals( "HELPSET" ) )
    {
      return HELPSET;
    }
    if( s.equals( "HTML4" ) )
    {
      return HTML4;
    }
    if( s.equals( "HTML4BIGPAGE" ) )
    {
      return HTML4BIGPAGE;
    }
    if( s.equals( "INTERN" ) )
    {
      return INTERN;
    }
    if( s.equals( "LATEX" ) )
    {
      return LATEX;
    }
    return -1;
  }

  @Override
  public String numericToSymbol( int i )
  {
    switch( i )
    {
      case CHECK:
        return "CHECK";
      case ECLIPSE:
        return "ECLIPSE";
      case HELPSET:
        return "HELPSET";
      case HTML4:
        return "HTML4";
      case HTML4BIGPAGE:
        return "HTML4BIGPAGE";
      case INTERN:
        return "INTERN";
      case LATEX:
        return "LATEX";
      default:
        return null;
    }
  }

  /** Returns the symbol set name "PrintModes". */
  @Override
  public String getSymbolSetName()
  {
    return "PrintModes";
  }

  /** Returns the version of the interface (currently {2, 0, 0}). */
  @Override
  public int[] getSymbolSetVersion()
  {
    return new int[]
    {
      2, 0, 0
    };
  }
  public final static int CHECK = 600;
  public final static int ECLIPSE = 700;
  public final static int HELPSET = 200;
  public final static int HTML4 = 400;
  public final static int HTML4BIGPAGE = 500;
  public final static int INTERN = 100;
  public final static int LATEX = 300;

  /**
   * Returns a copy of the table made with System.arraycopy, so callers can change it without
   * altering what later calls return.
   */
  @Override
  public final int[] getAllSymbols()
  {
       int[] rv = new int[allsymbols.length];
   System.arraycopy( allsymbols, 0, rv, 0, allsymbols.length );
   return rv;
  }

  /**
   * Literal values that match the constants in their declaration order, CHECK first (600) and
   * LATEX last (300); a new mode must be added here as well as to the constants and both lookups.
   * Static fields are initialised in textual order, so this field is still null while the instance
   * above is being constructed.
   */
  private final static int[] allsymbols =
  {
     600, 700, 200, 400, 500, 100, 300
   };

  @Override
  public final QuickIntArray getAllSymbolsQIA()
  {
    return new QuickIntArray( allsymbols );
  }
}
