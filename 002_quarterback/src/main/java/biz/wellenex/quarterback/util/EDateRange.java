package biz.wellenex.quarterback.util;

import java.io.Serializable;

/** Objects of this class describe contiguous date ranges of <code>EDate</code>s. The range is 
 * passed as "end used range". This means the beginning determines which date is the first used
 * date in the range. But the end is the first date which will _not_ belong to the range. For example:
 * range (02.03.37-04.03.37) starts on 02.03.37 and ends the day after 03.03.37. It includes 
 * therefore only 02.03.37 and 03.03.37. A range like (02.03.37-02.03.37) does
 * not contain any date.
 */


public class EDateRange implements Comparable,Serializable{

  /**
   * remainder, unite and intersect change these EDate objects in place through copyFrom, so an
   * EDate passed to the constructor or a setter changes along with the range.
   */
  public EDate start;
  public EDate end;

  // Default constructor not accessible.
  protected EDateRange(){}

  /** Constructs from two <code>EDate</code>-Objects.
   * In order to check whether the range has a valid length use <code>isCorrect()</code>.
   */
  public EDateRange(EDate s,EDate e){
    this.start=s;this.end=e;
  }

  /** Construct an <code>EDateRange</code> from an existing <code>EDateRange</code> by simply copying
   * the <code>EDate</code>s.
   */ 
  public EDateRange(EDateRange range){
    // Fresh EDate copies keep later in-place changes to this range from reaching the source range.
    this.start=new EDate(range.start);
    this.end=new EDate(range.end);
  }
  
  /** Changes start of <code>EDateRange</code> */
  public void setStart(EDate d){
    this.start=d;
  }

  /** Changes end of <code>EDateRange</code> */
  public void setEnd(EDate d){
    this.end=d;
  }

  /** Returns start date of <code>EDateRange</code> */
  public EDate getStart(){
    return this.start;
  }

  /** Returns bounding end date of <code>EDateRange</code> */
  public EDate getEnd(){
    return this.end;
  }

  /** Tells whether <code>EDateRange</code> has a positive length. */
  public boolean isCorrect(){
    // An empty range, where start equals end, is not correct.
    return(this.end.laterThan(this.start));
  }
  
  /** Tells whether the start date of this <code>EDateRange</code> happens later than the start date of 
   * another <code>EDateRange</code>. */
  public boolean startsLaterThan(EDateRange other){
    return(this.start.laterThan(other.start));
  }

  /* Determines if two <code>EDateRange</code>s have a common start date */
  public boolean startsEqual(EDateRange other){
    return(this.start.equals(other.start));
  }

  /* Checks whether this <code>EDateRange</code> ends later than another */
  public boolean endsLaterThan(EDateRange other){
    return(this.end.laterThan(other.end));
  }

  /** Checks whether two <code>EDateRange</code> have a common end date */
  public boolean endsEqual(EDateRange other){
    return(this.end.equals(other.end));
  }

  /** Returns the time difference of start und end date of the range */
  public EDate duration(){
    return(start.distance(end));
  }

  /** Checks whether this <code>EDateRange</code> has common dates with another */
  public boolean overlaps(EDateRange other){
    // Touching ranges do not overlap: (2-4) and (4-6) fail all three tests, because the end date
    // is outside the range. (2-5) and (4-8) pass the first test.
    if((other.start.equalsOrLaterThan(this.start)&&this.end.laterThan(other.start))
       || // other.start is within
       (other.end.laterThan(this.start) && this.end.equalsOrLaterThan(other.end)) ||
       // other.end is within or
       (this.start.equalsOrLaterThan(other.start)&&other.end.equalsOrLaterThan(this.end))
       // other contains this
       )
      return(true);
    return(false);
  }

  /** Checks whether another <code>EDateRange</code> is contained in this one. */
  public boolean contains(EDateRange other){
    // Equal bounds count as contained, so every range contains itself.
    if(other.start.equalsOrLaterThan(this.start) && this.end.equalsOrLaterThan(other.end))
      return(true);
    return(false);
  }

  /** Changes this <code>EDateRange</code> to the part of this <code>EDateRange</code> which 
   * does not   overlap with an other <code>EDateRange</code>. If both <code>EDateRange</code>s 
   * overlap neither in the beginning or the end, the remaining part at the end 
   * of this <code>EDateRange</code>   is returned as  new <code>EDateRange</code>.
   *
   * @returns displaced range for some cases.
   */
  public EDateRange remainder(EDateRange other){
    // The cases are tried in order. If other covers all of this, this becomes empty. If other
    // covers the beginning, start moves to other.end. If other covers the end, end moves to
    // other.start. If other lies inside, the rear part is split off. Ranges without common dates
    // stay unchanged and give null.
    if(other.contains(this)){
      /* Resize to zero range */
      this.end.copyFrom(this.start);
      return(null);
    }
    if((this.start.equalsOrLaterThan(other.start)) && (other.end.laterThan(this.start)) 
       && (this.end.equalsOrLaterThan(other.end))){
      this.start.copyFrom(other.end);
      return(null);
    }
    if((other.start.laterThan(this.start)) && 
       (this.end.laterThan(other.start)) && (other.end.equalsOrLaterThan(this.end))){
      this.end.copyFrom(other.start);
      return(null);
    }
    if(this.contains(other)){
      EDateRange remainder=
        new EDateRange(new EDate(other.end),
                       new EDate(this.end));
      this.end.copyFrom(other.start);
      return(remainder);
    }
    return(null);
  }

  /** Takes this <code>EDateRange</code> and makes the union of both <code>EDateRange</code>s 
   * by enlarging this <code>EDateRange</code> on both ends. */
  public void unite(EDateRange other){
    // The equality tests are needed because overlaps is false for touching ranges. A gap between
    // the ranges throws ArithmeticException.
    if(!((this.overlaps(other)) || (other.overlaps(this)) 
         || this.end.equals(other.start) || other.end.equals(this.start)))
      throw(new ArithmeticException("EDateRanges must be overlaped or contiguous"));
    if(this.start.laterThan(other.start))
      this.start.copyFrom(other.start);
    if(other.end.laterThan(this.end))
      this.end.copyFrom(other.end);    
  }
  
  /** Changes this <code>EDateRange</code>to the intersection of this and  another  <code>EDateRange</code>.
   * Notify: the end dates of both ranges are excluded from the ranges. 
   * An intersection of (2.3.12-3.3.12) and (3.3.12-4.3.12) would be (3.3.12-3.3.12). */
  public void intersect(EDateRange other){
    // Overlap is not checked. Intersecting (1-3) with (5-7) gives (5-3), which isCorrect reports
    // as false.
    if(this.end.laterThan(other.end))
      this.end.copyFrom(other.end);
    if(other.start.laterThan(this.start))
      this.start.copyFrom(other.start);
  }

  /** Sums this <code>EDateRange</code>with another one: start point remains untouched 
   * -  end moves by the given <code>EDateRange</code>'s duration. */
  public void cumulate(EDateRange other){
    // A null argument leaves the range unchanged.
    if(other!=null)
      this.end.add(other.start.distance(other.end));
  }
  
  /** Compares two ranges or classes derived from ranges for equality. */
  public boolean equals(Object o){
    if(o instanceof EDateRange){
      if(this.start.equals(((EDateRange)o).start) && this.end.equals(((EDateRange)o).end))
        return(true);
      return(false);
    }
    return(false);
  }

  /** Returns a hash code consistent with <code>equals</code>. */
  public int hashCode(){
    return(31*this.start.hashCode()+this.end.hashCode());
  }

  /** Returns for arbitrary <code>EDateRange</code> objects a comparison value which is 
   * negative (this is earlier at the timeline), 0 (same) oder positive (other is earlier) */
  public int compareTo(Object o){
    // Orders by start date, then by end date. Passing anything other than an EDateRange throws
    // ClassCastException.
    EDateRange other=(EDateRange)o;
    if(other.start.laterThan(this.start)) return(-1);
    if(this.start.laterThan(other.start)) return(1);
    if(other.end.laterThan(this.end)) return(-1);
    if(this.end.laterThan(other.end)) return(1);
    return(0);
  }

  /**Informative string in a format like <code>[EDateRange 12.1.02-15.1.02]</code>. */
  public String toString(){
    return(new StringBuffer("[EDateRange ").append(this.start.toString())
             .append("-").append(this.end.toString()).append("]").toString());
  }
}
