package biz.wellenex.quarterback.util;

import java.util.Iterator;

/** This class allows access to a number of iterator types, giving EDate objects. 
 */
public final class EDateUtilities{

  /**
   * Holds only static factories, so no instances.
   */
  private EDateUtilities(){}

  /** This method allows one to scan an EDate range for dates which are 
   * determined by a step size between start and end. The iterator returns
   * start, start plus step size, start plus n times step size, as long as
   * the date is before the end.
   */
  public static Iterator getIntervalIterator(EDate start,EDate end,EDate ivsize){
    return(new EDateIntervalIterator(start,end,ivsize));
  }

  /**
   * This allows iterating over the EDates of the given day of month, advancing
   * by the given number of months, starting at the start date until the end date.
   */
  public static Iterator getMonthlyIterator(EDate start,EDate end,int monthforstep,int dayofmonth){
    return(new EDateMonthlyIterator(start,end,monthforstep,dayofmonth));
  }

  /**
   * This allows iterating over the EDates of the given days of the week
   * starting at the start date until the end date.
   *
   * @param dow array containing the days of the week.
   * @param includestart whether the start date should be returned as the first
   * date even if it is not one of the given days of the week
   */
  public static Iterator getDayOfWeekIterator(EDate start,EDate end,int[] dow,boolean includestart){
    return(new EDateDayOfWeekIterator(start,end,dow,includestart));
  }

  /**
   * The runner is a copy, so the caller's start date is never changed. The end date is read on
   * every hasNext.
   */
  static private class EDateDayOfWeekIterator implements Iterator{
    private EDate runner;
    private QuickIntArray weekdays;
    private EDate end;

    public EDateDayOfWeekIterator(EDate start,EDate endx,int[] weekdaysx,boolean withstart){
      this.end=endx;
      this.weekdays=new QuickIntArray(weekdaysx);
      this.runner=new EDate(start);
      // When the start is not wanted, next() moves the runner to the first wanted weekday. The
      // weekdays must include a value getDayOfWeek can return, or the loop in next() never ends.
      if(!withstart&&(!this.weekdays.contains(this.runner.getDayOfWeek()))) next();
      return;
    }
    
    public boolean hasNext(){
      return(this.end.laterThan(this.runner));
    }

    public Object next(){
      // The returned date is a copy taken before advancing, so callers may keep it.
      EDate retval=new EDate(this.runner);
      do{
        this.runner.incDay(true);
      }while(!this.weekdays.contains(this.runner.getDayOfWeek()));
      
      return(retval);
    }

    public void remove(){
      throw(new UnsupportedOperationException());
    }
  }

  static private class EDateMonthlyIterator implements Iterator{
    private EDate runner;
    private int dayofmonth;
    private EDate end;
    private int monthstep;

    public EDateMonthlyIterator(EDate start,EDate endx,int monthstepx,int dayofmonthx){
      this.end=endx;
      this.monthstep=monthstepx;
      this.dayofmonth=dayofmonthx;
      this.runner=new EDate(start);
      // A start past the wanted day begins in the next month. For example, a start on the 20th
      // with day 15 gives the 15th of the next month.
      if(this.runner.getDay()>dayofmonth){
        this.runner.incMonth(true);
      }
      try{
        this.runner.setDay(dayofmonth);
      }catch(NumberFormatException nfe){
        // Month without this day like Februar 30 - use last instead.
        this.runner.setDay(this.runner.getMaxDayOfCurrentMonth());
      }
      return;
    }
    
    public boolean hasNext(){
      return(this.end.laterThan(this.runner));
    }

    public Object next(){
      EDate retval=new EDate(this.runner);
      this.runner.incMonth(true,this.monthstep);
      // After a short month the runner may sit on a lower day. It is set back to the wanted day
      // whenever the month allows it.
      if(this.runner.getDay()!=this.dayofmonth){
        try{
          this.runner.setDay(this.dayofmonth);
        }catch(NumberFormatException nfe){
          // month too short for the wanted day, keep the current day
        }
      }
      return(retval);
    }

    public void remove(){
      throw(new UnsupportedOperationException());
    }
  }

  /**
   * The end is exclusive, as in EDateRange, and the start is copied so the caller's date is not
   * advanced.
   */
  static private class EDateIntervalIterator implements Iterator{
    private EDate ivend;
    private EDate ivsize;
    private EDate currentdate;

    public EDateIntervalIterator(EDate start,EDate end,EDate ivsizex){
      this.currentdate=new EDate(start);
      this.ivend=end;
      this.ivsize=ivsizex;
    }
    
    public boolean hasNext(){
      return(this.ivend.laterThan(this.currentdate));
    }

    public Object next(){
      EDate retval=new EDate(this.currentdate);
      this.currentdate.add(this.ivsize);
      return(retval);
    }

    public void remove(){
      throw(new UnsupportedOperationException());
    }
  }
}
