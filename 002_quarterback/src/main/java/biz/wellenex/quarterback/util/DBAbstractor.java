/*
 * Builds SQL fragments for MySQL and Oracle dialects through static methods. init maps a JDBC
 * driver class name to a dialect id in the static field jdbcdriver, which all callers share, and
 * the dialect methods switch on it. Until init has recognized a name, jdbcdriver stays 0: most
 * dialect methods then throw IllegalStateException, getNow throws SQLException and nowLiteral
 * returns null. Both MySQL drivers get identical SQL everywhere. escBinary, makeSortString,
 * toUpperCase and trueOnZero do not depend on the driver.
 */
package biz.wellenex.quarterback.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Abstraction Layer for using different JDBC-Drivers (mySQL and Oracle).
 */

public class DBAbstractor {

    private DBAbstractor() {} // We don't generate instances.

    final static int JMS_MYSQL=1;
    final static int MM_MYSQL=2;
    final static int ORACLE=3;

    /**
     * 0 means no driver recognized yet.
     */
    static int jdbcdriver=0;


    /**
     * An unrecognized name changes nothing, so an earlier setting stays in force and nothing is
     * thrown.
     */
    public static void init (String drivername) throws SQLException {
        if (drivername.equals ("org.gjt.mm.mysql.Driver")) jdbcdriver = MM_MYSQL;
        else
        if (drivername.equals ("gwe.sql.gweMysqlDriver")) jdbcdriver = JMS_MYSQL;
        else
        if (drivername.equals ("oracle.jdbc.driver.OracleDriver")) jdbcdriver = ORACLE;
    }


    /**
     * Backslash-escapes NUL, single quote, double quote and backslash for a quoted SQL literal,
     * e.g. O'Brien becomes O\'Brien; null input returns null.
     */
    public static String escBinary (String s) {

        if (s==null) return null; else {

            StringBuffer sb = new StringBuffer();
            final char[] ca = s.toCharArray ();
            for (char c : ca) {

                switch (c) {
                    case 0:
                        sb.append ("\\0");
                        break;
                    case '\'':
                        sb.append ("\\'");
                        break;
                    case '"':
                        sb.append ("\\\"");
                        break;
                    case '\\':
                        sb.append ("\\\\");
                        break;
                    
                    default:
                        sb.append (c);
                        break;
                }
            }

            return sb.toString();
        }
    }


    /** Builds a lower case sort string without whitespace,
     *  with umlauts and sharp s replaced by plain letters.
     */

    public static String makeSortString (final String s) {
        StringBuffer retval = new StringBuffer ();
        char c;

        for (int i=0; i<s.length(); i++) {
            c = s.charAt (i);
            // Whitespace is dropped, so "Müller Sohn" becomes "mullersohn".
            if (Character.isWhitespace(c)) continue;

            // Lower-casing first lets upper-case umlauts map too; ß becomes a single s.
            if (Character.isUpperCase (c)) c = Character.toLowerCase (c);
            switch (c) {
                case  '\u00fc':  c = 'u'; break;
                case  '\u00f6':  c = 'o'; break;
                case  '\u00e4':  c = 'a'; break;
                case  '\u00df':  c = 's'; break;

            }
            retval.append (c);
        }

        return retval.toString ();
    }

    /**
     * Converts char by char with Character.toUpperCase, so the result does not depend on the
     * default locale and keeps its length; ß stays ß.
     */
    public static String toUpperCase (final String s) {

        StringBuffer retval = new StringBuffer();
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt (i);
            retval.append (Character.toUpperCase(c));
        }

        return retval.toString();
    }

    /** Executes <code>query</code> and returns true if the first column of
     *  the first record is 0 or if there is no record.*/
    
    public static boolean trueOnZero (Statement dbstmt, String query)
        throws SQLException {
        ResultSet rs = dbstmt.executeQuery (query);
        if (rs.next()) {
            // JDBC getInt returns 0 for SQL NULL, so a NULL value also yields true.
            int retval = rs.getInt (1);
            if (retval==0) return true;
            else return false;
        }
        return true; // No record counts as zero
    }
    
    public static EDate getNow (Statement dbstmt) throws SQLException {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                 {
                // Both dialects feed a string from the database into the EDate constructor;
                // Oracle's is formatted as YYYYMMDDHH24MISS.
                ResultSet rs = dbstmt.executeQuery ("select now()");
                if (rs.next()) {
                    return new EDate (rs.getString(1));

                }
                throw new SQLException ("Couldn't select now()");
            }
            case ORACLE: {
                ResultSet rs = dbstmt.executeQuery(
                    "select to_char(SYSDATE,'YYYYMMDDHH24MISS') from dual");

                if (rs.next()) {
                    return new EDate (rs.getString(1));
                }
                throw new SQLException ("Couldn't select now()");

            }
            default:
                throw new SQLException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * Returns null instead of throwing when no driver is recognized.
     */
    public static String nowLiteral() {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return "now()";
            case ORACLE:
                return "SYSDATE";
            default:
                return null;
        }
    }


    /** Converts EDate toString() to SQL-Date literal. */

    public static String sqlDate (EDate date) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                // MySQL takes EDate's string form directly as the literal.
                return date.toString();

            case ORACLE:
                // Oracle parses the same string with to_date, e.g. X becomes
                // to_date(X,'YYYYMMDDHH24MISS').
                return new StringBuffer().append("to_date(").
                    append(date.toString()).
                    append(",'YYYYMMDDHH24MISS')").toString();
            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }


    /** Formats a DATE/TIMESTAMP column expression as yyyymmddhhmmss.
     */

    public static String charDate (String s) {
        switch (jdbcdriver) {

            case MM_MYSQL:
            case JMS_MYSQL:
                // The column expression is returned unchanged for MySQL.
                return s;

            case ORACLE:
                return new StringBuffer().append("to_char(").
                    append(s).
                    append(",'YYYYMMDDHH24MISS')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }


    /** Formats a supplied EDate as yyyymmddhhmmss.
     */

    public static String charDate (EDate date) {
        // The null check comes before the driver switch, so null returns null even without init.
        if  (date==null) return null;

        switch (jdbcdriver) {
            case ORACLE:
                // Oracle nests sqlDate, giving to_char(to_date(...),'YYYYMMDDHH24MISS').
                return new StringBuffer().append("to_char(").
                    append(sqlDate(date)).
                    append(",'YYYYMMDDHH24MISS')").toString();

            case MM_MYSQL:
            case JMS_MYSQL:

                return date.toString ();
            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * For column t: MySQL hour(t), Oracle to_char(t,'HH24').
     */
    public static String hourOf (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer ("hour(").append (s).append(")").
                    toString();
            case ORACLE:
                return new StringBuffer ("to_char(").append (s).append
                    (",'HH24')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * For column t: MySQL minute(t), Oracle to_char(t,'MI').
     */
    public static String minuteOf (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer ("minute(").append (s).append(")").
                    toString();
            case ORACLE:
                return new StringBuffer ("to_char(").append (s).append
                    (",'MI')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * For column t: MySQL second(t), Oracle to_char(t,'SS').
     */
    public static String secondOf (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer ("second(").append (s).append(")").
                    toString();
            case ORACLE:
                return new StringBuffer ("to_char(").append (s).append
                    (",'SS')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * For column t: MySQL year(t), Oracle to_char(t,'YYYY').
     */
    public static String yearOf (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer ("year(").append (s).append(")").
                    toString();
            case ORACLE:
                return new StringBuffer ("to_char(").append (s).append
                    (",'YYYY')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    /**
     * For column t: MySQL dayofyear(t), Oracle to_char(t,'DDD').
     */
    public static String dayOfYearOf (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer ("dayofyear(").append (s).append(")").
                    toString();
            case ORACLE:
                return new StringBuffer ("to_char(").append (s).append
                    (",'DDD')").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }


    /** ESRQ-Handling */

    public static String esrq (String key, String s) {
        // Builds an equality condition key='s'; s is placed between the quotes exactly as given,
        // so callers must escape it beforehand.
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return new StringBuffer(String.valueOf(key)).append("='").append(s).
                    append("'").toString();

            case ORACLE:
                // Oracle stores empty strings as NULL, so an empty or null s for key name becomes
                // (name is null or name='').
                if (s==null || s.length()==0)
                    return new StringBuffer("(").append(key).
                    append(" is null or ").append(key).append("='')").toString();
                
                return new StringBuffer(String.valueOf(key)).append("='").append(s).
                    append("'").toString();

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }


    public static String esrp (String s) {
        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                return s;

            case ORACLE:
                // Oracle returns empty strings as NULL, so null becomes ""; MySQL passes values
                // through unchanged.
                return (s==null) ? "" : s;

            default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }

    public static String straightJoin () {

        switch (jdbcdriver) {
            case MM_MYSQL:
            case JMS_MYSQL:
                // MySQL's straight_join joins tables in FROM order; Oracle gets an empty string.
                return "straight_join";

            case ORACLE:
                return "";

        default:
                throw new IllegalStateException
                    ("JDBC driver not set in DBAbstractor.");
        }
    }
}
