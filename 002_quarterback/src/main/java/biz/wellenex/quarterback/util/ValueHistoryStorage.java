/*
 * Keeps a date-ordered history of integer values in which each date may carry an absolute value, a
 * relative change, or both, and converts between the two forms by running sums. Writes go through
 * prepareDate, which clamps or drops dates against mindate/maxdate and norms them to the
 * quantifier. Before absolute values are read (quantified iteration, splitting, merging),
 * absolutify turns the relative changes up to the needed date into absolutes. maxabsolutified and
 * minrelativified track how far that conversion has gone, so repeated calls can return early. The
 * quantified iterator then averages the resulting step function over intervals.
 */
package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/** Speichert Einträge der Form {Datum, {absoluter Wert, relativer Wert}} */
public class ValueHistoryStorage implements Serializable
{
    /**
     * Shared by every QuantiEntry.toString; the static block fixes it to exactly two fraction
     * digits.
     */
    private static NumberFormat doubleformatter;

    /**
     * Packs the complete state into an array that createInstanceGJSA reads back by position: 0
     * mindate, 1 maxdate, 2 quantifier, 3 the two has-flags, 4 maxabsolutified, 5 minrelativified,
     * 6 the map itself, not a copy.
     */
    public Object[] getGJSAData()
    {
  	
    return new Object[]{mindate, maxdate, quantifier,
                        new boolean[]{hasabsvalues, hasrelvalues},
                        maxabsolutified, minrelativified, data};
    	
    }	
    

    /**
     * Rebuilds an instance from the array layout of getGJSAData; because it goes through the
     * private constructor, a non-null mindate may add an entry to the passed map.
     */
    public static ValueHistoryStorage createInstanceGJSA(Object[] o)
    {
    
    return new ValueHistoryStorage((EDate) o[0], (EDate) o[1],
                                   (EDate) o[2],
                                   ((boolean[] )o[3])[0], ((boolean[]) o[3])[1], 
                                   (EDate) o[4], (EDate) o[5],
                                   (TreeMap) o[6] );
    
    }
    
    /** Erzeugt eine ValueHistoryStorage ohne zeitliche Einschränkung. */
    public ValueHistoryStorage()
    {
        this(null, null);
    }

    /** Erzeugt eine ValueHistoryStorage ohne Quantifizierung mit den angegebenen Grenzen. */
    public ValueHistoryStorage(EDate mind, EDate maxd)
    {
        this(mind, maxd, null);
    }

    /**
     * With a non-null mind, the constructor chain leaves an absolute 0 entry at mind and
     * hasabsvalues true, because the map starts empty.
     */
    public ValueHistoryStorage(EDate mind, EDate maxd, EDate qx)
    {
        this(mind, maxd, qx, 
    	     false, false, 
    	     null, null,
    	     new TreeMap());

    }


    /**
     * Takes the given map as the live storage; all public constructors pass a fresh empty TreeMap.
     */
    private ValueHistoryStorage(EDate mind, EDate maxd, EDate qx,
                                boolean hasabsx, boolean hasrelx,
                                EDate maxabsx, EDate minrelx,
                                TreeMap dx
                               )
    {

    	mindate=mind;
        maxdate=maxd;
        quantifier=qx;

        hasabsvalues=hasabsx;
        hasrelvalues=hasrelx;

        maxabsolutified=maxabsx;
        minrelativified=minrelx;
        data=dx;

    	// mind wird verfügbar:
    	if (mindate!=null) { ensureAvailability(mindate); }

    }
    
    

    /**
     * Unlike the constructor, no entry is created at the new lower bound.
     */
    public void setMinDate(EDate mdx)
    {
        mindate=mdx;
    }

    public EDate getMinDate()
    {
        return mindate;
    }

    public void setMaxDate(EDate mdx)
    {
        maxdate=mdx;
    }

    public EDate getMaxDate()
    {
        return maxdate;
    }

    public void setQuantifier(EDate qx)
    {
        quantifier=qx;
    }
    
    
    /**
     * Returns null only when dropoutranged is set and the date is outside the bounds; otherwise it
     * clamps to the nearest bound. Clamping and norming work on copies, so the caller's EDate
     * object is never changed.
     */
    private EDate prepareDate(EDate thedate, boolean dropoutranged) {
    	
    	if ( dropoutranged 
    	     && (
                   (mindate!=null && mindate.laterThan(thedate))
                   || (maxdate!=null && thedate.laterThan(maxdate))
                 )
    	 )
        {  return null;
        }

        if (mindate!=null && mindate.laterThan(thedate))
        {  thedate=new EDate(mindate);
        } else if (maxdate!=null && thedate.laterThan(maxdate))
        {  thedate=new EDate(maxdate);
        }

        // For example, with a quantifier set, every date written is normed to it first, so nearby
        // writes can collapse onto one key.
        if (quantifier!=null && !thedate.isNormedTo(quantifier))
        {
       	   thedate=new EDate(thedate);
  	   thedate.normTo(quantifier);
        }	

    	
    	
    	return thedate;
    	
    }
    

    /**
     * Dates outside [mindate, maxdate] are ignored rather than clamped. An existing mark keeps its
     * relative part, and maxabsolutified is not moved.
     */
    public void setAbsolute(EDate thedate, int absval)
    {
 	thedate=prepareDate(thedate, true);
 	if (thedate==null) {return;}

        ValueMark vm=(ValueMark)data.get(thedate);

        if (vm==null)
        {   data.put(thedate, new ValueMark(absval, true));
        } else // std
        {   vm.setAbsolute(absval);
        }

        hasabsvalues=true;
    }
    
    /**
     * Out-of-range dates are clamped, so changes before mindate accumulate on the mindate entry
     * instead of being lost.
     */
    public void cumulateRelative(EDate thedate, int relval)
    {
        thedate=prepareDate(thedate, false);
 	
 	if (thedate==null) {return;}

        ValueMark vm=(ValueMark)data.get(thedate);

        if (vm==null)
        {   data.put(thedate, new ValueMark(relval, false));
        } else // std
        {   vm.cumulateRelative(relval);
        }

        // minrelativified only ever moves earlier here, marking where the next absolutify must
        // start.
        if (minrelativified==null || minrelativified.laterThan(thedate))
        {  minrelativified=thedate;
        }
        hasrelvalues=true;
    }

    /**
     * Looks up the exact key as given, without clamping or norming. Integer.MIN_VALUE is returned
     * both for a missing date and for a mark that holds only a relative value.
     */
    public int get(EDate d)
    {
        ValueMark vm=(ValueMark)data.get(d);
        if (vm!=null)
        {  return vm.getAbsolute();
        } else // std
        {  return Integer.MIN_VALUE;
        }
    }

    /**
     * Removes marks that change nothing: same absolute as the last kept mark and no relative part.
     * For example, absolutes 5, 5, 7 leave 5, 7.
     */
    public void canonify()
    // unnötige Absolutsprünge eliminieren.
    {
        if (data.size()==0) {return;}
        int oldaps=Integer.MIN_VALUE;
        Iterator it=data.values().iterator();

        // The entry at mindate is kept even if redundant; skipping it also leaves oldaps at
        // MIN_VALUE for the following entry.
        if (mindate!=null)
        {  EDate firstdate=(EDate) data.firstKey();
           if (firstdate.equals(mindate) && it.hasNext())
           {  it.next();
           }
        }
        while(it.hasNext())
        {   ValueMark vm=(ValueMark)it.next();
            if ( vm.getAbsolute()==oldaps
                 && vm.getRelative()==0
               )
            {  it.remove();
            } else
            {  oldaps=vm.getAbsolute();
            }
        }
    }

    /**
     * Turns the whole map into absolute values. For example, relatives +3, +2, -1 become 3, 5, 4.
     */
    public void absolutify()
    {
        if (data.size()==0) {return;}

        if (!hasrelvalues) {return;}

        // Existing absolutes are folded back into relative changes first, because
        // ValueMark.absolutify throws when a mark already has an absolute value.
        if (hasabsvalues) {relativify();}

        int absval=0;

    	Iterator it=data.values().iterator();
    	while(it.hasNext())
    	{   absval=((ValueMark)it.next()).absolutify(absval);
    	}

        hasabsvalues=true;
        hasrelvalues=false;
        maxabsolutified=(EDate)data.lastKey();
        minrelativified=null;
    }

    /**
     * Same as absolutify(), but only for entries up to and including lastabsolute; later entries
     * stay as they are.
     */
    public void absolutify(EDate lastabsolute)
    {
        if (data.size()==0) {return;}
        if (!hasrelvalues) {return;}

        // Skips the work when conversion already reaches lastabsolute and no relative value lies
        // at or before it.
        if ( maxabsolutified!=null
             && maxabsolutified.equalsOrLaterThan(lastabsolute)
             && ( minrelativified==null
                  || minrelativified.laterThan(lastabsolute)
                )
           )
        {  return;
        }


        // Earlier absolutes become relative changes again, so the running sum below can start from
        // 0 at the first entry.
        relativify(lastabsolute);

        int absval=0;

    	Iterator it=data.keySet().iterator();

        EDate latestchanged=null;

    	while(it.hasNext())
    	{  EDate currdate=(EDate)it.next();
           if (currdate.laterThan(lastabsolute))
           {  break;
           }
           absval=((ValueMark)data.get(currdate)).absolutify(absval);
           latestchanged=currdate;
    	}

        if (latestchanged!=null)
        {  hasabsvalues=true;
           maxabsolutified=latestchanged;
        }

        // Relatives now remain only after the converted part, so the earliest relative date moves
        // forward to lastabsolute.
        if (minrelativified!=null && lastabsolute.laterThan(minrelativified))
        {  minrelativified=lastabsolute;
        }

    }
    
    /**
     * Reverses absolutify by storing differences to the previous absolute. For example, 3, 5, 4
     * becomes +3, +2, -1. Marks without an absolute pass the previous value through, and any
     * existing relative part is added to.
     */
    public void relativify()
    {
        if (data.size()==0) {return;}

        if (!hasabsvalues) {return;}

        int absval=0;

    	Iterator it=data.values().iterator();
    	while(it.hasNext())
    	{   absval=((ValueMark)it.next()).relativify(absval);
    	}
        hasabsvalues=false;
        hasrelvalues=true;
        maxabsolutified=null;
        minrelativified=(EDate)data.firstKey();
    }

    /**
     * Converts only up to and including lastrelative. hasabsvalues stays set, because later marks
     * may still hold absolutes, and maxabsolutified is left unchanged.
     */
    public void relativify(EDate lastrelative)
    {
        if (data.size()==0) {return;}
        if (!hasabsvalues) {return;}

        int absval=0;

    	Iterator it=data.keySet().iterator();

    	while(it.hasNext())
    	{  EDate currdate=(EDate)it.next();
           if (currdate.laterThan(lastrelative))
           {  break;
           }
           absval=((ValueMark)data.get(currdate)).relativify(absval);
    	}

        hasrelvalues=true;
        minrelativified=(EDate)data.firstKey();
    }

    /**
     * Adds a mark at adate that keeps the step function unchanged: the preceding absolute with
     * zero change. If the predecessor is relative-only, its MIN_VALUE is copied, which gives a
     * mark with no absolute and no change.
     */
    public void ensureAvailability(EDate adate)
    {
        if (!data.containsKey(adate))
        {  
           try
           {  EDate previousdate=(EDate) data.headMap(adate).lastKey();
              ValueMark vm=(ValueMark) data.get(previousdate);
              data.put((new EDate(adate)), new ValueMark(vm.getAbsolute(), 0));
           } catch (NoSuchElementException nsee) // kein Wert früher
           {  hasabsvalues=true;
              data.put((new EDate(adate)), new ValueMark(0, true));
           }
        }
    }

    
    /**
     * Cuts the history at split. Entries before split go to the returned storage, which ends at
     * split; this storage keeps split and later, and its first entry is absolute.
     */
    public ValueHistoryStorage splitAt(EDate split)
    {
    	// The entry at split must exist and be absolute before the cut, so this half starts from a
    	// known value and does not depend on the removed entries.
    	ensureAvailability(split);
    	absolutify(split);
    	
    	ValueHistoryStorage retval=
    		new ValueHistoryStorage(mindate, new EDate(split), 
    					quantifier, 
    					true, false, 
    					new EDate(split), 
    					null,
    					new TreeMap(data.headMap(split)));
    	
    	
    	// tailMap includes split and headMap excludes it, so each entry ends up in exactly one
    	// half.
    	data=new TreeMap(data.tailMap(split));
    	
    	mindate=new EDate(split);
    	if (minrelativified!=null && mindate.laterThan(minrelativified))
    	{  minrelativified=new EDate(split);
    	}
    	// Absolutified data lying wholly before the new mindate is gone, so the flag and date are
    	// reset.
    	if (maxabsolutified!=null && mindate.laterThan(maxabsolutified))
    	{  maxabsolutified=null;
    	   hasabsvalues=false;
    	}
    	
    	return retval;
    }
    

    /**
     * Both storages are fully absolutified first; this changes other as well. On equal dates,
     * other's marks replace these.
     */
    public void mergeWith(ValueHistoryStorage other)
    {
        absolutify();
    	other.absolutify();

    	data.putAll(other.data);
    	hasabsvalues=hasabsvalues || other.hasabsvalues;
    	// Bounds widen to the earlier mindate and later maxdate only if both sides have that
    	// bound; otherwise this storage's own bound stays.
    	if (mindate!=null && other.mindate!=null)
    	{  mindate=new EDate(other.mindate.laterThan(mindate)?mindate:other.mindate); }
    	if (maxdate!=null && other.maxdate!=null)
    	{  maxdate=new EDate(maxdate.laterThan(other.maxdate)?maxdate:other.maxdate); }
    }



    /**
     * Null-safe date comparison: two nulls are equal.
     */
    private boolean dateEquals(EDate d1, EDate d2)
    {
        if (  (d1==null && d2==null)
              || (d1!=null && d1.equals(d2))
           )
        {  return true;
        } else // std
        {  return false;
        }
    }

    /**
     * Equal only if all bounds, flags, conversion marks and every stored ValueMark match.
     */
    public boolean equals(Object o)
    {
        if (o instanceof ValueHistoryStorage) // auch null fällt durch
        {  ValueHistoryStorage other=(ValueHistoryStorage) o;
           if (  dateEquals(mindate, other.mindate)
                 && dateEquals(maxdate, other.maxdate)
                 && dateEquals(quantifier, other.quantifier)
                 && hasabsvalues==other.hasabsvalues
                 && hasrelvalues==other.hasrelvalues
                 && dateEquals(maxabsolutified, other.maxabsolutified)
                 && dateEquals(minrelativified, other.minrelativified)
                 && data.equals(other.data)
               )
           {  return true;
           } else
           {  return false;
           }
        } else
        {  return false;
        }
    }

    /**
     * Walks the intervals given by quantiterator and returns, for each interval start, the
     * time-weighted average of the absolute values over that interval. It reads the outer data map
     * directly, so the absolute values must be in place up to the end.
     */
    private class QuantifiedIterator implements Iterator
    {
        // gilt für das aktuelle Quantifizierungsintervall [ivpartstart, nextivpartstart).
        // currentvalue: der aktuelle Wert des Iterators.
        // nextvalue und nextdate enthalten das nächste zu beachtende Tupel.
        //	(das müssen indes nicht unbedingt Daten sein, die der Iterator zurückgibt).
        // ivpartstart==nextivpartstart==ivend sind erlaubt.

        public QuantifiedIterator(EDate start, EDate end, EDate ivpartsizex)
        {  this(EDateUtilities.getIntervalIterator(start, end, ivpartsizex), end);
        }

        /**
         * quantiterator must yield at least one date, which becomes the first interval start.
         */
        public QuantifiedIterator(Iterator quantiteratorx, EDate end)
        {  // Benutzer sollte sich um Konsistenz der Daten kümmern!
           ivend=end;
           quantiterator=quantiteratorx;
           ivpartstart=(EDate)quantiterator.next();
           dataiterator=data.tailMap(ivpartstart).entrySet().iterator();
           readNextFromDataIterator();

           // With no entry exactly at the start, the value in effect is the last earlier absolute,
           // or 0 if there is none.
           if (nextdate.laterThan(ivpartstart))
           {  SortedMap helpmap=data.headMap(ivpartstart);
              if (helpmap.size()>0)
              {  currentvalue=((ValueMark)data.get(helpmap.lastKey())).getAbsolute();
              } else
              {  currentvalue=0;
              }
           } else // nextdate==ivpartstart (kann nicht kleiner sein, da nextdate>=ivpartstart)
           {  currentvalue=nextvalue;
              readNextFromDataIterator();
           }
        }

        /**
         * When the data runs out, ivend with value 0 serves as the next change, so the loop in
         * next() stops at the end.
         */
        private void readNextFromDataIterator()
        {  if (dataiterator.hasNext())
           {  Map.Entry mes=(Map.Entry) dataiterator.next();
              nextdate=(EDate) mes.getKey();
              nextvalue=((ValueMark)mes.getValue()).getAbsolute();
           } else
           {  nextdate=ivend;
              nextvalue=0;
           }
        }

        /**
         * True while the current position lies strictly before the end.
         */
        public boolean hasNext()
        {  return ivend.laterThan(ivpartstart);
        }

        /**
         * For example, an interval of 10 s whose value is 4 for the first 6 s and 10 afterwards
         * sums 6*4 + 4*10 = 64 value-seconds, giving 6.4 under the interval start.
         */
        public Object next()
        {  if (!hasNext())
           {  throw new NoSuchElementException("part start is "+ivpartstart+" but end is "+ivend);
           }

           EDate retvaldate=new EDate(ivpartstart);
           // When the interval dates run out, the last interval closes at ivend and may be shorter
           // than the others.
           EDate nextivpartstart=(quantiterator.hasNext())?( (EDate)quantiterator.next() ):(ivend);
           long resultcumulator=0;
           // Each change point inside the interval adds the area of the value that held up to it,
           // then makes its value current.
           while (nextivpartstart.laterThan(nextdate))
           {  resultcumulator+=nextdate.distance(ivpartstart).asSeconds()*currentvalue;
              ivpartstart=nextdate;
              currentvalue=nextvalue;
              readNextFromDataIterator();
           }
           // nun ist nextivpartstart <= nextdate.
           if (nextivpartstart.laterThan(ivpartstart))
           {  resultcumulator+=ivpartstart.distance(nextivpartstart).asSeconds()*currentvalue;
              // sonst ignorieren, da Datenüberspringung
           }

           Map.Entry retval=new QuantiEntry(retvaldate, 
                                            new Double( ((double)resultcumulator)/retvaldate.distance(nextivpartstart).asSeconds())
	                                   );

	   // A change exactly on the boundary is consumed now, so the next interval starts with that
	   // value in effect.
	   if (nextdate.equals(nextivpartstart))
	   {  ivpartstart=nextdate;
	      currentvalue=nextvalue;
	      readNextFromDataIterator();
	   } else // std
	   {  
           ivpartstart=new EDate(nextivpartstart);
	}

           return retval;
        }

        public void remove()
        {  throw new UnsupportedOperationException();
        }

        private Iterator quantiterator;
        private Iterator dataiterator;
        private EDate ivpartstart;
        private EDate ivend;
        private EDate nextivpartstart;
        private EDate nextdate;
        /**
         * Long, so products of seconds and values are summed in 64 bits.
         */
        private long currentvalue;
        private long nextvalue;
    }

    /**
     * Result entry of the quantified iterator: interval start mapped to the average value.
     */
    private static class QuantiEntry implements Map.Entry
    {
        /**
         * Leaves the value null, which toString prints as "null".
         */
        public QuantiEntry(EDate datex) { date=datex; value=null; }
        public QuantiEntry(EDate datex, Double valuex) { date=datex; value=valuex;}

        public boolean equals(Object o) { return false; } // mit nichts gleich
        public Object getKey() { return date; }
        public Object getValue() { return value; }
        public int hashCode() { return date.hashCode()^value.hashCode(); }
        public Object setValue(Object valuex )
        {  Object retval=value;
           value=(Double)valuex;
           return retval;
        }
        public String toString() { return date+": "+(value==null?"null":doubleformatter.format(value.doubleValue())); }
        EDate date;
        Double value;
    }

    /**
     * EDate stands for both points and ranges here: from and until must not be ranges, and
     * distance must not be a date. The span must lie inside the bounds, be strictly positive and
     * hold at least one distance.
     */
    public Iterator getQuantifiedIterator(EDate from, EDate until, EDate distance)
    //  Liefert quantifizierten Iterator. Intervallunterschied from-until muss mindestens
    //  distance sein, from darf nicht vor mindate liegen.
    {
        if (from.isrange() || until.isrange() || distance.isdate())
        {  throw new IllegalArgumentException("range/date clash");
        }

        if (mindate!=null && mindate.laterThan(from))
        {  throw new IllegalArgumentException("quantifrom "+from+" must not be earlier than mindate "+mindate);
        }
        if (maxdate!=null && until.laterThan(maxdate))
        {  throw new IllegalArgumentException("quantiuntil "+until+" must not be later than maxdate "+maxdate);
        }

        if ( distance.laterThan( until.distance(from) ) )
        {  throw new IllegalArgumentException("distance from "+from+" until "+until+" must be at least "+distance);
        }

        if (!until.laterThan(from))
        {  // until muss echt nach from liegen
            throw new IllegalArgumentException("distance from "+from+" until "+until+" must be at least "+distance);
        }
        
        // Converts relatives up to until, so every absolute value the iterator reads is present.
        absolutify(until);

        return new QuantifiedIterator(from, until, distance);
    }

    /**
     * For caller-supplied interval starts; only the upper bound is checked, and the dates'
     * consistency is left to the caller.
     */
    public Iterator getQuantifiedIterator(Iterator it, EDate until)
    {   if (maxdate!=null && until.laterThan(maxdate))
        {  throw new IllegalArgumentException("quantiuntil "+until+" must not be later than maxdate "+maxdate);
        }
        
        absolutify(until);
        
        return new QuantifiedIterator(it, until);
    }

    /**
     * On an empty map without bounds, firstKey or lastKey throws NoSuchElementException.
     */
    public Iterator getQuantifiedIterator(EDate distance)
    {  return getQuantifiedIterator(rangeStart(), rangeEnd(), distance);
    }

    public Iterator getQuantifiedIterator(Iterator it)
    {   
        return getQuantifiedIterator(it, rangeEnd());
    }

    /**
     * Collects the iterator's entries into a TreeMap keyed by interval start.
     */
    public SortedMap getQuantifiedMap(EDate from, EDate until, EDate distance)
    //  Liefert die quantifizierten Werte als SortedMap; Bedingungen wie bei getQuantifiedIterator.
    {   SortedMap retval=new TreeMap();
        Iterator it=getQuantifiedIterator(from, until, distance);
        while (it.hasNext())
        {  Map.Entry me=(Map.Entry) it.next();
           retval.put(me.getKey(), me.getValue());
        }
        return retval;
    }

    public SortedMap getQuantifiedMap(EDate distance)
    {  return getQuantifiedMap(rangeStart(), rangeEnd(), distance);
    }

    /** mindate, or the first stored date without a mindate. */
    private EDate rangeStart()
    {  return mindate!=null ? mindate : (EDate)data.firstKey();
    }

    /** maxdate, or the last stored date without a maxdate. */
    private EDate rangeEnd()
    {  return maxdate!=null ? maxdate : (EDate)data.lastKey();
    }

    /**
     * Lists every field in the same order as getGJSAData.
     */
    public String toString()
    {  return "[VHS, "+mindate+", "+maxdate+", "+quantifier+", "+hasabsvalues+", "+hasrelvalues+", "+maxabsolutified+", "+minrelativified+", "+data+"]";
    }



    // private values
    private TreeMap data;
    // werden per defaultconstructor null gesetzt.

    private EDate mindate;
    private EDate maxdate;
    /**
     * When set, dates written through prepareDate are normed to it.
     */
    private EDate quantifier;

    /**
     * Set once any absolute value may be present; the conversion methods reset it.
     */
    private boolean hasabsvalues;
    /**
     * Set once any relative change may be present; a full absolutify clears it.
     */
    private boolean hasrelvalues;

    private EDate maxabsolutified;
    // gibt an, bis wohin relative Daten zu absoluten Daten umgerechnet wurden.

    private EDate minrelativified;
    // frühestes Datum, ab dem relative Werte vorliegen.
    //
    // Bemerkung: minrelativified==null, wenn alles in absolute Form gebracht
    //            oder nie etwas in relativer Form geschrieben wurde.

    static
    {  doubleformatter=NumberFormat.getNumberInstance();
       // With a minimum and maximum of 2, averages always print with exactly two decimals.
       doubleformatter.setMinimumFractionDigits(2);
       doubleformatter.setMaximumFractionDigits(2);
    }

    /**
     * One history point. Integer.MIN_VALUE in absvalue means no absolute value, and relvalue is a
     * change relative to the previous point.
     */
    public static class ValueMark implements Serializable
    {  
       /**
        * A neutral mark: no absolute value and no change.
        */
       public ValueMark() { this(Integer.MIN_VALUE, 0); }
       public ValueMark(int av, int rv) {absvalue=av; relvalue=rv;}
       /**
        * Sets exactly one of the two parts; the other gets its empty value.
        */
       public ValueMark(int value, boolean isabsolute) {absvalue=isabsolute?value:Integer.MIN_VALUE; relvalue=isabsolute?0:value;}

       public void setAbsolute(int av) {absvalue=av;}

       public void cumulateRelative(int cv) { relvalue+=cv; }
       public int getAbsolute() { return absvalue; }
       public int getRelative() { return relvalue; }

       /**
        * Requires that no absolute is set; the total from the preceding mark plus this change
        * becomes the absolute value and is returned for the next mark.
        */
       public int absolutify(int prevrel) 
       { if (absvalue!=Integer.MIN_VALUE) {throw new IllegalStateException("error.absnotzero");}
         absvalue=prevrel+relvalue;
         relvalue=0;
         return absvalue;
       }
       /**
        * For example, prevabs 3 with absvalue 5 adds 2 to relvalue and returns 5. A mark without
        * an absolute returns prevabs unchanged.
        */
       public int relativify(int prevabs) 
       {  if (absvalue==Integer.MIN_VALUE) {return prevabs;}
          relvalue+=absvalue-prevabs;
          int retval=absvalue;
          absvalue=Integer.MIN_VALUE;
          return retval;
       }

       public boolean equals(Object o) 
       { if (o instanceof ValueMark)
         {  ValueMark other=(ValueMark)o;
            if ( absvalue==other.absvalue
                 && relvalue==other.relvalue
               ) 
            {  return true;
            } else
            {  return false;
            }
         } else {return false;}    
       }
       
       /**
        * Shows only the parts that are set, so a neutral mark prints as "(VM)".
        */
       public String toString()
       {  return "(VM"+(absvalue!=Integer.MIN_VALUE?("~a:"+absvalue):"")+(relvalue!=0?("~r:"+relvalue):"")+")";
       }

       private int absvalue;
       private int relvalue;
    }
}
