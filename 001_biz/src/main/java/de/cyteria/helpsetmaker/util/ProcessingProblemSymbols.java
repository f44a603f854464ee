/*
 * Maps three processing-problem kinds between names and codes, returning -1 for an unknown name
 * and null for an unknown code, in the same pattern as the other symbol holders in this package.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

public final class ProcessingProblemSymbols extends ChatSymbolHolder
{

  public final static ProcessingProblemSymbols instance = new ProcessingProblemSymbols();

  @Override
  public int symbolToNumeric( String s )
  {
    if( s.equals( "DOUBLELABELS" ) )
    {
      return DOUBLELABELS;
    }
    if( s.equals( "IMAGELINKS" ) )
    {
      return IMAGELINKS;
    }
    if( s.equals( "PAGELINKS" ) )
    {
      return PAGELINKS;
    }
    return -1;
  }

  @Override
  public String numericToSymbol( int i )
  {
    switch( i )
    {
      case DOUBLELABELS:
        return "DOUBLELABELS";
      case IMAGELINKS:
        return "IMAGELINKS";
      case PAGELINKS:
        return "PAGELINKS";
      default:
        return null;
    }
  }

  /** Returns the symbol set name "ProcessingProblemSymbols". */
  @Override
  public String getSymbolSetName()
  {
    return "ProcessingProblemSymbols";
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
  /**
   * The codes 1, 2 and 4 are distinct powers of two, so the sum of any subset identifies its
   * members; for example, 5 arises only from IMAGELINKS plus DOUBLELABELS.
   */
  public final static int DOUBLELABELS = 4;
  public final static int IMAGELINKS = 1;
  public final static int PAGELINKS = 2;
}
