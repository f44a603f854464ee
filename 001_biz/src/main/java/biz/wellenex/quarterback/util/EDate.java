/*
 * Holds either a calendar date-time or a duration (a range) in one mutable class, and tells them
 * apart only by month being Integer.MIN_VALUE for ranges. Every constructor and setter passes
 * through afterInit, which validates dates or normalizes ranges, and every change ends in
 * setCalcDate or normalize so the calc fields stay in step with the raw fields. Hour 24 stays in
 * the raw fields as the end of a day, while the calc fields show 00 of the next day; comparison,
 * equality, hashing and day counting read those calc fields. Arithmetic adds ranges field by field
 * and lets normalize carry overflow up to years, and the canonical methods snap dates to
 * boundaries chosen by numeric codes and step them along. Formatting renders the raw fields
 * through locale bundles or fixed patterns.
 */
package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Instances are mutable and most methods change this object in place; normalizeCanonical,
 * normalizeTo, incCanonical and decCanonical return this same object, while abandon24, force24,
 * getDayPart and distance return new ones.
 */
public class EDate implements Serializable, Comparable {
    /**
     * Preset ranges built with the day, hour, minute, second constructor; each is one shared
     * mutable instance, so add, sub, mul or a setter called on it changes it for every user, and
     * halfhour is the very same object as thirtyminutes.
     */
    public static final EDate immideately = new EDate(0, 0, 0, 0);
    public static final EDate oneminute = new EDate(0, 0, 1, 0);
    public static final EDate twominutes = new EDate(0, 0, 2, 0);
    public static final EDate fiveminutes = new EDate(0, 0, 5, 0);
    public static final EDate fiveteenminutes = new EDate(0, 0, 15, 0);
    public static final EDate thirtyminutes = new EDate(0, 0, 30, 0);
    public static final EDate halfhour = thirtyminutes;
    public static final EDate fourtyfiveminutes = new EDate(0, 0, 45, 0);
    public static final EDate onehour = new EDate(0, 1, 0, 0);
    public static final EDate twohours = new EDate(0, 2, 0, 0);
    public static final EDate threehours = new EDate(0, 3, 0, 0);
    public static final EDate fivehours = new EDate(0, 5, 0, 0);
    public static final EDate sixhours = new EDate(0, 6, 0, 0);
    public static final EDate oneday = new EDate(1, 0, 0, 0);
    public static final EDate twodays = new EDate(2, 0, 0, 0);
    public static final EDate threedays = new EDate(3, 0, 0, 0);
    public static final EDate oneweek = new EDate(7, 0, 0, 0);
    public static final EDate twoweeks = new EDate(14, 0, 0, 0);
    public static final EDate sixweeks = new EDate(42, 0, 0, 0);
    /**
     * LOCAL_ZONE is read once when the class initializes, so a later change of the JVM default
     * zone does not reach toEpoch() or toDate().
     */
    public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("Etc/UTC");
    public static final TimeZone LOCAL_ZONE = TimeZone.getDefault();
    /**
     * Both anchors are dates at 00:00:00 that pass afterInit when the class initializes: fromEpoch
     * adds seconds to epochstart, and normalizeCanonical measures two-week parity from the 1600
     * date.
     */
    private static final EDate epochstart = new EDate(1970, 1, 1, 0, 0, 0);
    private static final EDate FIRSTOFJANUARYIN1600 = new EDate(1600, 1, 1, 0, 0, 0);

    /**
     * Raw fields as set by callers; a range has year 0 and month Integer.MIN_VALUE, and a date may
     * carry hour 24 to mean the end of that day.
     */
    protected int year, month, day, hour, minute, second;
    /**
     * Copies refreshed by setCalcDate that equal the raw fields except that hour 24 becomes
     * calchour 0 on the following day, with month and year rolled as needed; minute and second
     * need no copy because the rollover never changes them.
     */
    protected int calcyear, calcmonth, calcday, calchour;
    /**
     * Per-instance month lengths whose February entry calcmonthlengths sets from calcyear, so a
     * February lookup is only right while the calc fields are current.
     */
    protected int maxday[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};


    /**
     * Month is one-based; afterInit throws NumberFormatException for any field out of range, so no
     * invalid date leaves this constructor, and hour 24 is accepted only with 00 minutes and
     * seconds.
     */
    public EDate(int ye, int mo, int da, int ho, int mi, int se) {
        year = ye;
        month = mo;
        day = da;
        hour = ho;
        minute = mi;
        second = se;

        afterInit();
    }

    /**
     * Bundle cache keyed by locale, filled on demand by getRB.
     */
    private static transient Map srbs = new HashMap();

    /**
     * Stores the bundle on the first request for a locale so later calls for that locale reuse it.
     */
    private static ResourceBundle getRB(Locale lo) {
        ResourceBundle retval = (ResourceBundle) srbs.get(lo);
        if (retval == null) {
            retval = RB.getBundle(EDate.class, lo);
            srbs.put(lo, retval);
        }
        return retval;
    }

    private static ResourceBundle getRB() {
        return getRB(Locale.getDefault());
    }



    /**
     * Range constructor: afterInit normalizes, so a value beyond its unit carries upward, e.g. (0,
     * 0, 90, 0) becomes 0 days 01:30:00; days never carry into months.
     */
    public EDate(int da, int ho, int mi, int se) {
        year = 0;
        month = Integer.MIN_VALUE;
        day = da;
        hour = ho;
        minute = mi;
        second = se;

        afterInit();
    }

    /**
     * The carry in normalize splits the seconds, e.g. 90061 gives 1501 min 1 s, then 25 h 1 min,
     * then 1 day 1 h, so 1 day 01:01:01.
     */
    public EDate(int thesecs) {
        initFromSeconds(thesecs);
    }

    /**
     * Resets this instance to a range in place, discarding any earlier date fields, so it can also
     * turn a date into a range.
     */
    public void initFromSeconds(int thesecs) {
        year = 0;
        month = Integer.MIN_VALUE;
        day = 0;
        hour = 0;
        minute = 0;
        second = thesecs;

        afterInit();
    }

    /**
     * The fields are read through a default-zone Calendar. With local set, the instant is first
     * moved back by the default zone and DST offset taken at the original instant, so the fields
     * read by initFromDate show UTC wall-clock time instead of local time.
     */
    public EDate(long themillisecs, boolean local) {
        Date d = new Date(themillisecs);

        if (local) {
            // shift back by the full zone and daylight saving offset
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int offs = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            cal.add(Calendar.MILLISECOND, -offs);
            d = cal.getTime();
        }
        initFromDate(d);
    }


    /**
     * The fields become the wall-clock time of the instant in tz, rounded to whole seconds by
     * fromEpoch.
     */
    public EDate(long themillisecs, TimeZone tz) {
        fromEpoch(themillisecs, tz);
    }

    public EDate(long themillisecs) {
        this(themillisecs, false);
    }

    public EDate() {
        this(System.currentTimeMillis());
    }

    /**
     * The flag goes on as the local argument, so true yields UTC fields and false default-zone
     * fields.
     */
    public EDate(boolean utc) {
        this(System.currentTimeMillis(), utc);
    }


    /**
     * Reads d in the default zone; the Calendar's SECOND field drops milliseconds rather than
     * rounding them.
     */
    public EDate(Date d) {
        initFromDate(d);
    }

    /**
     * Month is converted from the Calendar's zero-based value; normalize then fills the calc
     * fields and February's length, even though the Calendar fields are already in range.
     */
    public void initFromDate(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        year = cal.get(Calendar.YEAR);
        month = 1 + cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);

        normalize();
    }

    /**
     * Two layouts are accepted. A range "day:hhmmss" is recognized when the character seven from
     * the end is a colon and every character is a digit or colon, e.g. "13:130000" gives 13 days
     * 13:00:00. Anything else must reduce to exactly 14 digits read as yyyymmddhhmmss.
     */
    public EDate(String ds) { // range: day:hhmmss, date: yyyymmddhhmmss
        boolean istimerange = false;
        // A length above 7 ensures at least one character before the colon for the day count.
        if (ds.length() > 7 && ds.charAt(ds.length() - 7) == ':') {
            istimerange = true;
            for (int i = 0; i < ds.length(); i++) {
                char c = ds.charAt(i);
                if ((c < '0' || c > '9') && c != ':') {
                    istimerange = false;
                    break;
                }
            }
        }

        if (istimerange) {
            year = 0;
            month = Integer.MIN_VALUE;
            day = Integer.parseInt(ds.substring(0, ds.length() - 7));
            // Only digits and colons were checked, so a day part that itself holds a colon fails
            // in parseInt with NumberFormatException.
            String xx = ds.substring(ds.length() - 6);
            hour = Integer.parseInt(xx.substring(0, 2));
            minute = Integer.parseInt(xx.substring(2, 4));
            second = Integer.parseInt(xx.substring(4, 6));
        } else {
            String origds = ds;
            // Drops a trailing fraction such as ".123" when the dot sits at index 14 or later and
            // digits follow it, so a 14-digit date with milliseconds still parses.
            if (ds.length() > 0) {
                int subsecondbegin = ds.length() - 1;
                while (ds.charAt(subsecondbegin) <= '9' && ds.charAt(subsecondbegin) >= '0' && subsecondbegin > 0) {
                    subsecondbegin--;
                }
                if (ds.charAt(subsecondbegin) == '.' && subsecondbegin >= 14 && subsecondbegin < ds.length() - 1) {
                    ds = ds.substring(0, subsecondbegin);
                }
            }
            // Any other length is reduced to its digits, so separators as in "yyyy-mm-dd hh:mm:ss"
            // are accepted.
            if (ds.length() != 14) {
                StringBuffer newds = new StringBuffer();
                for (int i = 0; i < ds.length(); i++) {
                    char c = ds.charAt(i);
                    if (c >= '0' && c <= '9') {
                        newds.append(c);
                    }
                }
                ds = newds.toString();
            }

            // The message quotes the input as given, before the fraction and separators were
            // removed.
            if (ds.length() != 14) {
                throw new IllegalArgumentException("Date string must have exactly 14 numeric chars but was '" + origds + "'");
            }

            year = Integer.parseInt(ds.substring(0, 4));
            month = Integer.parseInt(ds.substring(4, 6));
            day = Integer.parseInt(ds.substring(6, 8));
            hour = Integer.parseInt(ds.substring(8, 10));
            minute = Integer.parseInt(ds.substring(10, 12));
            second = Integer.parseInt(ds.substring(12, 14));
        }

        // Both layouts end here: ranges are normalized and dates validated, so month 13 in the
        // string throws NumberFormatException.
        afterInit();
    }

    /**
     * Copies every field, the month table included, from o.
     */
    public EDate(EDate o) {
        copyFrom(o);
    }


    /**
     * Ranges are only normalized. Dates are checked field by field and throw NumberFormatException
     * at the first bad field; the time is checked before setCalcDate so the hour-24 rollover only
     * runs on a valid time, and the day check uses the February length that setCalcDate has just
     * set for calcyear, so day 29 in February of a non-leap year fails.
     */
    private void afterInit() {
        if (isrange()) {
            normalize(); // maxday is only required for dates (not durations or times)
        } else {
            if (hour == 24) {
                if (minute != 0 || second != 0) {
                    throw new NumberFormatException("With hour=24 minute and second must be 0");
                }
            } else {
                if (hour < 0 || hour > 23) {
                    throw new NumberFormatException("Hour must be between 0 and 23");
                }
                if (minute < 0 || minute > 59) {
                    throw new NumberFormatException("Minute must be between 0 and 59");
                }
                if (second < 0 || second > 59) {
                    throw new NumberFormatException("Second must be between 0 and 59");
                }
            }
            setCalcDate();
            // The calc fields are checked, so hour 24 on a month's last day passes: calcday is
            // then 1 of the next month.
            if (calcyear < 0) {
                throw new NumberFormatException("Year must be greater 0");
            }
            if (calcmonth < 1 || calcmonth > 12) {
                throw new NumberFormatException("Month must be between 1 and 12");
            }
            if (calcday < 1 || calcday > maxday[calcmonth - 1]) {
                throw new NumberFormatException("Day must be between 1 and " + maxday[month - 1]);
            }
        }
    }

    /**
     * Shows each raw field beside its calc counterpart and the current February length, for
     * tracing hour-24 and leap-year handling.
     */
    public String debugOut() {
        return year + "(" + calcyear + ")-" + month + "(" + calcmonth + ")-" + day + "(" + calcday + ")-" + hour + "(" + calchour + ")-" + minute + "-" + second + " - maxday[1]: " + maxday[1];
    }

    /**
     * Must run after any change to year, month, day or hour; it also refreshes February's length,
     * which the day checks and normalize rely on.
     */
    private void setCalcDate() {
        calcyear = year;
        calcmonth = month;
        calcday = day;
        calchour = hour;
        calcmonthlengths();

        // Example: hour 24 on the last day of December gives calchour 0, calcday 1, calcmonth 1
        // and calcyear one higher, and February's length is recomputed for that new year.
        if (hour == 24) { // only legal case beside 0<=hour<=23 for hour
            // only forward to next day if all other fields valid
            if (calcmonth > 0 &&
                calcmonth < 13 &&
                calcday > 0 &&
                calcday <= maxday[calcmonth - 1] &&
                calcyear >= 0) {
                calchour = 0;
                calcday++;
                if (calcday > maxday[calcmonth - 1]) {
                    calcday = 1;
                    calcmonth++;
                    if (calcmonth > 12) {
                        calcmonth = 1;
                        calcyear++;
                        calcmonthlengths();
                    }
                }
            } // (hour isn't changed here)
        }
    }


    // copy the date of another EDate instance into this one.
    public void copyFrom(EDate o) {
        year = o.year;
        month = o.month;
        day = o.day;
        hour = o.hour;
        minute = o.minute;
        second = o.second;

        // The array contents are copied rather than the reference, so the two instances keep
        // separate month tables and a leap-year update on one leaves the other alone.
        System.arraycopy(o.maxday, 0, maxday, 0, o.maxday.length);

        calcyear = o.calcyear;
        calcmonth = o.calcmonth;
        calcday = o.calcday;
	calchour = o.calchour;
    }


    /**
     * Divisible by 4 and not by 100, or divisible by 400: 1900 is not a leap year, 2000 is.
     */
    public static boolean isLeapYear(int year) {
        return ((year % 4) == 0 && (year % 100) != 0) || (year % 400) == 0;
    }

    /**
     * Uses calcyear, so hour 24 on the last day of a year answers for the following year.
     */
    public boolean isLeapYear() {
        return (calcyear % 4) == 0 && (calcyear % 100) != 0 || (calcyear % 400) == 0;
    }


    /**
     * Only February varies; called wherever calcyear may have changed.
     */
    protected final void calcmonthlengths() {
        maxday[1] = (calcyear % 4) == 0 && (calcyear % 100) != 0 || (calcyear % 400) == 0 ? 29 : 28;
    }


    /**
     * Ranges are marked solely by month being Integer.MIN_VALUE, and isdate is the exact negation.
     */
    public boolean isrange() {
        return month == Integer.MIN_VALUE;
    }


    public boolean isdate() {
        return month != Integer.MIN_VALUE;
    }



    /**
     * Single-slot snapshot for backupState and restoreState; it belongs to the instance, so a
     * second backup overwrites the first.
     */
    private int oy, om, od, oh, omi, os, ocy, ocm, ocd;
    private transient int och;
    private int omx[];

    /**
     * The month table is cloned so a rollback also undoes a February change made by
     * calcmonthlengths.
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
        omx = (int[]) maxday.clone();
    }

    /**
     * maxday is replaced by the cloned array rather than copied into.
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
     * Each setter follows the same pattern: snapshot, change, revalidate through afterInit, and on
     * NumberFormatException restore and rethrow, so a rejected value leaves the object as it was,
     * e.g. day 29 of February moved to a non-leap year throws and keeps the old year.
     */
    public synchronized void setYear(int ny) {
        backupState();
        try {
            year = ny;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }


    /**
     * Month alone marks ranges, so setting a month on a range turns it into a date with year 0,
     * which afterInit then validates as a date.
     */
    public synchronized void setMonth(int n) {
        backupState();
        try {
            month = n;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }


    public synchronized void setDay(int n) {
        backupState();
        try {
            day = n;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }



    /**
     * Setting the three at once avoids the in-between states that single setters reject, such as
     * moving from day 31 to day 30 of a 30-day month, where setMonth first would fail.
     */
    public synchronized void setYMD(int ny, int nm, int nd) {
        backupState();

        try {
            year = ny;
            month = nm;
            day = nd;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }



    public synchronized void setHour(int n) {
        backupState();
        try {
            hour = n;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }


    public synchronized void setMinute(int n) {
        backupState();
        try {
            minute = n;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }


    public synchronized void setSecond(int n) {
        backupState();
        try {
            second = n;
            afterInit();
        } catch (NumberFormatException e) {
            restoreState();
            throw e;
        }
    }


    /**
     * As with setYMD, the three time fields change together, so hour 24 can be set with zero
     * minutes and seconds in one step.
     */
    public synchronized void setHMS(int h, int m, int s) {
        backupState();
        try {
            hour = h;
            minute = m;
            second = s;
            afterInit();
        } catch (NumberFormatException e) {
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
     * Indexes by the raw month, so for a range the index is negative and an
     * ArrayIndexOutOfBoundsException follows.
     */
    public int getMaxDayOfCurrentMonth() {
        return maxday[month - 1];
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
     * Clamps the day to the raw month's length, e.g. day 31 after a move into a 30-day month
     * becomes 30; days of 32 or more are left alone.
     */
    private void checkDayForMaxMonthLength() {
        if (day < 32) {
            if (day > maxday[month - 1]) {
                day = maxday[month - 1];
                setCalcDate();
            }
        }
    }


    /**
     * The year stays within 1600 to 9999 through incYear and decYear, and because the table is
     * updated before the clamp, day 29 of February becomes 28 when the new year is not a leap
     * year.
     */
    public void incYear() {
        if (year < 9999) {
            year++;
            setCalcDate();
            calcmonthlengths();
            checkDayForMaxMonthLength();
        } else {
            throw new NumberFormatException("year to large");
        }
    }


    public void decYear() {
        if (year > 1600) {
            year--;
            setCalcDate();
            calcmonthlengths();
            checkDayForMaxMonthLength();
        } else {
            throw new NumberFormatException("year to small");
        }
    }


    public void incMonth() {
        incMonth(false, 1);
    }

    public void incMonth(boolean allowoverflow) {
        incMonth(allowoverflow, 1);
    }

    /**
     * Without allowoverflow the result must stay at most 12 (month < 13 - incstep, so month 10
     * allows a step of 2 but not 3); with it, a result past 12 is carried into the next year by
     * normalize. The day is then clamped to the new month's length.
     */
    public void incMonth(boolean allowoverflow, int incstep) {
        if (month < 13 - incstep || allowoverflow) {
            month += incstep;
            if (month > 12) {
                normalize();
            } else {
                setCalcDate();
            }
            checkDayForMaxMonthLength();
        } else {
            throw new NumberFormatException("month to large");
        }
    }


    public void decMonth() {
        decMonth(false, 1);
    }

    public void decMonth(boolean allowoverflow) {
        decMonth(allowoverflow, 1);
    }

    /**
     * Mirror of incMonth: without allowoverflow the result must stay at least 1 (month > decstep);
     * with it, normalize borrows from the year.
     */
    public void decMonth(boolean allowoverflow, int decstep) {
        if (month > decstep || allowoverflow) {
            month -= decstep;
            if (month < 1) {
                normalize();
            } else {
                setCalcDate();
            }
            checkDayForMaxMonthLength();
        } else {
            throw new NumberFormatException("month to small");
        }
    }


    public void incDay() {
        incDay(false, 1);
    }

    public void incDay(boolean allowoverflow) {
        incDay(allowoverflow, 1);
    }

    /**
     * Without allowoverflow, day plus incstep must not exceed the month length (day < maxday + 1 -
     * incstep, so day 28 in a 30-day month allows a step of 2); with it, normalize carries into
     * later months and years.
     */
    public void incDay(boolean allowoverflow, int incstep) {
        if (day < maxday[month - 1] + 1 - incstep || allowoverflow) {
            day += incstep;
            if (day > maxday[month - 1]) {
                normalize();
            } else {
                setCalcDate();
            }
        } else {
            throw new NumberFormatException("day to large");
        }
    }

    public void decDay() {
        decDay(false, 1);
    }

    public void decDay(boolean allowoverflow) {
        decDay(allowoverflow, 1);
    }

    /**
     * Without allowoverflow the result must stay at least 1; with it, normalize borrows days from
     * earlier months.
     */
    public void decDay(boolean allowoverflow, int decstep) {
        if (day > decstep || allowoverflow) {
            day -= decstep;
            if (day < 1) {
                normalize();
            } else {
                setCalcDate();
            }
        } else {
            throw new NumberFormatException("day to small");
        }
    }


    /**
     * The time steppers never carry into the next unit but throw NumberFormatException at the
     * ends, and incHour stops at 23, so it never produces hour 24.
     */
    public void incHour() {
        if (hour < 23) {
            hour++;
            setCalcDate();
        } else {
            throw new NumberFormatException("hour to large");
        }
    }

    public void decHour() {
        if (hour > 0) {
            hour--;
            setCalcDate();
        } else {
            throw new NumberFormatException("hour to small");
        }
    }




    public void incMinute() {
        if (minute < 59) {
            minute++;
            setCalcDate();
        } else {
            throw new NumberFormatException("minute to large");
        }
    }

    public void decMinute() {
        if (minute > 0) {
            minute--;
            setCalcDate();
        } else {
            throw new NumberFormatException("minute to small");
        }
    }


    public void incSecond() {
        if (second < 59) {
            second++;
            setCalcDate();
        } else {
            throw new NumberFormatException("second to large");
        }
    }

    public void decSecond() {
        if (second > 0) {
            second--;
            setCalcDate();
        } else {
            throw new NumberFormatException("second to small");
        }
    }





    // add other to this one - this one can be a date or a range, but other can only be a range; other MUST be normalized!
    public void add(EDate other) {
        if (!other.isrange()) {
            throw new IllegalArgumentException("Only ranges can be added to dates or ranges");
        }
        // Only day and time are added, since ranges carry no month or year; normalize then carries
        // the sums, e.g. 23:50 plus 0 days 00:15 gives minute 65, which becomes 00:05 of the next
        // day.
        second += other.second;
        minute += other.minute;
        hour += other.hour;
        day += other.day;

        normalize();
    }


    // add the given number of seconds to this date
    public void addSeconds(int secs) {
        // secs may be negative; normalize borrows, so 00:00:10 minus 20 seconds becomes 23:59:50
        // of the previous day.
        second += secs;

        normalize();
    }



    // sub other from this one - this one can be a date or a range, but other can only be a range; other MUST be normalized!
    public void sub(EDate other) {
        if (!other.isrange()) {
            throw new IllegalArgumentException("Only ranges can be subtracted from dates or ranges");
        }
        // Fields may go negative here; normalize borrows upward through minute, hour and day, and
        // for dates through month and year.
        second -= other.second;
        minute -= other.minute;
        hour -= other.hour;
        day -= other.day;

        normalize();
    }



    // multiply this with factor - this one MUST be a range
    public void mul(int factor) {
        // Every field is scaled before one normalize, e.g. 0 days 10:30:00 times 3 gives hour 30
        // and minute 90, which become 1 day 07:30:00.
        if (!isrange()) {
            throw new IllegalArgumentException("Only date ranges may be multiplied with a literal");
        }
        second *= factor;
        minute *= factor;
        hour *= factor;
        day *= factor;

        normalize();
    }



    /**
     * Day 1 is the first of January 1600. Whole centuries add 36524 days, plus one when the
     * century's first year is a leap year (1600 is, 1700 is not); four-year blocks add 1460 plus
     * one for a leap first year; single years add 365 or 366; then the month lengths before
     * calcmonth and calcday are added. A range returns its day count, and calc fields make hour 24
     * count as the next day.
     */
    public int daysFrom1600() {
        if (isrange()) {
            return day;
        }
        if (calcyear < 1600) {
            throw new IllegalStateException("Cannot be called for years<1600, this one is: " + calcyear + "(year: " + year + ")");
        }
        int theyear = 1600, thedays = 0;

        while (calcyear - theyear >= 100) {
            if (isLeapYear(theyear)) {
                thedays++;
            }
            thedays += 36500 + 24;
            theyear += 100;
        }
        while (calcyear - theyear >= 4) {
            if (isLeapYear(theyear)) {
                thedays++;
            }
            thedays += 1460;
            theyear += 4;
        }
        while (calcyear - theyear > 0) {
            if (isLeapYear(theyear)) {
                thedays++;
            }
            thedays += 365;
            theyear++;
        }

        for (int i = 1; i < calcmonth; i++) {
            thedays += maxday[i - 1];
        }

        thedays += calcday;

        return thedays;
    }


    /**
     * Subtracts the earlier from the later, so the day difference is never negative; the time
     * differences may be negative, and the range constructor's normalize borrows them, e.g. 01:00
     * one day after 23:00 gives 1 day and -22 hours, which becomes 0 days 02:00:00. Both must be
     * dates from 1600 on, or both ranges.
     */
    public EDate distance(EDate other) {
        if (laterThan(other)) {
            return new EDate(daysFrom1600() - other.daysFrom1600(), calchour - other.calchour, minute - other.minute, second - other.second);
        } else {
            return new EDate(other.daysFrom1600() - daysFrom1600(), other.calchour - calchour, other.minute - minute, other.second - second);
        }
    }




    /**
     * Carries seconds into minutes, minutes into hours and hours into days using Java's truncating
     * division, then turns a negative remainder positive by borrowing one from the next unit, e.g.
     * second -5 becomes 55 with one minute borrowed. Hour 24 becomes 00 of the next day here.
     * Ranges stop after the hour step, so their day count is unbounded and may be negative.
     */
    private final synchronized void normalize() { // this should be a fully canonical EDate
        int a = second / 60;
        second = second % 60;
        minute += a;
        if (second < 0) {
            second = 60 + second;
            minute--;
        }
        a = minute / 60;
        minute = minute % 60;
        hour += a;
        if (minute < 0) {
            minute = 60 + minute;
            hour--;
        }
        a = hour / 24;
        hour = hour % 24;
        day += a;
        if (hour < 0) {
            hour = 24 + hour;
            day--;
        }
        // The calc fields and February's length must be current before the month code below reads
        // maxday.
        setCalcDate();

        if (isrange()) { // ranges have no month or year to normalize
            return;
        }

        // Moves whole years until the month is 1 to 12, e.g. month 14 becomes month 2 of the next
        // year, then refreshes February for that year.
        if (month < 1 || month > 12) {
            while (month > 12) {
                month -= 12;
                year++;
            }
            while (month < 1) {
                month += 12;
                year--;
            }
            setCalcDate();
        }

        // Moves excess days into later months, e.g. day 32 of a 31-day month becomes day 1 of the
        // next one.
        while (day > maxday[month - 1]) {
            day -= maxday[month - 1];
            month++;
            if (month > 12) {
                month = 1;
                year++;
                setCalcDate(); // wichtig für maxday bei Jahreswechsel
            }
        }

        // The month steps back before its length is added, so day 0 becomes the last day of the
        // previous month.
        while (day < 1) {
            month--;
            if (month < 1) {
                month = 12;
                year--;
                setCalcDate(); // wichtig für maxday bei Jahreswechsel
            }
            day += maxday[month - 1];
        }

        setCalcDate();
    }



    /**
     * Compares year and month (for dates only), then day, then the time of day.
     *
     * @param o an EDate object
     *
     * @return an int determining of the object is before or after this one
     *
     * @see java.util.Comparable#compareTo
     **/
    public int compareTo(Object o) {
        // A non-EDate argument throws ClassCastException, and a date against a range throws
        // IllegalStateException.
        if (!(o instanceof EDate)) {
            throw new ClassCastException("EDate vs. " + o.getClass().getName());
        }

        EDate other = (EDate) o;

        // The XOR is true exactly when one side is a range. Two ranges both have calcyear 0 and
        // calcmonth Integer.MIN_VALUE, so the year and month checks tie and comparison goes on
        // with days.
        if (!(calcmonth == Integer.MIN_VALUE ^ other.calcmonth == Integer.MIN_VALUE)) {
            if (calcmonth != -1) {
                if (calcyear > other.calcyear) {
                    return 1;
                } else if (calcyear < other.calcyear) {
                    return -1;
                } else if (calcmonth > other.calcmonth) {
                    return 1;
                } else if (calcmonth < other.calcmonth) {
                    return -1;
                }
            }

            if (calcday > other.calcday) {
                return 1;
            } else if (calcday < other.calcday) {
                return -1;
            }

            // Only -1, 0 and 1 are ever returned, which basicEqualsLater relies on since it
            // switches on exactly those values.
            return timeOnlyCompareTo(other);
        } else {
            throw new IllegalStateException("Dates and time ranges cannot be compared to each other.");
        }
    }

    /**
     * Compare hours, minutes and seconds only
     *
     * @param other an EDate object
     *
     * @return an int determining of the time of this object is before or after the time of the other object
     **/
    public int timeOnlyCompareTo(EDate other) {
        // Uses calchour, so hour 24 ranks as hour 0; days are ignored, so 24:00 of one day ties
        // with 00:00 of any day.
        if (calchour > other.calchour) {
            return 1;
        } else if (calchour < other.calchour) {
            return -1;
        } else if (minute > other.minute) {
            return 1;
        } else if (minute < other.minute) {
            return -1;
        } else if (second > other.second) {
            return 1;
        } else if (second < other.second) {
            return -1;
        } else {
            return 0;
        }
    }


    /**
     * Maps compareTo's results to false for earlier, true for later and defval for equal, so one
     * method serves laterThan and equalsOrLaterThan.
     */
    private boolean basicEqualsLater(EDate other, boolean defval) {
        switch (compareTo(other)) {
            case -1:
                return false;
            case 1:
                return true;
            default:
                return defval;
        }
    }

    private boolean timeOnlyBasicEqualsLater(EDate other, boolean defval) {
        switch (timeOnlyCompareTo(other)) {
            case -1:
                return false;
            case 1:
                return true;
            default:
                return defval;
        }
    }


    public boolean laterThan(EDate other) {
        return basicEqualsLater(other, false);
    }


    public boolean equalsOrLaterThan(EDate other) {
        return basicEqualsLater(other, true);
    }


    /**
     * Compares calc fields, so hour 24 of one day equals 00:00 of the next; hashCode is built from
     * the same fields, which keeps the two consistent.
     */
    public boolean equals(Object other) {
        if (other instanceof EDate) {
            EDate o = (EDate) other;
            return o.second == second && o.minute == minute && o.calchour == calchour && o.calcday == calcday && o.calcmonth == calcmonth && o.calcyear == calcyear;
        } else {
            return false;
        }
    }


    /**
     * Mixed-radix packing of the calc fields; for ranges the Integer.MIN_VALUE month makes the
     * product wrap around in int arithmetic.
     */
    public int hashCode() {
        return ((((calcyear * 13 + calcmonth) * 32 + calcday) * 25 + calchour) * 60 + minute) * 60 + second;
    }


    public boolean timeOnlyLaterThan(EDate other) {
        return timeOnlyBasicEqualsLater(other, false);
    }


    public boolean timeOnlyEqualsOrLaterThan(EDate other) {
        return timeOnlyBasicEqualsLater(other, true);
    }


    /**
     * Unlike equalsHMS, a null argument here throws NullPointerException.
     */
    public boolean timeOnlyEquals(EDate o) {
        return o.second == second && o.minute == minute && o.calchour == calchour;
    }


    public boolean equalsYMD(EDate o) {
        return o != null && o.calcday == calcday && o.calcmonth == calcmonth && o.calcyear == calcyear;
    }


    public boolean equalsHMS(EDate o) {
        return o != null && o.second == second && o.minute == minute && o.calchour == calchour;
    }


    /**
     * Since daysFrom1600 gives 1 for the first of January 1600, this counts from the start of the
     * day before it; for a range it is the total length in seconds. The long factors keep the
     * product from overflowing.
     */
    public long asSeconds() {
        return (long) second + 60L * ((long) minute + 60L * ((long) calchour + daysFrom1600() * 24L));
    }




    /**
     * Starts from epochstart and adds the offset of tz valid at that instant; normalize then
     * spreads the seconds over days, months and years. The ±499 makes exact halves round toward
     * zero: 1500 ms gives 1999 / 1000 = 1 s, while 1501 ms gives 2 s. The compound assignment
     * narrows the long quotient to int.
     */
    public void fromEpoch(long themillisecs, TimeZone tz) {
        copyFrom(epochstart);
        // milliseconds are rounded to whole seconds
        second += (themillisecs + tz.getOffset(themillisecs) + (themillisecs >= 0 ? 499 : -499)) / 1000L;

        normalize();
    }


    /**
     * Reads the raw fields as wall-clock time in tz; clear() zeroes the milliseconds, and the
     * Calendar, lenient by default, turns hour 24 into 00:00 of the next day.
     */
    public long toEpoch(TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);

        return cal.getTimeInMillis();
    }

    public long toEpoch(boolean local) {
        return toEpoch(local ? UTC_ZONE : LOCAL_ZONE);
    }

    public long toEpoch() {
        return toEpoch(LOCAL_ZONE);
    }


    /**
     * Gives 0 to 6 from the day count: the first of January 1600 was a Saturday and gives (1 + 4)
     * % 7 = 5, so 0 is Monday. With hour 24, daysFrom1600 already counts the next day, and using 3
     * in place of 4 keeps the weekday of the raw day.
     */
    public int getDayOfWeek() {
        if (isrange()) {
            throw new IllegalStateException("Day of the week cannot be calculated for time ranges.");
        }
        return (daysFrom1600() + (hour == 24 ? 3 : 4)) % 7;
    }

    /**
     * Key day.N for the full name, or day.N.s for the short one, where N is getDayOfWeek.
     */
    public String dayOfWeek(boolean shortver, Locale lo) {
        return getRB(lo).getString("day." + getDayOfWeek() + (shortver ? ".s" : ""));
    }

    public String dayOfWeek(boolean shortver) {
        return dayOfWeek(shortver, Locale.getDefault());
    }


    /**
     * Index i holds the name for getDayOfWeek value i.
     */
    public static String[] allDaysOfWeek(boolean shortver, Locale lo) {
        String retval[] = new String[7];

        ResourceBundle rb = getRB(lo);
        for (int i = 0; i < 7; i++) {
            retval[i] = rb.getString("day." + i + (shortver ? ".s" : ""));
        }

        return retval;
    }


    public static String[] allDaysOfWeek(boolean shortver) {
        return allDaysOfWeek(shortver, Locale.getDefault());
    }


    /**
     * Copy at 00:00:00 of the same raw day; for hour 24 that is the start of that day, not of the
     * next.
     */
    public EDate getDayPart() {
        EDate retval = new EDate(this);
        retval.setHMS(0, 0, 0);
        return retval;
    }


    /**
     * Cuts the time down to a multiple of other's finest nonzero unit. If other has seconds, only
     * seconds are cut; if it has minutes, seconds become 0 and minutes are cut, e.g.
     * fifteenminutes turns 10:37:12 into 10:30:00; with only hours, minutes and seconds become 0
     * and hours are cut. With no time at all, the time becomes 00:00:00 but hour 24 is kept.
     */
    public void normTo(EDate other) {
        if (other.second == 0) {
            second = 0;
            if (other.minute == 0) {
                minute = 0;
                if (other.hour == 0) {
                    hour = hour == 24 ? 24 : 0;
                } else {
                    hour = other.hour * (hour / other.hour);
                }
            } else {
                minute = other.minute * (minute / other.minute);
            }
        } else {
            second = other.second * (second / other.second);
        }
        // The day is never changed here.
        // Use the normalizeTo(EDate start, int rangesymbol) method if normalization of days is also wanted.
        setCalcDate();
    }

    /**
     * Mirrors normTo: true exactly when normTo with the same argument would leave the time
     * unchanged.
     */
    public boolean isNormedTo(EDate norm) { // only apply to hours, minutes and seconds
        if (norm.second == 0) {
            if (second != 0) {
                return false;
            }
            if (norm.minute == 0) {
                if (minute != 0) {
                    return false;
                }
                if (norm.hour == 0) {
                    // both hour 0 and hour 24 count as normed
                    if (hour == 0 || hour == 24) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return hour % norm.hour == 0;
                }
            } else {
                return minute % norm.minute == 0;
            }
        } else {
            return second % norm.second == 0;
        }
    }


    /**
     * Snaps this date in place to the start of its block and returns this; hour 24 first becomes
     * 00:00 of the next day and the time is zeroed. Codes 1040, 1050, 1060 and 1070 move to day 1
     * of the 2-, 3-, 4- or 6-month block counted from January, e.g. 1050 with month 8 gives 8 - (7
     * % 3) = 7. 1030 moves to day 1 of the month, 1080 to day 1 of month 1, 1010 and 1020 back to
     * weekday 0, and other codes only drop the time.
     */
    public EDate normalizeCanonical(int rangesymbol) {
        copyFrom(abandon24());
        hour = 0;
        minute = 0;
        second = 0;

        switch (rangesymbol) {
            case 1060:
                day = 1;
                month = month - (month - 1) % 4;
                break;
            case 1070:
                day = 1;
                month = month - (month - 1) % 6;
                break;
            case 1050:
                day = 1;
                month = month - (month - 1) % 3;
                break;
            case 1040:
                day = 1;
                month = month - (month - 1) % 2;
                break;
            case 1010:
            case 1020:
                int mydayofweek = getDayOfWeek();
                if (mydayofweek > 0) {
                    sub(new EDate(mydayofweek, 0, 0, 0));
                }
                // Both dates are at 00:00 here, so distance's day field is an exact count of whole
                // days.
                if (rangesymbol == 1020 && distance(FIRSTOFJANUARYIN1600).day / 7 % 2 != 0) { // odd number of weeks since 01.01.1600: go back one more week
                    sub(oneweek);
                }
                break;
            case 1030:
                day = 1;
                break;
            case 1080:
                day = 1;
                month = 1;
                break;
        }
        normalize();
        return this;
    }


    // Takes the time of day from start and moves this date back to the latest boundary of the given range which is aligned to start.
    // If start is not before this date, start itself is taken over.

    public EDate normalizeTo(EDate start, int rangesymbol) {
        // Start's time of day is taken first, so every comparison in the search below is between
        // dates at the same clock time.
        hour = start.hour;
        minute = start.minute;
        second = start.second;

        normalize();

        if (start.equalsOrLaterThan(this)) {
            copyFrom(start);
            normalize();
            return this;
        } else {
            // Code 1000 keeps this day with start's time and skips the search.
            if (rangesymbol == 1000) {
                normalize();
                return this;
            }
        }

        EDate oldval = new EDate(this);
        int startdow, mydow;

        switch (rangesymbol) {
            // Codes 1060, 1070, 1050 and 1040 share one search: start's month, day and time in
            // this year, pushed one year ahead if not later than the old value, then stepped back
            // by 4, 6, 3 or 2 months until no longer later. With step 3, start in month 2 on day
            // 10 and this date in month 9 on day 1, it goes to month 2 of next year, then 11 and 8
            // of this year, where it stops.
            case 1060:
                copyFrom(start);
                year = oldval.year;
                normalize();
                if (!laterThan(oldval)) {
                    year++;
                    normalize();
                }
                while (laterThan(oldval)) {
                    month -= 4;
                    normalize();
                }
                break;
            case 1070:
                copyFrom(start);
                year = oldval.year;
                normalize();
                if (!laterThan(oldval)) {
                    year++;
                    normalize();
                }
                while (laterThan(oldval)) {
                    month -= 6;
                    normalize();
                }
                break;
            case 1050:
                copyFrom(start);
                year = oldval.year;
                normalize();
                if (!laterThan(oldval)) {
                    year++;
                    normalize();
                }
                while (laterThan(oldval)) {
                    month -= 3;
                    normalize();
                }
                break;
            case 1040:
                copyFrom(start);
                year = oldval.year;
                normalize();
                if (!laterThan(oldval)) {
                    year++;
                    normalize();
                }
                while (laterThan(oldval)) {
                    month -= 2;
                    normalize();
                }
                break;
            case 1010:
                // Steps back 0 to 6 days to the latest day whose weekday matches start's.
                startdow = start.getDayOfWeek();
                mydow = getDayOfWeek();
                if (mydow < startdow) {
                    mydow += 7;
                }
                day -= mydow - startdow;
                normalize();
                break;
            case 1020:
                // Like 1010 over a 14-day cycle: the day count plus the weekday offset, taken mod
                // 14, places both dates in the same two-week cycle, so the result lies 0 to 13
                // days back and a whole number of fortnights from start.
                startdow = (start.daysFrom1600() + (start.hour == 24 ? 3 : 4)) % 14;
                mydow = (daysFrom1600() + (hour == 24 ? 3 : 4)) % 14;
                if (mydow < startdow) {
                    mydow += 14;
                }
                day -= mydow - startdow;
                normalize();
                break;
            case 1030:
                // Start's day of month in this month, or one month earlier if that is later than
                // the old value; normalize rolls month 0 back into the previous year.
                copyFrom(start);
                year = oldval.year;
                month = oldval.month;
                normalize();
                if (laterThan(oldval)) {
                    month--;
                }
                normalize();
                break;
            case 1080:
                // Start's month and day in this year, or in the previous year if that is later
                // than the old value.
                copyFrom(start);
                year = oldval.year;
                normalize();
                if (laterThan(oldval)) {
                    year--;
                    normalize();
                }
                break;
        }
        return this;
    }


    /**
     * Steps forward one block of the codes used by normalizeCanonical and normalizeTo, with 1000
     * as one day; normalize carries the overflow, and an unknown code only normalizes.
     */
    public EDate incCanonical(int rangesymbol) {
        switch (rangesymbol) {
            case 1000:
                day++;
                break;
            case 1010:
                day += 7;
                break;
            case 1020:
                day += 14;
                break;
            case 1030:
                month++;
                break;
            case 1040:
                month += 2;
                break;
            case 1050:
                month += 3;
                break;
            case 1060:
                month += 4;
                break;
            case 1070:
                month += 6;
                break;
            case 1080:
                year++;
                break;
        }
        normalize();
        return this;
    }


    /**
     * Inverse of incCanonical; normalize borrows from the year when the month drops below 1.
     */
    public EDate decCanonical(int rangesymbol) {
        switch (rangesymbol) {
            case 1000:
                day--;
                break;
            case 1010:
                day -= 7;
                break;
            case 1020:
                day -= 14;
                break;
            case 1030:
                month--;
                break;
            case 1040:
                month -= 2;
                break;
            case 1050:
                month -= 3;
                break;
            case 1060:
                month -= 4;
                break;
            case 1070:
                month -= 6;
                break;
            case 1080:
                year--;
                break;
        }
        normalize();
        return this;
    }


    /**
     * Pads on the left with zeros up to len; longer strings come back unchanged.
     */
    private String zFill(String s, int len) {
        while (s.length() < len) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Day, month and year go in unpadded with the default-locale mask.DMY string; of the short
     * forms, only getHM pads its fields to two digits.
     */
    public String getDMY() {
        return MF.format(getRB().getString("mask.DMY"), Integer.toString(day), Integer.toString(month), Integer.toString(year));
    }


    public String getDM() {
        return MF.format(getRB().getString("mask.DM"), Integer.toString(day), Integer.toString(month));
    }


    public String getHM() {
        return MF.format(getRB().getString("mask.HM"), zFill(Integer.toString(hour), 2), zFill(Integer.toString(minute), 2));
    }


    /**
     * Returns null for ranges. Arguments are day, month, year, hour, minute and, with withweekday,
     * the short weekday name; the raw hour is used, so hour 24 shows as 24.
     */
    public String getI18NDate(boolean withweekday, Locale lo) {
        if (!isdate()) {
            return null;
        }
        return MF.format(
            getRB(lo).getString(withweekday ? "mask.ALLWW" : "mask.ALL"),
            new Object[] {
                Integer.toString(day),
                Integer.toString(month),
                Integer.toString(year),
                zFill(Integer.toString(hour), 2),
                zFill(Integer.toString(minute), 2),
                !withweekday ? null : dayOfWeek(true, lo)
            });
    }



    public String getI18NDMY(boolean withweekday, Locale lo) {
        if (!isdate()) {
            return null;
        }
        return MF.format(
            getRB(lo).getString(withweekday ? "mask.DMYWW" : "mask.DMY"),
            new Object[] {
                Integer.toString(day),
                Integer.toString(month),
                Integer.toString(year),
                !withweekday ? null : dayOfWeek(true, lo)
            });
    }



    public String getI18NDM(boolean withweekday, Locale lo) {
        if (!isdate()) {
            return null;
        }
        return MF.format(
            getRB(lo).getString(withweekday ? "mask.DMWW" : "mask.DM"),
            new Object[] {
                Integer.toString(day),
                Integer.toString(month),
                !withweekday ? null : dayOfWeek(true, lo)
            });
    }



    /**
     * Returns null for dates. Only nonzero units are listed, comma-separated, each with the
     * singular or plural key chosen by whether the count is 1, so 1 day 02:00:05 gives day, hours
     * and seconds but no minutes; an all-zero range still yields the seconds entry with 0.
     */
    public String getI18NDuration(Locale lo) {
        if (isdate()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();

        ResourceBundle rb = getRB(lo);
        if (day > 0) {
            sb.append(day + " " + RB.getString(rb, "day" + (day != 1 ? "s" : "")));
        }
        if (hour > 0) {
            sb.append((sb.length() > 0 ? ", " : "") + hour + " " + RB.getString(rb, "hour" + (hour != 1 ? "s" : "")));
        }
        if (minute > 0) {
            sb.append((sb.length() > 0 ? ", " : "") + minute + " " + RB.getString(rb, "minute" + (minute != 1 ? "s" : "")));
        }
        if (second > 0 || sb.length() == 0) {
            sb.append((sb.length() > 0 ? ", " : "") + second + " " + RB.getString(rb, "second" + (second != 1 ? "s" : "")));
        }

        return sb.toString();
    }








    public String getI18NDate(boolean withweekday) {
        return getI18NDate(withweekday, Locale.getDefault());
    }



    public String getI18NDMY(boolean withweekday) {
        return getI18NDMY(withweekday, Locale.getDefault());
    }



    public String getI18NDM(boolean withweekday) {
        return getI18NDM(withweekday, Locale.getDefault());
    }



    public String getI18NDuration() {
        return getI18NDuration(Locale.getDefault());
    }








    public String getGermanDate(boolean withweekday) {
        return getI18NDate(withweekday);
    }



    public String getGermanDuration() {
        return getI18NDuration();
    }



    /**
     * Same mask as getI18NDate with the default locale, but day and month are padded to two digits
     * and the year to four.
     */
    public String getFilledGermanDate(boolean withweekday) {
        if (!isdate()) {
            return null;
        }
        return MF.format(getRB().getString(withweekday ? "mask.ALLWW" : "mask.ALL"), new Object[] {
                zFill(Integer.toString(day), 2),
                zFill(Integer.toString(month), 2),
                zFill(Integer.toString(year), 4),
                zFill(Integer.toString(hour), 2),
                zFill(Integer.toString(minute), 2),
                !withweekday ? null : dayOfWeek(true)
            });
    }


    public String getAccessDate() {
        return getCSVDate(true);
    }


    /**
     * The month/day/year form with leading zeros, wrapped in # characters.
     */
    public String getEscapedAccessDate() {
        return "#" + getCSVDate(true, true) + "#";
    }


    /**
     * A date at hour 24 is shown as 00:00 of the next day: the state is saved, normalized,
     * formatted and restored, so this object keeps its hour 24. Ranges come out as day:hhmmss, the
     * layout the String constructor reads back.
     */
    public synchronized String getCSVDate(boolean leadingdatezero, boolean dinformat) {
        if (isdate()) {
            String retval = null;
            if (hour == 24) {
                synchronized (this) {
                    backupState();
                    normalize();
                    retval = doReturnCSVDate(leadingdatezero, dinformat);
                    restoreState();
                }
            } else {
                retval = doReturnCSVDate(leadingdatezero, dinformat);
            }
            return retval;
        } else {
            return Integer.toString(day) + ":" + zFill(Integer.toString(hour), 2) + zFill(Integer.toString(minute), 2) + zFill(Integer.toString(second), 2);
        }
    }


    public synchronized String getCSVDate(boolean leadingdatezero) {
        return getCSVDate(leadingdatezero, false);
    }


    public synchronized String getCSVDate() {
        return getCSVDate(false);
    }


    /**
     * dinformat selects month/day/year with slashes over day.month.year with dots; leadingdatezero
     * pads day and month to two digits and year % 10000 to four. The time is always hh:mm:ss.
     */
    private final String doReturnCSVDate(boolean leadingdatezero, boolean dinformat) {
        if (dinformat) {
            return (leadingdatezero ?
                zFill(Integer.toString(month), 2) + "/" + zFill(Integer.toString(day), 2) + "/" + zFill(Integer.toString(year % 10000), 4)
                :
                month + "/" + day + "/" + year) +
            " " + zFill(Integer.toString(hour), 2) + ":" + zFill(Integer.toString(minute), 2) + ":" + zFill(Integer.toString(second), 2);
        }
        return (leadingdatezero ?
            zFill(Integer.toString(day), 2) + "." + zFill(Integer.toString(month), 2) + "." + zFill(Integer.toString(year % 10000), 4)
            :
            day + "." + month + "." + year) +
            " " + zFill(Integer.toString(hour), 2) + ":" + zFill(Integer.toString(minute), 2) + ":" + zFill(Integer.toString(second), 2);
    }


    /**
     * If this is a time range, a String like <code>13-13:00:00</code> will be returned containing the duration as days-hh:mm:ss. In other cases the
     * date will be returned in this format: <code>yyyy-mm-dd hh:mm:ss</code>.
     *
     * @return the date (or duration) formatted for log output.
     **/
    public String getLogFormatDate() {
        // Unlike toString and getCSVDate, hour 24 is printed as it stands.
        if (isdate()) {
            return zFill(Integer.toString(year % 10000), 4) + "-" + zFill(Integer.toString(month), 2) + "-" + zFill(Integer.toString(day), 2) + " " + zFill(Integer.toString(hour), 2) + ":" + zFill(Integer.toString(minute), 2) + ":" + zFill(Integer.toString(second), 2);
        } else {
            return Integer.toString(day) + "-" + zFill(Integer.toString(hour), 2) + ":" + zFill(Integer.toString(minute), 2) + ":" + zFill(Integer.toString(second), 2);
        }
    }


    /**
     * If this is a time range, a String like <code>13:130000</code> will be returned containing the duration as days:hhmmss. In other cases the date
     * will be returned in this format: <code>yyyymmddhhmmss</code>.
     *
     * @return the date (or duration) formatted for run-time needs.
     **/
    public String toString() {
        // Hour 24 is printed as 00 of the next day by normalizing a saved state and restoring it
        // afterward, so the output hour is always 00 to 23.
        if (isdate()) {
            String retval = null;
            if (hour == 24) {
                synchronized (this) {
                    backupState();
                    normalize();
                    retval = doReturnToStringDate();
                    restoreState();
                }
            } else {
                retval = doReturnToStringDate();
            }
            return retval;
        } else {
            return Integer.toString(day) + ":" + zFill(Integer.toString(hour), 2) + zFill(Integer.toString(minute), 2) + zFill(Integer.toString(second), 2);
        }
    }


    /**
     * year % 10000 keeps the output at 14 characters even for years above 9999.
     */
    private final String doReturnToStringDate() {
        return zFill(Integer.toString(year % 10000), 4) + zFill(Integer.toString(month), 2) + zFill(Integer.toString(day), 2) + zFill(Integer.toString(hour), 2) + zFill(Integer.toString(minute), 2) + zFill(Integer.toString(second), 2);
    }


    /**
     * Returns a copy in which hour 24 becomes 00:00 of the next day; any other value is copied
     * unchanged.
     */
    public EDate abandon24() {
        if (isrange()) {
            throw new IllegalStateException("Hour conversion for time ranges impossible");
        }
        EDate retval = new EDate(this);
        if (retval.hour == 24) {
            retval.normalize();
        }
        return retval;
    }


    /**
     * Returns a copy in which exactly 00:00:00 becomes hour 24 of the previous day, stepping the
     * month and year back when day or month reaches 0 and taking the new month's last day from the
     * table. The calc fields stay as copied, which still fits because hour 24 of the previous day
     * is the same instant as 00:00 of this one.
     */
    public EDate force24() {
        if (isrange()) {
            throw new IllegalStateException("Hour conversion for time ranges impossible");
        }
        EDate retval = new EDate(this);
        if (retval.hour == 0 && retval.minute == 0 && retval.second == 0) {
            retval.hour = 24;
            retval.day--;
            if (retval.day == 0) {
                retval.month--;
                if (retval.month == 0) {
                    retval.year--;
                    retval.month = 12;
                    retval.calcmonthlengths();
                }
                retval.day = retval.maxday[retval.month - 1];
            }
        }
        return retval;
    }



    /**
     * Hour 24 is converted first, then the fields are read as wall-clock time in LOCAL_ZONE.
     */
    public Date toDate() {
        EDate xx = abandon24();
        return new Date(xx.toEpoch());
    }


    /**
     * Reads the fields as wall-clock time in tz and replaces them with the UTC wall-clock time of
     * the same instant.
     */
    public void convertFromTimeZonetoUTC(TimeZone tz) {
        fromEpoch(toEpoch(tz), UTC_ZONE);
    }


    /**
     * The reverse: fields read as UTC and rewritten as the wall-clock time of that instant in tz.
     */
    public void convertFromUTCtoTimeZone(TimeZone tz) {
        fromEpoch(toEpoch(UTC_ZONE), tz);
    }

}
