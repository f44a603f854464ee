/*
 * Holds either a calendar date-time or a day-based span in six int fields, telling the two apart
 * only by month being Integer.MIN_VALUE. It does its own Gregorian day arithmetic from 1600 onward
 * and uses java.util.Calendar only to convert to and from instants. Constructors and setters end
 * in afterInit or normalize, which check dates, carry overflowing fields and refresh the calc
 * fields through setCalcDate. Comparisons, equality, day counts and distances read those calc
 * fields, so they must be resynced after any direct field change. Setters snapshot the state with
 * backupState and roll back with restoreState when a check throws, and the hour-24 formatters use
 * the same pair to normalize only while they format. Localized text comes from resource bundles
 * cached per Locale in a static map and is filled in through MF.format.
 */
package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * EDate - a lightweight date class which distinguishes between points in time
 * and time ranges, like the difference between 8pm on a given date and 2 hours
 * without specifying a particular starting point.
 * <p>A time range has year 0 and month Integer.MIN_VALUE. Ask isrange() or isdate()
 * whether the instance is a date/time or a range.
 * <p>Dates may carry hour 24 (midnight at the end of the day). For calculations and
 * comparisons the calc fields hold the equivalent 0am of the next day; normalize()
 * turns such a date into 0am of the next day.
 */
public class EDate implements Serializable,
    Comparable
    {
  /**
   * predefined time ranges
   */
  public static final EDate immideately = new EDate( 0, 0, 0, 0 );
  /**
   * Each range constant passes day, hour, minute and second to the four-argument range
   * constructor, so oneminute is 0 days, 0 hours, 1 minute, 0 seconds.
   */
  public static final EDate oneminute = new EDate( 0, 0, 1, 0 );
  public static final EDate twominutes = new EDate( 0, 0, 2, 0 );
  public static final EDate fiveminutes = new EDate( 0, 0, 5, 0 );
  public static final EDate fiveteenminutes = new EDate( 0, 0, 15, 0 );
  public static final EDate thirtyminutes = new EDate( 0, 0, 30, 0 );
  /**
   * Not a separate object: halfhour refers to the same instance as thirtyminutes.
   */
  public static final EDate halfhour = thirtyminutes;
  public static final EDate fourtyfiveminutes = new EDate( 0, 0, 45, 0 );
  public static final EDate onehour = new EDate( 0, 1, 0, 0 );
  public static final EDate twohours = new EDate( 0, 2, 0, 0 );
  public static final EDate threehours = new EDate( 0, 3, 0, 0 );
  public static final EDate fivehours = new EDate( 0, 5, 0, 0 );
  public static final EDate sixhours = new EDate( 0, 6, 0, 0 );
  public static final EDate oneday = new EDate( 1, 0, 0, 0 );
  public static final EDate twodays = new EDate( 2, 0, 0, 0 );
  public static final EDate threedays = new EDate( 3, 0, 0, 0 );
  public static final EDate oneweek = new EDate( 7, 0, 0, 0 );
  public static final EDate twoweeks = new EDate( 14, 0, 0, 0 );
  public static final EDate sixweeks = new EDate( 42, 0, 0, 0 );

  /**
   * members
   */
  protected int year, month, day, hour, minute, second,
      // date values with hour 24 carried over into the next day
  calcyear, calcmonth, calcday, calchour;
  // month lengths; February is adjusted to the calc year
  protected int[] maxday = {
                           31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };

  /**
   * members for the purpose of backup/restore
   */
  private int oy, om, od, oh, omi, os, ocy, ocm, ocd;
  private transient int och;
  /**
   * Holds a clone of maxday taken by backupState; restoreState puts this array itself back in
   * place, and the next backupState clones again.
   */
  private int[] omx;

  /**
   * Builds a date-time from all six fields; afterInit rejects out-of-range values with
   * NumberFormatException, and a month of Integer.MIN_VALUE makes the result a range instead.
   */
  public EDate( int ye, int mo, int da, int ho, int mi, int se ) {
    year = ye;
    month = mo;
    day = da;
    hour = ho;
    minute = mi;
    second = se;
    afterInit();
  }

  /**
   * Resource bundle element and surrounding transient members
   */
  private transient ResourceBundle rb = null;
  /**
   * One bundle per Locale, filled by getRB on the first request for each locale so later calls
   * skip the lookup.
   */
  private static transient Map /* <Locale, ResourceBundle> */ srbs = new HashMap();
  private static int rawoffset = -1;
  private static int rocounter = -1;
  /**
   * Set on the first getRB call, so Class.forName runs only once.
   */
  private static Class bundleClass;

  /**
   * Returns the cached bundle for the locale; otherwise asks RB.getBundle with this class and the
   * locale and stores its result in srbs. A ClassNotFoundException is rethrown as
   * NoClassDefFoundError.
   */
  private static ResourceBundle getRB( Locale lo ) {
    ResourceBundle retval = ( ResourceBundle )srbs.get( lo );
    if ( retval == null ) {
      Class c = bundleClass;
      if ( c == null ) try {
        c = Class.forName( "biz.wellenex.quarterback.util.EDate" );
      } catch ( ClassNotFoundException e ) {
        throw new NoClassDefFoundError( e.getMessage() );
      }
      bundleClass = c;
      retval = RB.getBundle( c, lo );
      srbs.put( lo, retval );
    }
    return retval;
  }

  /**
   * The default locale is read on every call, so the result follows any later change to it.
   */
  private static ResourceBundle getRB() {
    return getRB( Locale.getDefault() ) ;
  }

  /**
   * Creates a range; afterInit normalizes it, so new EDate(0, 0, 90, 0) becomes 0 days, 1 hour, 30
   * minutes. Days are never carried into months.
   */
  public EDate( int da, int ho, int mi, int se ) {
    year = 0;
    month = Integer.MIN_VALUE;
    day = da;
    hour = ho;
    minute = mi;
    second = se;
    afterInit();
  }

  public EDate( int thesecs ) {
    initFromSeconds( thesecs );
  }

  /**
   * Puts the whole amount into second and lets normalize carry it upward, so 3725 seconds becomes
   * 0 days 01:02:05 (3725 s = 62 min 5 s, and 62 min = 1 h 2 min). An existing date instance
   * becomes a range.
   */
  public void initFromSeconds( int thesecs ) {
    year = 0;
    month = Integer.MIN_VALUE;
    day = 0;
    hour = 0;
    minute = 0;
    second = thesecs;
    afterInit();
  }

  /**
   * create EDate from timestamp in milliseconds
   */
  public EDate( long themillisecs, boolean local ) {
    Date d = new Date( themillisecs );
    // With the flag true the instant is moved back by the zone and daylight offsets in effect at
    // it, so the default-zone calendar in initFromDate reads UTC wall-clock fields: in a zone two
    // hours ahead, 12:00 UTC reads 14:00 unshifted but 12:00 shifted.
    if ( local ) {
      Calendar cal = Calendar.getInstance();
      cal.setTime( d );
      int offs =
	cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
      cal.add( Calendar.MILLISECOND, -offs );
      d = cal.getTime();
    }
    initFromDate( d );
  }

  /**
   * Fields are read in the default time zone.
   */
  public EDate( long themillisecs ) {
      this( themillisecs, false );
  }
  
  public EDate() {
      this( System.currentTimeMillis());
  }

  /**
   * The flag goes to the shift parameter of EDate(long, boolean), so true gives the current UTC
   * wall-clock fields.
   */
  public EDate( boolean utc ) {
      this( System.currentTimeMillis(), utc );
  }

  public EDate( Date d ) {
    initFromDate( d );
  }

  /**
   * Finishes with normalize rather than afterInit, because calendar fields are already in range
   * and need no checks; normalize still sets the calc fields. HOUR_OF_DAY never yields 24.
   */
  public void initFromDate( Date d ) {
    Calendar cal = Calendar.getInstance();
    cal.setTime( d );
    year = cal.get( Calendar.YEAR );
    // Calendar.MONTH counts from 0, this class from 1.
    month = 1 + cal.get( Calendar.MONTH );
    day = cal.get( Calendar.DAY_OF_MONTH );
    hour = cal.get( Calendar.HOUR_OF_DAY );
    minute = cal.get( Calendar.MINUTE );
    second = cal.get( Calendar.SECOND );
    normalize();
  }

  public EDate( String ds ) {
    boolean istimerange = false;
    // The range form needs a ':' exactly seven characters from the end and only digits and colons
    // overall; "3:013005" qualifies and gives 3 days 01:30:05. A length above 7 guarantees at
    // least one day digit.
    if ( ds.length() > 7 && ds.charAt( ds.length() - 7 ) == ':' ) {
      istimerange = true;
      // allowing a unlimited number of digits for the day part
      for ( int i = 0; i < ds.length(); i++ ) {
	char c = ds.charAt( i );
	if ( ( c < '0' || c > '9' ) && c != ':' ) {
	  istimerange = false;
	  break;
	}
      }
    }
    if ( istimerange ) {
      year = 0;
      month = Integer.MIN_VALUE;
      day = Integer.parseInt( ds.substring( 0, ds.length() - 7 ) );
      // The six characters after the colon: hour, minute and second, two digits each.
      String xx = ds.substring( ds.length() - 6 );
      hour = Integer.parseInt( xx.substring( 0, 2 ) );
      minute = Integer.parseInt( xx.substring( 2, 4 ) );
      second = Integer.parseInt( xx.substring( 4, 6 ) );
    } else {
      // Only strings that are not already 14 characters long are filtered, so "2004-05-31
      // 12:00:00" becomes "20040531120000"; a 14-character string with separators is parsed as it
      // is, and Integer.parseInt then throws NumberFormatException.
      if ( ds.length() != 14 ) {
        StringBuffer newds = new StringBuffer();
        for ( int i = 0; i < ds.length(); i++ ) {
          char c = ds.charAt( i );
          if ( c < '0' || c > '9' )
            continue;
          newds.append( c );
        }
        ds = newds.toString();
      }
      // Any other digit count, such as a date without seconds, ends in IllegalArgumentException.
      if ( ds.length() != 14 )
        throw new IllegalArgumentException(
	  "Date string must have exactly 14 numeric chars" );
      year = Integer.parseInt( ds.substring( 0, 4 ) );
      month = Integer.parseInt( ds.substring( 4, 6 ) );
      day = Integer.parseInt( ds.substring( 6, 8 ) );
      hour = Integer.parseInt( ds.substring( 8, 10 ) );
      minute = Integer.parseInt( ds.substring( 10, 12 ) );
      second = Integer.parseInt( ds.substring( 12, 14 ) );
    }
    // Checks the date form or normalizes the range form, so "0:006000" becomes 1 hour.
    afterInit();
  }

  /**
   * copyFrom fills this instance's own maxday array, so the two objects do not share month
   * lengths.
   */
  public EDate( EDate o ) {
    copyFrom( o );
  }

  /**
   * Runs after the fields have been set: ranges are normalized, dates are
   * checked for valid field values.
   */
  private void afterInit() {
    // For ranges, negative or overflowing parts are carried, never rejected.
    if ( isrange() )
      normalize(); else {
      // have to check this manually, otherwise normalize() would make
      // -1pm to 23pm
      if ( hour == 24 ) {
        if ( minute != 0 || second != 0 )
          throw new NumberFormatException(
	    "With hour=24 minute and second must be 0" );
      } else {
        if ( hour < 0 || hour > 23 )
          throw new NumberFormatException( "Hour must be between 0 and 23" );
        if ( minute < 0 || minute > 59 )
          throw new NumberFormatException( "Minute must be between 0 and 59" );
        if ( second < 0 || second > 59 )
          throw new NumberFormatException( "Second must be between 0 and 59" );
      }
      // The remaining checks run on the calc fields, so 2004-02-29 24:00:00 passes as 2004-03-01
      // 00:00, and maxday already matches the calc year. Year 0 passes the year test.
      setCalcDate();
      if ( calcyear < 0 )
        throw new NumberFormatException( "Year must be greater 0" );
      if ( calcmonth < 1 || calcmonth > 12 )
        throw new NumberFormatException(
	  "Month must be between 1 and 12" );
      // An invalid day keeps setCalcDate from shifting, so calcmonth equals month here and the
      // message's maxday[month - 1] names the same limit as the check.
      if ( calcday < 1 || calcday > maxday[calcmonth-1]  )
        throw new NumberFormatException(
	  "Day must be between 1 and " + maxday[month - 1] );
    }
  }

  /**
   * Each date field is followed by its calc counterpart in parentheses, then February's length:
   * 2004-12-31 24:00 prints 2004(2005)-12(1)-31(1)-24(0)-0-0 - maxday[1]: 28.
   */
  public String debugOut() {
    return year + "(" + calcyear + ")-" + month + "(" + calcmonth + ")-" + day
      + "(" + calcday + ")-" + hour + "(" + calchour + ")-" + minute + "-"
      + second + " - maxday[1]: " + maxday[1];
  }

  /**
   * Sets the calc fields from the date fields. They are used to calculate and
   * compare time differences; hour 24 of a day is converted into 0am of the
   * next day there, while the date fields keep the original values.
   */
  private void setCalcDate() {
    calcyear = year;
    calcmonth = month;
    calcday = day;
    calchour = hour;
    // Sizes February for the calc year before the hour-24 check indexes maxday.
    calcmonthlengths();
    // only a valid day with hour 24 is moved to 0am of the next day
    if ( hour == 24 && calcmonth > 0 && calcmonth < 13 && calcday > 0 &&
        calcday <= maxday[calcmonth-1] && calcyear >= 0 ) {
        // Ranges never get here because their month is Integer.MIN_VALUE. Example: 2004-12-31 hour
        // 24 gives calcday 32, then day 1 of month 13, then January 2005, with February re-sized
        // for 2005.
        calchour = 0;
        ++calcday;
        if ( calcday > maxday[calcmonth-1] ) {
            calcday = 1;
            ++calcmonth;
            if ( calcmonth > 12 ) {
                calcmonth = 1;
                ++calcyear;
                calcmonthlengths();
            }
        }
    }
  }

  /**
   * Copies the date fields, the calc fields and the month lengths element by element; the backup
   * fields are not copied.
   */
  public void copyFrom( EDate o ) {
    year = o.year;
    month = o.month;
    day = o.day;
    hour = o.hour;
    minute = o.minute;
    second = o.second;
    System.arraycopy( o.maxday, 0, maxday, 0, o.maxday.length );
    calcyear = o.calcyear;
    calcmonth = o.calcmonth;
    calcday = o.calcday;
    calchour = o.calchour;
  }

  // 
  // worker methods
  // 
  public static boolean isLeapYear( int year ) {
    // Gregorian rule: 2000 and 2004 are leap years, 1900 and 2005 are not.
    if ( ( year % 4 == 0 && year % 100 != 0 ) || ( year % 400 == 0 ) )
      return true;
    return false;
  }

  /**
   * Tests calcyear, not year, so 2004-12-31 at hour 24 answers for 2005.
   */
  public boolean isLeapYear() {
    if ( ( calcyear % 4 == 0 && calcyear % 100 != 0 ) || ( calcyear % 400 == 0 ) )
      return true;
    return false;
  }

  /**
   * daysFrom1600, the day checks and normalize all read this table, so it must be rerun whenever
   * calcyear changes.
   */
  protected final void calcmonthlengths() {
      maxday[1] = 29;
      if ( !( ( calcyear % 4 == 0 && calcyear % 100 != 0 ) || ( calcyear % 400 == 0 ) ) )
          --maxday[1];
  }

  /**
   * A range is recognized only by this marker; normalize returns before touching month for ranges,
   * so the marker survives add, sub and mul.
   */
  public boolean isrange() {
    if ( month == Integer.MIN_VALUE )
      return true;
    return false;
  }

  public boolean isdate() {
    if ( month != Integer.MIN_VALUE )
      return true;
    return false;
  }

  /**
   * Snapshot used by the setters and by the temporary normalization in toString and getCSVDate;
   * maxday is cloned so later calcmonthlengths calls cannot alter the saved copy.
   */
  private void backupState() {
    oy = year;
    om = month;
    od = day;
    oh = hour;
    omi = minute;
    os = second;
    ocy = calcyear;
    ocm = calcmonth;
    ocd = calcday;
    och = calchour;
    omx = ( int[] )maxday.clone();
  }

  /**
   * Must follow a backupState on the same instance; otherwise it writes the zero defaults and a
   * null maxday.
   */
  private void restoreState() {
    year = oy;
    month = om;
    day = od;
    hour = oh;
    minute = omi;
    second = os;
    calcyear = ocy;
    calcmonth = ocm;
    calcday = ocd;
    calchour = och;
    maxday = omx;
  }

  /**
   * Field setter and getter
   */
  public synchronized void setYear( int ny ) {
    backupState();
    try {
      year = ny;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  /**
   * A valid month on a range turns it into a date, since only the month marker tells the two
   * apart.
   */
  public synchronized void setMonth( int n ) {
    backupState();
    try {
      month = n;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  /**
   * setDay(31) on a June date throws "Day must be between 1 and 30" and keeps the old day.
   */
  public synchronized void setDay( int n ) {
    backupState();
    try {
      day = n;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  /**
   * All three fields change before a single check, so moving 2004-01-31 to 2004-02-29 succeeds
   * here, while calling setMonth(2) first would already fail on day 31.
   */
  public synchronized void setYMD( int ny, int nm, int nd ) {
    backupState();
    try {
      year = ny;
      month = nm;
      day = nd;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  /**
   * Hour 24 is accepted only while minute and second are 0.
   */
  public synchronized void setHour( int n ) {
    backupState();
    try {
      hour = n;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  public synchronized void setMinute( int n ) {
    backupState();
    try {
      minute = n;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  public synchronized void setSecond( int n ) {
    backupState();
    try {
      second = n;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  /**
   * Setting all three together lets a time move to hour 24 in one step, e.g. 10:30:00 to 24:00:00,
   * which setHour(24) alone rejects while minute is 30.
   */
  public synchronized void setHMS( int h, int m, int s ) {
    backupState();
    try {
      hour = h;
      minute = m;
      second = s;
      afterInit();
    } catch ( NumberFormatException e ) {
      restoreState();
      throw e;
    }
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  /**
   * February's length follows the calc year, which differs from year only for 31 December at hour
   * 24.
   */
  public int getMaxDayOfCurrentMonth() {
      return maxday[month-1];
  }
  
  public int getDay() {
    return day;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getSecond() {
    return second;
  }

  /**
   * if the date is 31.5.2004 and the month is incremented without range check,
   * the day must be rolled back to 30.6.2004 for compliance to max days of month
   */
  private void checkDayForMaxMonthLength() {
      // Only days below 32 are clamped: 31 in June becomes 30, and the calc fields are resynced.
      if ( day < 32 && day > maxday[month-1] ) {
          this.day = maxday[month-1]; 
	  setCalcDate();
      }
  }
  

  /**
   * NOTE that a day beyond the length of the resulting month (e.g. Feb/29 + 1 year)
   * is rolled back to the last day of that month.
   */
  public void incYear() {
    // setCalcDate already resizes February for the new year before the clamp reads it.
    if ( year < 9999 ) {
      ++year;
      setCalcDate();
      calcmonthlengths();
      checkDayForMaxMonthLength();
    } else
      throw new NumberFormatException( "year to large" );
  }

  public void decYear() {
    // The limit of 1600 matches the earliest year daysFrom1600 accepts, so the result is at least
    // 1600.
    if ( year > 1600 ) {
      --year;
      setCalcDate();
      calcmonthlengths();
      checkDayForMaxMonthLength();
    } else
      throw new NumberFormatException( "year to small" );
  }

  /**
   * incMonth/decMonth roll over the year if overflow is allowed.
   */
  public void incMonth() {
	  incMonth( false, 1 );
  }

  public void incMonth( boolean allowoverflow ) {
	  incMonth( allowoverflow, 1 );
  }

  /**
   * Without overflow the target must stay within 12: month 10 with step 2 gives 12, while step 3
   * throws. When the month wraps, normalize runs first and also carries excess days forward, so
   * 2005-12-31 plus 2 months gives 2006-03-03, whereas 2005-01-31 plus 1 month without a wrap is
   * clamped to 2005-02-28.
   */
  public void incMonth( boolean allowoverflow, int incstep ) {
    if ( month < 13 - incstep || allowoverflow ) {
      month += incstep;
      if ( month > 12 ) normalize(); else
       	  setCalcDate();
      checkDayForMaxMonthLength();
    } else
      throw new NumberFormatException( "month to large" );
  }

  public void decMonth() {
	  decMonth( false, 1 );
  }

  public void decMonth( boolean allowoverflow ) {
	  decMonth( allowoverflow, 1 );
  }

  /**
   * Month 3 with step 2 gives 1, while step 3 throws; wrapping below 1 borrows from the year
   * through normalize.
   */
  public void decMonth( boolean allowoverflow, int decstep ) {
    if ( month > decstep || allowoverflow ) {
      month -= decstep;
      if ( month < 1 ) normalize(); else 
          setCalcDate();
      checkDayForMaxMonthLength();
    } else
      throw new NumberFormatException( "month to small" );
  }

  public void incDay() {
	  incDay( false, 1);
  }

  public void incDay( boolean allowoverflow ) {
	  incDay( allowoverflow, 1);
  }

  /**
   * Without overflow, day plus step must not exceed the month length: June 29 + 1 is allowed, June
   * 30 + 1 throws. With overflow normalize carries into the next month, so June 30 + 1 gives July
   * 1.
   */
  public void incDay( boolean allowoverflow, int incstep ) {
      if ( day < maxday[month-1] + 1 - incstep || allowoverflow ) {
          day += incstep;
	  if ( day > maxday[month-1] ) normalize(); else
	      setCalcDate();
      } else
          throw new NumberFormatException( "day to large" );
  }

  public void decDay() {
	  decDay( false, 1);
  }

  public void decDay( boolean allowoverflow ) {
	  decDay( allowoverflow, 1);
  }

  /**
   * The result must stay at least 1 unless overflow is allowed, in which case normalize borrows
   * from the previous month: 2004-03-01 minus 1 gives 2004-02-29.
   */
  public void decDay( boolean allowoverflow, int decstep ) {
      if ( day > decstep || allowoverflow ) {
          day -= decstep;
	  if ( day < 1 ) normalize(); else
	      setCalcDate();
      } else
          throw new NumberFormatException( "day to small" );  
  }

  /**
   * Stops at 23, so increments never produce hour 24 and never carry into the day; decHour from 24
   * gives 23.
   */
  public void incHour() {
    if ( hour < 23 ) {
      ++hour;
      setCalcDate();
    } else
      throw new NumberFormatException( "hour to large" );
  }

  public void decHour() {
    if ( hour > 0 ) {
      --hour;
      setCalcDate();
    } else
      throw new NumberFormatException( "hour to small" );
  }

  /**
   * Minutes and seconds stay within 0 to 59 with no carry; setCalcDate keeps the calc fields in
   * step.
   */
  public void incMinute() {
    if ( minute < 59 ) {
      ++minute;
      setCalcDate();
    } else
      throw new NumberFormatException( "minute to large" );
  }

  public void decMinute() {
    if ( minute > 0 ) {
      --minute;
      setCalcDate();
    } else
      throw new NumberFormatException( "minute to small" );
  }

  public void incSecond() {
    if ( second < 59 ) {
      ++second;
      setCalcDate();
    } else
      throw new NumberFormatException( "second to large" );
  }

  public void decSecond() {
    if ( second > 0 ) {
      --second;
      setCalcDate();
    } else
      throw new NumberFormatException( "second to small" );
  }

  /**
   * add/sub ranges, multiply ranges
   */
  public void add( EDate other ) {
    // Adds field by field and lets normalize carry: 2004-12-31 23:30:00 plus onehour gives hour
    // 24, which normalize turns into 2005-01-01 00:30:00. When this is a range, days grow without
    // limit.
    if ( other.isrange() ) {
      second += other.second;
      minute += other.minute;
      hour += other.hour;
      day += other.day;
      normalize();
    } else
      throw new IllegalArgumentException(
        "Only ranges can be added to dates or ranges" );
  }

  /**
   * Works on dates and ranges alike; negative amounts borrow through normalize, so 10:00:05 minus
   * 10 seconds gives 09:59:55.
   */
  public void addSeconds( int secs ) {
    second += secs;
    normalize();
  }

  /**
   * A range can drop below zero: 0:000000 minus one second becomes day -1, 23:59:59, because
   * normalize keeps hours, minutes and seconds non-negative and borrows from day.
   */
  public void sub( EDate other ) {
    if ( other.isrange() ) {
      second -= other.second;
      minute -= other.minute;
      hour -= other.hour;
      day -= other.day;
      normalize();
    } else
      throw new IllegalArgumentException(
        "Only ranges can be subtracted from dates or ranges" );
  }

  /**
   * fiveminutes times 20 is 100 minutes, normalized to 1 hour 40 minutes; twohours times 3 is 6
   * hours.
   */
  public void mul( int factor ) {
    if ( isrange() ) {
      second *= factor;
      minute *= factor;
      hour *= factor;
      day *= factor;
      normalize();
    } else
      throw new IllegalArgumentException(
        "Only date ranges may be multiplied with a literal" );
  }

  /**
   * daysFrom1600
   * must have calcday/calcmonth/calcyear
   */
  public int daysFrom1600() {
      // Dates are counted so that 1600-01-01 gives 1 and 1601-01-01 gives 367.
      if ( isrange() ) return day; 
      if ( calcyear < 1600 )
          throw new IllegalStateException( "Cannot be called for years<1600, this one is: " + calcyear + 
          				   "(year: " + year + ")" );
    int theyear = 1600;
    int thedays = 0;
    while ( calcyear - theyear >= 100 ) {
      if ( isLeapYear( theyear ) ) {
	++thedays;
      }
      // a century has 36524 days, one more if it starts with a leap year
      thedays += ( 24 + 36500 );
      theyear += 100;
    }
    // A four-year block has 1460 days plus one if its first year is a leap year: 1700 to 1703 adds
    // 1460, and 1704 to 1707 adds 1461.
    while ( calcyear - theyear >= 4 ) {
      if ( isLeapYear( theyear ) ) {
	++thedays;
      }
      thedays += 1460;
      theyear += 4;
    }
    // Each remaining whole year adds 365 days, or 366 for a leap year.
    while ( calcyear - theyear > 0 ) {
      if ( isLeapYear( theyear ) ) {
	++thedays;
      }
      thedays += 365;
      ++theyear;
    }
    // must first go to the month in terms of the calc date
    for ( int i = 1; i < calcmonth; ++i )
      thedays += maxday[i - 1];
      // The month lengths summed before this come from maxday, which setCalcDate sized for
      // calcyear; calcday counts from 1, so the first of a month adds one day beyond the earlier
      // months.
      thedays += calcday;
      return thedays;
  }

  /**
   * difference between two EDate instances as a time range
   */
  public EDate distance( EDate other ) {
    // Subtracts the earlier value from the later one field by field, and the range constructor
    // normalizes the result into a non-negative span: 2004-03-01 10:00 against 2004-02-29 23:30
    // gives 1 day, -13 h, -30 min, which becomes 0 days 10:30. calchour counts hour 24 as 0 of the
    // next day. Equal values give a zero range.
    if ( laterThan( other ) )
	return new EDate( daysFrom1600() - other.daysFrom1600(),
		calchour - other.calchour,
		minute - other.minute,
		second - other.second
		);
    else
        return new EDate( other.daysFrom1600() - daysFrom1600( ),
        	other.calchour - calchour,
        	other.minute - minute,
        	other.second - second
        	);
  }
  
  /**
   * Carries overflowing and negative seconds, minutes and hours into the next
   * field; for dates also days and months into months and years.
   */
  private final synchronized void normalize() {
    // seconds
    int carry = second / 60;
    // Java division truncates toward zero, so a negative value leaves a negative remainder, fixed
    // below: second -5 gives carry 0, then 55 with one minute borrowed.
    second %= 60;
    minute += carry;
    if ( second < 0 ) {
      second += 60;
      --minute;
    }
    // minutes
    carry = minute / 60;
    minute %= 60;
    hour += carry;
    if ( minute < 0 ) {
      minute += 60;
      --hour;
    }
    // hours
    // -24/24 is -1 -> leads to day -1 and hour 0
    carry = hour / 24;
    hour %= 24;
    day += carry;
    if ( hour < 0 ) {
      hour += 24;
      --day;
    }
    // days
    setCalcDate();
    // Ranges stop here, so their days carry no further.
    if ( isrange() )
      return;
    // ranges are not converted into months/years
    if ( month < 1 || month > 12 ) {
      while ( month > 12 ) {
	  month -= 12;
	  ++year;
      }
      while ( month < 1 ) {
        month += 12;
        --year;
      }
      // Refreshes February for the new year before the day loops read maxday.
      setCalcDate();
    }
    // Excess days roll forward month by month: 2004-01-60 becomes 2004-02-29 (60 - 31 = 29, and
    // February 2004 has 29 days). February depends only on the year, so setCalcDate is needed only
    // inside the year wrap.
    while ( day > maxday[month - 1] ) {
      day -= maxday[month - 1];
      ++month;
      if ( month > 12 ) {
        month = 1;
	++year;
	setCalcDate();
      }
    }
    // Borrowing works the other way: day 0 of March 2004 becomes February 29.
    while ( day < 1 ) {
      --month;
      if ( month < 1 ) {
	month = 12;
	--year;
	setCalcDate();
      }
      day += maxday[month - 1];
    }
    // Final sync so the calc fields match the normalized fields.
    setCalcDate();
  }

  /**
   * comparisons
   */
  public int compareTo( Object o ) {
    // Year through hour are compared on the calc fields, so 2004-05-31 24:00 compares equal to
    // 2004-06-01 00:00. Only -1, 0 and 1 are returned, which basicEqualsLater depends on.
    if ( !( o instanceof EDate ) )
      throw new ClassCastException( "EDate vs. " + o.getClass().getName() );
    EDate other = (EDate)o;
    if ( ( calcmonth == Integer.MIN_VALUE ) ^ ( other.calcmonth == Integer.MIN_VALUE ) )
      throw new IllegalStateException(
        "Dates and time ranges cannot be compared to each other." );
    // For two ranges, year and month are 0 and Integer.MIN_VALUE on both sides, so the order is
    // decided by days and time.
    if ( calcmonth != -1 ) {
      if ( calcyear > other.calcyear )
	return 1;
      if ( calcyear < other.calcyear )
	return -1;
      if ( calcmonth > other.calcmonth )
	return 1;
      if ( calcmonth < other.calcmonth )
	return -1;
    }
    if ( calcday > other.calcday )
      return 1;
    if ( calcday < other.calcday )
      return -1;
    if ( calchour > other.calchour )
      return 1;
    if ( calchour < other.calchour )
      return -1;
    if ( minute > other.minute )
      return 1;
    if ( minute < other.minute )
      return -1;
    if ( second > other.second )
      return 1;
    if ( second < other.second )
      return -1;
    return 0;
  }

  /**
   * Maps the comparison to true when later, false when earlier and defval when equal; compareTo's
   * exceptions for mixed or foreign types pass through.
   */
  private boolean basicEqualsLater( EDate other, boolean defval ) {
    switch ( compareTo( other ) ) {
      case -1:
      return false;
      case 1:
      return true;
      default:
      return defval;
    }
  }

  public boolean laterThan( EDate other ) {
    return basicEqualsLater( other, false );
  }

  public boolean equalsOrLaterThan( EDate other ) {
    return basicEqualsLater( other, true );
  }

  /**
   * Date and hour are compared on the calc fields, so hour 24 equals 0am of the next day; a date
   * never equals a range because their calcmonth differs.
   */
  public boolean equals( Object other ) {
    if ( other instanceof EDate ) {
      EDate o = (EDate)other;
      if ( o.second == second && o.minute == minute &&
	   o.calchour == calchour && o.calcday == calcday &&
	   o.calcmonth == calcmonth && o.calcyear == calcyear )
	return true;
      return false;
    } else
      return false;
  }

  /**
   * Null gives false; on the calc fields, 2004-05-31 24:00 matches any time on 2004-06-01.
   */
  public boolean equalsYMD( EDate o ) {
    if ( o != null && o.calcday == calcday && o.calcmonth == calcmonth &&
	 o.calcyear == calcyear )
      return true;
    return false;
  }

  /**
   * calchour turns 24 into 0, so 24:00:00 matches 00:00:00.
   */
  public boolean equalsHMS( EDate o ) {
    if ( o != null && o.second == second && o.minute == minute &&
	 o.calchour == calchour )
      return true;
    return false;
  }

  /**
   * misc stuff
   */
  public long asSeconds() {
    // Long arithmetic keeps the total from overflowing int: a 2004 date is about 147600 days, or
    // over 12 billion seconds. For a range, daysFrom1600 returns the day count, so this gives the
    // span's length in seconds.
    return second + 60L * (minute + 60L * (calchour + 24L * daysFrom1600()));
  }

  /**
   * Sets the date fields, not the calc fields, on a cleared default-zone Calendar, so milliseconds
   * are zero and hour 24 rolls over through the calendar's default leniency. With the flag true
   * the zone and daylight offsets are added, which reads the fields as UTC wall-clock time,
   * mirroring EDate(long, true).
   */
  public long toEpoch( boolean local ) {
      Calendar cal = Calendar.getInstance();
      cal.clear();
      cal.set( year, month - 1, day, hour, minute, second );
      if ( local ) cal.add( Calendar.MILLISECOND, cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ) );
      return cal.getTimeInMillis();      
  }

  public long toEpoch() {
	  return toEpoch( false );
  }
  
  /**
   * Results run from 0 to 6, and 1600-01-01 (day count 1) gives 5; the offset of 3 makes
   * 2004-05-31 24:00 give the same value as 2004-05-31 12:00.
   */
  public int getDayOfWeek() {
    if ( isrange() )
      throw new IllegalStateException(
        "Day of the week cannot be calculated for time ranges." );
    // with hour 24 the calc day is already the next day
    return ( daysFrom1600() + ( hour == 24 ? 3 : 4 ) ) % 7;
  }

  /**
   * Reads key day.N, or day.N.s for the short form, from the default-locale bundle, N being
   * getDayOfWeek.
   */
  public String dayOfWeek( boolean shortver ) {
    return getRB().getString(
      "day." + getDayOfWeek() + ( shortver ? ".s" : "" ) );
  }

  /**
   * Index i holds the name for getDayOfWeek value i.
   */
  public static String[] allDaysOfWeek( boolean shortver, Locale lo ) {
    String[] retval = new String[7];
    ResourceBundle rb = getRB( lo );
    for ( int i = 0; i < 7; i++ )
      retval[i] = rb.getString( "day." + i + ( shortver ? ".s" : "" ) );
    return retval;
  }

  public static String[] allDaysOfWeek( boolean shortver ) {
    return allDaysOfWeek( shortver, Locale.getDefault() );
  }

  /**
   * Works on a copy; a date at hour 24 becomes 0:00 of the same day field, not of the next day.
   */
  public EDate getDayPart() {
    EDate retval = new EDate( this );
    retval.setHMS( 0, 0, 0 );
    return retval;
  }

  /**
   * Truncates to a multiple of the finest non-zero unit of other: with fifteenminutes, 12:44:30
   * becomes 12:30:00; with sixhours, 13:20:10 becomes 12:00:00. With an all-zero span such as
   * immideately, minutes and seconds are cleared and hour becomes 0 unless it is 24. Coarser
   * fields are left alone.
   */
  public void normTo( EDate other ) {
    if ( other.second == 0 ) {
      second = 0;
      if ( other.minute == 0 ) {
	minute = 0;
	if ( other.hour == 0 )
	  hour = hour == 24 ? 24 : 0;
	else
	  hour = other.hour * ( hour / other.hour );
      } else
        minute = other.minute * ( minute / other.minute );
    } else
        second = other.second * ( second / other.second );
    setCalcDate();
  }

  /**
   * Applies the same cascade as normTo as a test: 12:30:00 is normed to fifteenminutes and
   * 12:40:00 is not; with oneday as the norm only 00:00:00 and 24:00:00 pass.
   */
  public boolean isNormedTo( EDate norm ) {
    if ( norm.second == 0 ) {
      if ( second != 0 ) return false;
      if ( norm.minute == 0 ) {
	if ( minute != 0 ) return false;
	if ( norm.hour == 0 ) {
	  if ( hour != 0 && hour != 24 )
	    return false;
	  return true;
	}
	if ( ( hour % norm.hour ) == 0 )
	  return true;
	return false;
      } if ( ( minute % norm.minute ) == 0 )
        return true; else
        return false;
    } if ( ( second % norm.second ) == 0 )
      return true;
    else
      return false;
  }

  //
  // string/format conversions
  // 
  private String zFill( String s, int len ) {
    // Pads on the left with zeros up to len; longer strings come back unchanged.
    while ( s.length() < len )
      s = "0" + s;
    return s;
  }

  public String getDMY() {
    // Day, month and year go in unpadded, with the pattern stored under mask.DMY in the
    // default-locale bundle.
    return MF.format( getRB().getString( "mask.DMY" ), 
        Integer.toString( day ), Integer.toString( month ), Integer.toString( year ) );
  }

  public String getDM() {
    return MF.format( getRB().getString( "mask.DM" ), 
        Integer.toString( day ), Integer.toString( month ) );
  }

  public String getHM() {
    // Hour and minute are padded to two digits before being placed into mask.HM.
    return MF.format( getRB().getString( "mask.HM" ), 
        zFill( Integer.toString( hour ), 2 ), zFill( Integer.toString( minute ), 2 ) );
  }

  public String getI18NDate( boolean withweekday, Locale lo ) {
    // Ranges give null. The pattern is mask.ALLWW with the weekday or mask.ALL without it; the
    // arguments are day, month and year unpadded, hour and minute padded to two, then the short
    // weekday name or null. The weekday name comes from the default-locale bundle.
    if ( !isdate() ) return null;
    return MF.format( getRB( lo ).getString( 
          withweekday ? "mask.ALLWW" : "mask.ALL" ), 
        new Object[] {
          Integer.toString( day ),
          Integer.toString( month ),
          Integer.toString( year ),
          zFill( Integer.toString( hour ), 2 ),
          zFill( Integer.toString( minute ), 2 ),
          !withweekday ? null : dayOfWeek( true ),
        }
    );
  }
  
  public String getI18NDuration( Locale lo ) {
      // Dates give null. Lists the non-zero parts as a number plus the singular or plural bundle
      // word, comma separated: 1 day 2 hours gives "1 " with the day word, then ", 2 " with the
      // hours word. Seconds are also shown when nothing else was, so a zero range reads 0 with the
      // seconds word.
      if ( isdate() ) return null;
      StringBuffer sb = new StringBuffer();
      ResourceBundle rb = getRB( lo );
      if ( day > 0 ) 
          sb.append( day + " " + rb.getString( "day" + ( day != 1 ? "s" : "" ) ) );
      if ( hour > 0 ) 
          sb.append( ( sb.length() > 0 ? ", " : "" ) + hour + " " + rb.getString( "hour" + ( hour != 1 ? "s" : "" ) ) );
      if ( minute > 0 ) 
          sb.append( ( sb.length() > 0 ? ", " : "" ) + minute + " " + rb.getString( "minute" + ( minute != 1 ? "s" : "" ) ) );
      if ( second > 0 || sb.length() == 0 ) 
          sb.append( ( sb.length() > 0 ? ", " : "" ) + second + " " + rb.getString( "second" + ( second != 1 ? "s" : "" ) ) );      
       return sb.toString();
  }
  
  public String getI18NDate( boolean withweekday ) {
    return getI18NDate( withweekday, Locale.getDefault() );
  }
  
  public String getI18NDuration() {
      return getI18NDuration( Locale.getDefault() );
  }
  
  public String getGermanDate( boolean withweekday ) {
      // Same output as getI18NDate for the default locale.
      return getI18NDate( withweekday );
  }

  public String getGermanDuration( ) {
      return getI18NDuration( );
  }

  public String getFilledGermanDate( boolean withweekday ) {
    // Like getI18NDate, but day and month are padded to two digits and year to four, always from
    // the default-locale bundle.
    if ( !isdate() ) return null;
    return MF.format( getRB().getString( withweekday ? "mask.ALLWW" : "mask.ALL" ),
        new Object[] {
          zFill( Integer.toString( day ), 2 ),
          zFill( Integer.toString( month ), 2 ),
          zFill( Integer.toString( year ), 4 ),
          zFill( Integer.toString( hour ), 2 ),
          zFill( Integer.toString( minute ), 2 ),
          !withweekday ? null : dayOfWeek( true )
        }
    );
  }

  public String getAccessDate() {
      // Day-first padded form, e.g. 01.06.2004 09:05:00.
      return getCSVDate( true );
  }
  
  public String getEscapedAccessDate() {
      // Month-first padded form wrapped in '#', e.g. #06/01/2004 09:05:00#.
      return "#" + getCSVDate( true, true ) + "#";
  }
  
  public synchronized String getCSVDate( boolean leadingdatezero, boolean dinformat ) {
    // For hour 24 the object is normalized only while formatting and then restored, so 2004-05-31
    // 24:00:00 prints as 01.06.2004 00:00:00 yet stays unchanged. Ranges print as days:HHmmss,
    // e.g. 1:020000.
    if ( isdate() ) {
      	String retval = null;
        if ( hour == 24 ) {
            synchronized( this ) {
              backupState();
              normalize();
              retval = doReturnCSVDate( leadingdatezero, dinformat );
              restoreState();
            }
        } else 
             retval = doReturnCSVDate( leadingdatezero, dinformat );
        return retval;
    } // isdate
      return (
	day + ":" + zFill( Integer.toString( hour ), 2 ) + zFill( Integer.toString( minute ), 2 ) +
	    zFill( Integer.toString( second ), 2 ) );
    }

  private final String doReturnCSVDate( boolean leadingdatezero, boolean dinformat ) {
      // dinformat selects month/day/year with slashes, otherwise day.month.year with dots; year %
      // 10000 keeps the padded year at four digits. Without leading zeros only the time part is
      // padded.
      if ( dinformat ) {
      return ( 
	( leadingdatezero ? zFill( Integer.toString( month ), 2 ) + "/" +
	  zFill( Integer.toString( day ), 2 ) + "/" + zFill( Integer.toString( year % 10000 ), 4 ) :
	  month + "/" + day + "/" + year
	) + " " +
	zFill( Integer.toString( hour ), 2 ) + ":" + zFill( Integer.toString( minute ), 2 ) + ":" +
	zFill( Integer.toString( second ), 2 )
    );
      } else
        return ( 
	( leadingdatezero ? zFill( Integer.toString( day ), 2 ) + "." +
	  zFill( Integer.toString( month ), 2 ) + "." + zFill( Integer.toString( year % 10000 ), 4 ) :
	  day + "." + month + "." + year
	) + " " +
	zFill( Integer.toString( hour ), 2 ) + ":" + zFill( Integer.toString( minute ), 2 ) + ":" +
	zFill( Integer.toString( second ), 2 )
    );
  }

  private final String doReturnCSVDate( boolean leadingdatezero ) {
      return doReturnCSVDate( leadingdatezero, false );
  }
  
  public String getLogFormatDate() {
    // Hour 24 is printed as it is here, unlike toString and getCSVDate. Ranges give the day, a
    // dash and HH:mm:ss, e.g. 1-02:00:00.
    if ( isdate() ) {
      return ( 
	zFill( Integer.toString( year % 10000 ), 4 ) + "-" +
	zFill( Integer.toString( month ), 2 ) + "-" + zFill( Integer.toString( day ), 2 )
	+ " " +
	zFill( Integer.toString( hour ), 2 ) + ":" + zFill( Integer.toString( minute ), 2 ) + ":" +
	zFill( Integer.toString( second ), 2 )
    );
    }
    return day + "-" + zFill( Integer.toString( hour ), 2 ) + ":" + zFill( Integer.toString( minute ), 2 ) + ":" +
	zFill( Integer.toString( second ), 2 );
  }

  /**
   * Dates are returned as yyyyMMddHHmmss with hour 24 converted into 0am of the
   * next day, ranges as days:HHmmss; both can be parsed by EDate(String).
   */
  public String toString() {
    if ( isdate() ) {
      String retval = null;
      if ( hour == 24 ) { // normalize temporarily and restore own state afterwards
	  synchronized( this ) {
	  backupState();
	  normalize();
	  retval = doReturnToStringDate();
	  restoreState();
	  }
      } else
          retval = doReturnToStringDate();
      return retval;
    }
      // 1 day 2 hours 3 minutes 4 seconds prints as 1:020304.
      return (
	day + ":" + zFill( Integer.toString( hour ), 2 ) + zFill( Integer.toString( minute ), 2 ) +
	    zFill( Integer.toString( second ), 2 ) );
  }

  private final String doReturnToStringDate() {
    // 2004-06-01 09:05:00 gives 20040601090500.
    return ( 
	zFill( Integer.toString( year % 10000 ), 4 ) +
	zFill( Integer.toString( month ), 2 ) + zFill( Integer.toString( day ), 2 ) +
	zFill( Integer.toString( hour ), 2 ) + zFill( Integer.toString( minute ), 2 ) +
	zFill( Integer.toString( second ), 2 ) );
  }

  public synchronized String getCSVDate( boolean leadingdatezero ) {
    // Day-first form with dots.
    return getCSVDate( leadingdatezero, false );
  }

  public synchronized String getCSVDate() {
    return getCSVDate( false );
  }

  /**
   * Returns a copy in which hour 24 is converted into 0am of the next day.
   */
  public EDate abandon24() {
    if ( isrange() )
      throw new IllegalStateException( "Hour conversion for time ranges impossible" );
    EDate retval = new EDate( this );
    // Only hour 24 needs normalize: 2004-12-31 24:00 becomes 2005-01-01 00:00.
    if ( retval.hour == 24 )
      retval.normalize();
    return retval;
  }

  /**
   * Returns a copy in which 0am is expressed as hour 24 of the previous day.
   */
  public EDate force24() {
    if ( isrange() )
      throw new IllegalStateException( "Hour conversion for time ranges impossible" );
    EDate retval = new EDate( this );
    // Exact midnight moves back to hour 24 of the previous day, so 2005-01-01 00:00:00 becomes
    // 2004-12-31 24:00:00; any other time is copied unchanged. The copied calc fields already hold
    // the next-day 0am that setCalcDate would derive for the new fields.
    if ( retval.hour == 0 && retval.minute == 0 && retval.second == 0 ) {
      retval.hour = 24;
      --retval.day;
      if ( retval.day == 0 ) {
        --retval.month;
        if ( retval.month == 0 ) {
          --retval.year;
          retval.month = 12;
          retval.calcmonthlengths();
        }
        retval.day = retval.maxday[retval.month - 1];
      }
    }
    return retval;
  }

  public Date toDate() {
    // Hour 24 is converted first, and the fields are then read in the default time zone, the same
    // zone EDate(Date) uses.
    EDate xx = abandon24();
    return new Date( xx.toEpoch() );
  }
}
