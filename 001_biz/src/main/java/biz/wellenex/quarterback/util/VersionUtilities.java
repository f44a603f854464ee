package biz.wellenex.quarterback.util;

import java.util.StringTokenizer;

/**
 * Helper methods for comparing version numbers.
 */
public final class VersionUtilities
{
  /**
   * Only static methods.
   */
  private VersionUtilities( )
  { 
  }

  /**
   * compares two versions given as version, subversion and patch level.
   * returns -1 if the first is lower, 1 if it is higher and 0 if both are equal.
   */
  public static final int compareVersions( int v1, int s1, int p1, int v2, int s2, int p2 )
  { return v1 < v2 ? -1 : ( v1 > v2 ? 1 : 
           ( s1 < s2 ? -1 : ( s1 > s2 ? 1 : 
             ( p1 < p2 ? -1 : ( p1 > p2 ? 1 : 0 ) ) ) ) );
  }
  
  public static final boolean firstLessThanSecond( int v1, int s1, int p1, int v2, int s2, int p2 )
  { return compareVersions( v1, s1, p1, v2, s2, p2 ) < 0;
  }
  
  public static final boolean firstLessThanOrEqualsSecond( int v1, int s1, int p1, int v2, int s2, int p2 )
  { return compareVersions( v1, s1, p1, v2, s2, p2 ) <= 0;
  }
  
  private static final int[] evalVersion( String v )
  { int[] retval = new int[3];
    int curridx = 0;
    StringTokenizer str = new StringTokenizer( v, ". _" );
    while( str.hasMoreTokens() && curridx < 3 )
      { retval[ curridx++ ] = Integer.parseInt( str.nextToken( ) );
      }
    while( curridx < 3 )
      { retval[ curridx++ ] = 0;
      }
    
    return retval;
  }
  
  public static final int compareVersions( String v1, String v2 )
  { int[] v1a = evalVersion( v1 );
    int[] v2a = evalVersion( v2 );
    return compareVersions( v1a[0], v1a[1], v1a[2], v2a[0], v2a[1], v2a[2] );
  }
  
  /**
   * returns a negative value if v1 is lower than v2, a positive one if it is
   * higher and 0 if both are equal.
   */
  public static final int compareVersions( int[] v1, int[] v2 )
  { int maxi = Math.min( v1.length, v2.length );
    for( int i = 0; i < maxi; i++ )
      { int retval = v1[i] - v2[i];
        if( retval != 0 )
          { return retval;
        }
      }
    return v1.length - v2.length;
  }
  
  public static final boolean firstLessThanSecond( String v1, String v2 )
  { return compareVersions( v1, v2 ) < 0;
  }
  
  public static final boolean firstLessThanSecond( int[] v1, int[] v2 )
  { return compareVersions( v1, v2 ) < 0;
  }
  
  /**
   * a <= b
   */
  public static final boolean firstLessThanOrEqualsSecond( String v1, String v2 )
  { return compareVersions( v1, v2 ) <= 0;
  }
  
  /**
   * a <= b
   */
  public static final boolean firstLessThanOrEqualsSecond( int[] v1, int[] v2 )
  { return compareVersions( v1, v2 ) <= 0;
  }
}
