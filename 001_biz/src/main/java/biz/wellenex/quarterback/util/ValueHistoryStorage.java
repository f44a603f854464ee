package biz.wellenex.quarterback.util;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An instance of this class stores the history of values for some sort of
 * variable. All values are stored as integers.<p>
 * It is possible but usually not necessary to have a maxdate and a mindate
 * stored inside each instance of this class.<p>
 * References to dates are only done via instances of EDate.<p>
 * The inner data structure is implemented using a TreeMap. Elements of that TreeMap
 * are instances of the {@link ValueMark ValueMark} class and keys are instances 
 * of the {@link biz.wellenex.quarterback.util.EDate EDate} class.
 * Values may be stored in relative or absolute form.
 */
public class ValueHistoryStorage
  implements java.io.Serializable
{
  private TreeMap data;
  /**
   * An EDate storing the min date for this storage or null.
   */
  private EDate mindate;
  /**
   * An EDate storing the max date for this storage or null.
   */
  private EDate maxdate;
  /**
   * An EDate storing the quantifying date used for this storage. Dates are
   * normed to it. If no quantifier is used, this is null.
   */
  private EDate quantifier;
  private boolean hasabsvalues;
  private boolean hasrelvalues;
  /**
   * The max date up to which the last absolutify call converted the values
   * to absolute form, or null after a relativification.
   */
  private EDate maxabsolutified;
  /**
   * The min date that is not known to be absolute. This is null if all dates are
   * known to be absolute. A cumulateRelative with an earlier date lowers this value.
   */   
  private EDate minrelativified;

  /**
   * Static readonly constant: a NumberFormat for rendering values
   */
  private static NumberFormat doubleformatter = NumberFormat.getNumberInstance();
  static{ doubleformatter.setMinimumFractionDigits( 2 );
          doubleformatter.setMaximumFractionDigits( 2 );
  }

  /**
   * Returns the data in internal form, but packaged in an Object array. 
   * The signature may therefore easily be changed without adapting the serial form.
   */
  public Object[] getGJSAData( )
  {
    return new Object[]{ mindate, maxdate, quantifier, new boolean[]{ hasabsvalues, hasrelvalues }, maxabsolutified, minrelativified, data };
  }
  
  /**
   * This method factory creates an instance of this class from data created using
   * getGJSAData.
   */
  public static ValueHistoryStorage createInstanceGJSA( Object[] o )
  { return new ValueHistoryStorage( (EDate)o[0], (EDate)o[1], (EDate)o[2], 
                              ((boolean[])o[3])[0], ((boolean[])o[3])[1], 
                              (EDate)o[4], (EDate)o[5], 
                              (TreeMap)o[6] );
  }
  
  

  /**
   * No arg constructor creating empty storage without quantifier and with
   * unknown min/max-dates.
   */
  public ValueHistoryStorage( )
  { this( null, null );
  }
  
  /**
   * Creates an empty storage without quantifier. The min and max dates may be null.
   */
  public ValueHistoryStorage( EDate mind, EDate maxd )
  { this( mind, maxd, null );
  }
  

  /**
   * Creates an empty storage with the given min date, max date and quantifier.
   */
  public ValueHistoryStorage( EDate mind, EDate maxd, EDate qx )
  { this( mind, maxd, qx, false, false, null, null, new TreeMap() );
  }
  
  /**
   * Private constructor setting all internal state, used e.g. when splitting
   * a storage or restoring it from its GJSA data.
   */
  private ValueHistoryStorage( EDate mind, EDate maxd, EDate qx, boolean hasabsx, boolean hasrelx
                             , EDate maxabsx, EDate minrelx, TreeMap dx
                             )
  { mindate = mind;
    maxdate = maxd;
    quantifier = qx;
    hasabsvalues = hasabsx;
    hasrelvalues = hasrelx;
    maxabsolutified = maxabsx;
    minrelativified = minrelx;
    data = dx;
    if( mindate != null )
      { ensureAvailability( mindate );
      }
  }

  /**
   * Set min date. This is never necessary for normal use of this class.
   */
  public void setMinDate( EDate mdx )
  { mindate = mdx;
  }

  public EDate getMinDate( )
  { return mindate;
  }

  public void setMaxDate( EDate mdx )
  { maxdate = mdx;
  }

  public EDate getMaxDate( )
  { return maxdate;
  }

  public void setQuantifier( EDate qx )
  { quantifier = qx;
  }

  /**
   * Moves the date into the range of mindate and maxdate and norms it to the
   * quantifier. If dropoutranged is set, dates outside the range yield null.
   */   
  private EDate prepareDate( EDate thedate, boolean dropoutranged )
  { if( dropoutranged && ( ( mindate != null && mindate.laterThan( thedate ) ) || ( maxdate != null && thedate.laterThan( maxdate ) ) ) )
      { return null;  // dropped out of range if ranges are set.
      }
    if( mindate != null && mindate.laterThan( thedate ) )
      { thedate = new EDate( mindate );
      }
    else if( maxdate != null && thedate.laterThan( maxdate ) )
      { thedate = new EDate( maxdate );
      }
    if( quantifier != null && !thedate.isNormedTo( quantifier ) )
      { thedate = new EDate( thedate );
        thedate.normTo( quantifier );
      }
    return thedate;
  }

  /**
   * The absolute value is stored for the specified date.
   * The value is <b>not</b> cumulated to existing past or later
   * values. If possible, the existing ValueMark is reused. Otherwise, a new one is added.
   */
  public void setAbsolute( EDate thedate, int absval )
  { thedate = prepareDate( thedate, true );
    if( thedate == null )
      { return;
      }
    ValueMark vm = (ValueMark)data.get( thedate );
    if( vm == null )
      { data.put( thedate, new ValueMark( absval, true ) );
      }
    else
      { vm.setAbsolute( absval );
      }
    hasabsvalues = true;
  }

  /**
   * The relative value is cumulated to the value for the specified date.
   * The relative value is <b>not</b> cumulated to existing values but only 
   * at the point of the specified date itself. Cumulation is done on ValueMark object level only.
   */
  public void cumulateRelative( EDate thedate, int relval )
  { thedate = prepareDate( thedate, false );
    if( thedate == null )
      { return;
      }
    ValueMark vm = (ValueMark)data.get( thedate );
    if( vm == null )
      { data.put( thedate, new ValueMark( relval, false ) );
      }
    else
      { vm.cumulateRelative( relval );
      }
    if( minrelativified == null || minrelativified.laterThan( thedate ) )
      { minrelativified = thedate;
      }
    hasrelvalues = true;
  }

  /**
   * Gets the value for the specified date. If such an entry does not exist,
   * Integer.MIN_VALUE is returned to signal absence of data.
   */
  public int get( EDate d )
  { ValueMark vm = (ValueMark)data.get( d );
    if( vm != null )
      { return vm.getAbsolute( );
      }
    else
      { return Integer.MIN_VALUE;
      }
  }

  /**
   * Canonifies this storage by removing entries that have the same absolute
   * value as the preceding entry and no relative value. An entry at mindate is kept.
   */
  public void canonify( )
  { if( data.size( ) == 0 )
      { return;
      }

    int oldaps = Integer.MIN_VALUE;

    Iterator it = data.values( ).iterator( );
    if( mindate != null )
      { EDate firstdate = (EDate)data.firstKey( );
        if( firstdate.equals( mindate ) && it.hasNext( ) )
          { it.next( );
          }
      }

    while( it.hasNext( ) )
      { ValueMark vm = (ValueMark)it.next( );
        if( vm.getAbsolute( ) == oldaps && vm.getRelative( ) == 0 )
          { it.remove( );
          }
        else
          { oldaps = vm.getAbsolute( );
          }
      }
  }

  /**
   * Converts all values to absolute form.
   */
  public void absolutify( )
  { if( data.size( ) == 0 || !hasrelvalues )
      { return;
      }
    if( hasabsvalues )
      { relativify( );
      }
    int absval = 0;
    
    Iterator it = data.values( ).iterator( );
    while( it.hasNext( ) )
      { absval = ((ValueMark)it.next( )).absolutify( absval );
      }
    
    hasabsvalues = true;
    hasrelvalues = false;
    maxabsolutified = (EDate)data.lastKey( );
    minrelativified = null;
  }

  /**
   * Converts all values up to and including lastabsolute to absolute form.
   * Nothing is done if these values are already known to be absolute.
   */
  public void absolutify( EDate lastabsolute )
  { if( data.size( ) == 0 || !hasrelvalues
        || ( maxabsolutified != null && maxabsolutified.equalsOrLaterThan( lastabsolute )
             && ( minrelativified == null || minrelativified.laterThan( lastabsolute ) )
           )
      ) //nothing to do
      { return;
      }
    relativify( lastabsolute );
    int absval = 0;
    
    Iterator it = data.keySet( ).iterator( );
    EDate latestchanged = null;
    while( it.hasNext( ) )
      { EDate currdate = (EDate)it.next( );
        if( currdate.laterThan( lastabsolute ) )
          { break;
          }
        absval = ((ValueMark)data.get( currdate )).absolutify( absval );
        latestchanged = currdate;
      }
    if( latestchanged != null )
      { hasabsvalues = true;
        maxabsolutified = latestchanged;
      }
    if( minrelativified != null && lastabsolute.laterThan( minrelativified ) )
      { minrelativified = lastabsolute;
      }
  }

  /**
   * Converts all values to relative form.
   */
  public void relativify( )
  { if( data.size( ) == 0 || !hasabsvalues )
      { return;
      }

    int absval = 0;

    Iterator it = data.values( ).iterator( );
    while( it.hasNext( ) )
      { absval = ((ValueMark)it.next( )).relativify( absval );
      }

    hasabsvalues = false;
    hasrelvalues = true;
    maxabsolutified = null;
    minrelativified = (EDate)data.firstKey( );
  }


  /**
   * Relativify all values up until and including lastrelative.
   */
  public void relativify( EDate lastrelative )
  { if( data.size( ) == 0 || !hasabsvalues )
      { return;
      }

    int absval = 0;
    
    Iterator it = data.keySet( ).iterator( );
    while( it.hasNext( ) )
      { EDate currdate = (EDate)it.next( );
        if( currdate.laterThan( lastrelative ) )
          { break;
          }
        absval = ((ValueMark)data.get( currdate )).relativify( absval );
      }
    hasrelvalues = true;
    minrelativified = (EDate)data.firstKey( );
  }

  /**
   * make a date available without modifying its absolute value
   */
  public void ensureAvailability( EDate adate )
  { if( !data.containsKey( adate ) )
      { try
          { EDate previousdate = (EDate)data.headMap( adate ).lastKey( );
            ValueMark vm = (ValueMark)data.get( previousdate );
            data.put( new EDate( adate ), new ValueMark( vm.getAbsolute( ), 0 ) );
          }
        catch( NoSuchElementException nsee )
          { hasabsvalues = true;
            data.put( new EDate( adate ), new ValueMark( 0, true ) );
          }
      }
  }

  /**
   * Splits this data table into two disjoint parts: the returned storage holds
   * all entries earlier than split, this keeps all entries later than or equal to split.
   */
  public ValueHistoryStorage splitAt( EDate split )
  { ensureAvailability( split );
    absolutify( split );
    ValueHistoryStorage retval = new ValueHistoryStorage( mindate, new EDate( split ), quantifier, true, false, new EDate( split ), null, new TreeMap( data.headMap( split ) ) );
    data = new TreeMap( data.tailMap( split ) );
    mindate = new EDate( split );
    if( minrelativified != null && mindate.laterThan( minrelativified ) )
      { minrelativified = new EDate( split );
      }
    if( maxabsolutified != null && mindate.laterThan( maxabsolutified ) )
      { maxabsolutified = null;
        hasabsvalues = false;
      }
    return retval;
  }

  /**
   * Merges this storage with the other storage. The values of this and other are 
   * guaranteed to be absolute. No other guarantees
   * given.
   */
  public void mergeWith( ValueHistoryStorage other )
  { absolutify( );
    other.absolutify( );
    data.putAll( other.data );
    hasabsvalues = hasabsvalues || other.hasabsvalues;
    if( mindate != null && other.mindate != null )
      { mindate = new EDate( other.mindate.laterThan( mindate ) ? mindate : other.mindate );
      }
    // mindate = min( mindate, other.mindate ) if both are set
    if( maxdate != null && other.maxdate != null )
      { maxdate = new EDate( maxdate.laterThan( other.maxdate ) ? maxdate : other.maxdate );
      }
    // maxdate = max( maxdate, other.maxdate ) if both are set
  }


  private boolean dateEquals( EDate d1, EDate d2 )
  { return ( d1 == null && d2 == null ) || ( d1 != null && d1.equals( d2 ) );
  }

  public boolean equals( Object o )
  { if( o instanceof ValueHistoryStorage )
      { ValueHistoryStorage other = (ValueHistoryStorage)o;
        return dateEquals( mindate, other.mindate ) && dateEquals( maxdate, other.maxdate ) && dateEquals( quantifier, other.quantifier )
               && hasabsvalues == other.hasabsvalues && hasrelvalues == other.hasrelvalues && dateEquals( maxabsolutified, other.maxabsolutified )
               && dateEquals( minrelativified, other.minrelativified )
               && data.equals( other.data );
      }
    else return false;
  }

  /**
   * Gets an iterator for all quantified values from <code>from</code> until <code>until</code>.
   * Elements of this iterator are Map.Entry objects whose key is the start date of an
   * interval part and whose value is the time-weighted average value for that part.
   * <p>
   * The returned iterator is an instance of QuantifiedIterator and has a special remove method
   * which raises an UnsupportedOperationException for any call.
   * @param quantiparam quantification parameter for output. It must not be a date and
   * must not be later than the distance between from and until.
   */
  public Iterator getQuantifiedIterator( EDate from, EDate until, EDate quantiparam )
  { if( from.isrange( ) || until.isrange( ) || quantiparam.isdate( ) )
      { throw new IllegalArgumentException( "range/date clash" );
      }
    if( mindate != null && mindate.laterThan( from ) ) 
      { throw new IllegalArgumentException( "quantifrom " + from + " must not be earlier than mindate " + mindate );
      }
    if( maxdate != null && until.laterThan( maxdate ) ) 
      { throw new IllegalArgumentException( "quantiuntil " + until + " must not be later than maxdate " + maxdate );
      }
    if( quantiparam.laterThan( until.distance( from ) ) || !until.laterThan( from ) )
      { throw new IllegalArgumentException( "distance from " + from + " until " + until + " must be at least " + quantiparam );
      }
    absolutify( until );
    return new QuantifiedIterator( from, until, quantiparam);
  }

  /**
   * Gets an iterator for all quantified values whose interval part start dates are
   * delivered by the iterator <code>it</code>, ending at <code>until</code>.
   * Elements of this iterator are Map.Entry objects whose key is the start date of an
   * interval part and whose value is the time-weighted average value for that part.
   * <p>
   * The returned iterator is an instance of QuantifiedIterator and has a special remove method
   * which raises an UnsupportedOperationException for any call.
   */
  public Iterator getQuantifiedIterator( Iterator it, EDate until )
  { if( maxdate != null && until.laterThan( maxdate ) ) 
      { throw new IllegalArgumentException( "quantiuntil " + until + " must not be later than maxdate " + maxdate );
      }
    absolutify( until );
    return new QuantifiedIterator( it, until );
  }


  /**
   * Uses <code>getQuantifiedIterator( mindate, maxdate, quantiparam )</code> to make the choice of the range;
   * without a bound, the first or last stored date stands in for it.
   */
  public Iterator getQuantifiedIterator( EDate quantiparam )
  { return getQuantifiedIterator( rangeStart( ), rangeEnd( ), quantiparam );
  }

  /**
   * delegates to <code>getQuantifiedIterator( it, maxdate )</code>, or to the last stored date without a maxdate.
   */
  public Iterator getQuantifiedIterator( Iterator it )
  { return getQuantifiedIterator( it, rangeEnd( ) );
  }

  /**
   * Creates a SortedMap instance containing the quantifiedIterator elements.
   */
  public SortedMap getQuantifiedMap( EDate from, EDate until, EDate quantiparam )
  { SortedMap retval = new TreeMap( );
    Iterator it = getQuantifiedIterator( from, until, quantiparam );
    while( it.hasNext() )
      { Map.Entry me = (Map.Entry)it.next( );
        retval.put( me.getKey( ), me.getValue( ) );
      }
    return retval;
  }


  /**
   * Creates a SortedMap instance containing the quantifiedIterator elements.
   */
  public SortedMap getQuantifiedMap( EDate quantiparam )
  { return getQuantifiedMap( rangeStart( ), rangeEnd( ), quantiparam );
  }

  /** mindate, or the first stored date without a mindate. */
  private EDate rangeStart( )
  { return mindate != null ? mindate : (EDate)data.firstKey( );
  }

  /** maxdate, or the last stored date without a maxdate. */
  private EDate rangeEnd( )
  { return maxdate != null ? maxdate : (EDate)data.lastKey( );
  }

  public String toString( )
  { return "[VHS, " + mindate + ", " + maxdate + ", " + quantifier + ", " + hasabsvalues + ", " + hasrelvalues + ", " + maxabsolutified + ", " + minrelativified + ", " + data + "]";
  }

  /**
   * Internal value marking class holding an absolute value (Integer.MIN_VALUE if unset)
   * and a relative value.
   */
  public static class ValueMark
    implements java.io.Serializable
  { private int absvalue;
    private int relvalue;

    public ValueMark( )
    { this( Integer.MIN_VALUE, 0 );
    }

    /**
     * Direct creation of a value mark. No tests made.
     */
    public ValueMark( int av, int rv )
    { absvalue = av;
      relvalue = rv;
    }

    /**
     * Creates a mark equal to value. Type of value depends on second argument.
     * No tests.
     */
    public ValueMark( int value, boolean isabsolute )
    { absvalue = isabsolute ? value : Integer.MIN_VALUE;
      relvalue = isabsolute ? 0 : value;
    }

    public void setAbsolute( int av )
    { absvalue = av;
    }

    /**
     * This method is used to cumulate relative values to this. No sideeffects.
     */
    public void cumulateRelative( int cv )
    { relvalue += cv;
    }

    public int getAbsolute( )
    { return absvalue;
    }

    public int getRelative( )
    { return relvalue;
    }

    /**
     * converts relvalue to absvalue based on the previous absolute value prevrel.
     * @throws IllegalStateException if the absolute value is already set.
     */
    public int absolutify( int prevrel )
    { if( absvalue != Integer.MIN_VALUE )
        { throw new IllegalStateException( "error.absnotzero" );
        }
      absvalue = prevrel + relvalue;
      relvalue = 0;
      return absvalue;
    }

    /**
     * converts absvalue to relvalue based on the previous absolute value prevabs.
     * returns original absvalue if set. If absvalue is min int, returns prevabs plus relvalue.
     * side effects: sets absvalue to Integer.MIN_VALUE and cumulates the difference to relvalue.
     */
    public int relativify( int prevabs )
    { if( absvalue == Integer.MIN_VALUE )
        { return prevabs + relvalue;
        }
      else
        { relvalue += absvalue - prevabs;
          int retval = absvalue;
          absvalue = Integer.MIN_VALUE;
          return retval;
        }
    }

    public boolean equals( Object o )
    { if( o instanceof ValueMark )
        { ValueMark other = (ValueMark)o;
          return absvalue == other.absvalue && relvalue == other.relvalue;
        }
      else
        { return false;
        }
    }

    public String toString( )
    { return "(VM" + (absvalue != Integer.MIN_VALUE ? "~a:" + absvalue : "" ) + (relvalue != 0 ? "~r:" + relvalue : "" ) + ")";
    }
  }

  /**
   * Implementation of an Iterator that only works on top of a ValueHistoryStorage.
   * For each interval part it delivers an entry with the start date of the part
   * and the time-weighted average of the absolute values within that part.
   */
  private class QuantifiedIterator
    implements Iterator
  { private Iterator quantiterator;
    private Iterator dataiterator;
    private EDate ivpartstart;
    private EDate ivend;
    private EDate nextdate;
    private long currentvalue;
    private long nextvalue;
  
    public QuantifiedIterator( EDate start, EDate end, EDate ivpartsizex )
    { this( EDateUtilities.getIntervalIterator( start, end, ivpartsizex ), end );
    }
    
    /**
     * General minimal constructor: quantiteratorx must deliver at least one date.
     * This is <b>NOT</b> checked.
     */
    public QuantifiedIterator( Iterator quantiteratorx, EDate end )
    { ivend = end;
      quantiterator = quantiteratorx;
      ivpartstart = (EDate)quantiterator.next( );
      dataiterator = data.tailMap( ivpartstart ).entrySet( ).iterator( );
      readNextFromDataIterator( );
      if( nextdate.laterThan( ivpartstart ) )
        { SortedMap helpmap = data.headMap( ivpartstart );
          if( helpmap.size( ) > 0 )
            { currentvalue = ((ValueMark)data.get( helpmap.lastKey( ) )).getAbsolute( );
            }
          else
            { currentvalue = 0;
            }
        }
      else
        { currentvalue = nextvalue;
          readNextFromDataIterator( );
        }
    }
    
    private void readNextFromDataIterator( )
    { if( dataiterator.hasNext( ) )
        { Map.Entry mes = (Map.Entry)dataiterator.next( );
          nextdate = (EDate)mes.getKey( );
          nextvalue = ((ValueMark)mes.getValue( )).getAbsolute( );
        }
      else
        { nextdate = ivend;
          nextvalue = 0;
        }
    }
  
    public boolean hasNext( )
    { return ivend.laterThan( ivpartstart );
    }

    public Object next( ) throws NoSuchElementException
    { if( !hasNext() )
        { throw new NoSuchElementException( "part start is " + ivpartstart + " but end is " + ivend );
        }
      EDate retvaldate = new EDate( ivpartstart );
      EDate nextivpartstart = ( quantiterator.hasNext( ) ? (EDate)quantiterator.next( ) : ivend );
      long resultcumulator = 0;
      while( nextivpartstart.laterThan( nextdate ) )   // strictly later: data dates inside the current part
        { resultcumulator += (nextdate.distance( ivpartstart ).asSeconds()) * currentvalue;
          ivpartstart = nextdate;
          currentvalue = nextvalue;
          readNextFromDataIterator( );
        }
      if( nextivpartstart.laterThan( ivpartstart ) )
        { resultcumulator += (ivpartstart.distance( nextivpartstart ).asSeconds()) * currentvalue;
        }
      Map.Entry retval = new QuantiEntry( retvaldate, new Double( (double)resultcumulator / retvaldate.distance( nextivpartstart ).asSeconds( ) ) );
      if( nextdate.equals( nextivpartstart ) )
        { ivpartstart = nextdate;
          currentvalue = nextvalue;
          readNextFromDataIterator( );
        }
      else
        { ivpartstart = new EDate( nextivpartstart );  // copy, the quantiterator may reuse its date
        }
      return retval;
    }

    public void remove( )
    { throw new UnsupportedOperationException( );
    }
  }  
    
  private static class QuantiEntry
    implements Map.Entry
  { EDate date;
    Double value;

    public QuantiEntry( EDate datex )
    { date = datex;
      value = null;
    }

    public QuantiEntry( EDate datex, Double valuex )
    { date = datex;
      value = valuex;
    }

    public boolean equals( Object o )
    { return false;
    }
    
    public Object getKey( )
    { return date;
    }
    
    public Object getValue( )
    { return value;
    }

    public int hashCode( )
    { return date.hashCode( ) ^ value.hashCode( );
    }
    
    public Object setValue( Object valuex )
    { Object retval = value;
      value = (Double)valuex;
      return retval;
    }

    public String toString( )
    { return date + ": " + ( value == null ? "null" : doubleformatter.format( value.doubleValue( ) ));
    }
  }
}
