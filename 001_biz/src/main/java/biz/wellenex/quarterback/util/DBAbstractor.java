package biz.wellenex.quarterback.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Methods to ease the use with different SQL data bases.
 * <em>Must be initialized via init()</em> before any other methods are required.
 */
public class DBAbstractor {

      static final int JMS_MYSQL = 1;
      static final int MM_MYSQL = 2;
      static final int ORACLE = 3;
      /**
       * 0 means init() was not called or matched no known driver. Most methods then throw
       * IllegalStateException, getNow throws SQLException, and nowLiteral returns null.
       */
      static int jdbcdriver = 0;

      private DBAbstractor() {
      }

      public static void init(String drivername) throws SQLException {

            // An unknown driver name leaves the previous setting untouched. A null name throws a
            // NullPointerException.
            if (drivername.equals("org.gjt.mm.mysql.Driver") || drivername.equals("com.mysql.jdbc.Driver")) {
                  jdbcdriver = MM_MYSQL;
            } else if (drivername.equals("gwe.sql.gweMysqlDriver")) {
                  jdbcdriver = JMS_MYSQL;
            } else if (drivername.equals("oracle.jdbc.driver.OracleDriver")) {
                  jdbcdriver = ORACLE;
            }
      }

      /** escapes certain characters in binary data so that we can put it into
       * a MySQL database without producing a corrupt SQL statement.
       */
      public static String escBinary(String s) {

            if (s == null) {
                  return null;
            }
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < s.length(); i++) {
                  char c = s.charAt(i);

                  switch (c) {

                        // NUL is written as backslash followed by '0'.
                        case 0:
                              //Must be escaped for 'mysql'
                              sb.append("\\0");
                              break;
                        case '\\':
                              sb.append("\\\\");
                              break;
                        case '\'':
                              sb.append("\\'");
                              break;
                        case '"':               //Better safe than sorry
                              sb.append("\\\"");
                              break;
                        default:
                              sb.append(c);
                  }
            }
            return sb.toString();
      }

      /** Creates a "simplified" version of the string with whithespaces, umlauts
       * and case sensitivity removed. The string can then be used to look up
       * values sorted on that key.
       */
      public static String makeSortString(String s) {
            StringBuffer retval = new StringBuffer();

            for (int i = 0; i < s.length(); i++) {
                  char c = s.charAt(i);

                  if (!Character.isWhitespace(c)) {
                        if (Character.isUpperCase(c)) {
                              // Lowering first lets upper-case umlauts fall into the cases below.
                              // For example, "Straße Ä" becomes "strasea", with ß reduced to a
                              // single 's'.
                              c = Character.toLowerCase(c);
                        }
                        switch (c) {
                              case '\u00e4':
                                    c = 'a';
                                    break;
                              case '\u00f6':
                                    c = 'o';
                                    break;
                              case '\u00fc':
                                    c = 'u';
                                    break;
                              case '\u00df':
                                    c = 's';
                                    break;
                        }

                        retval.append(c);
                  }
            }

            return retval.toString();
      }

      /**
       * convert String to upper case
       * @param s a string
       * @return s s converted to uppercase
       */
      public static String toUpperCase(String s) {
            // Converts char by char, so the length never changes. Unlike String.toUpperCase, 'ß'
            // stays 'ß' instead of becoming "SS".
            StringBuffer retval = new StringBuffer();

            for (int i = 0; i < s.length(); i++) {
                  retval.append(Character.toUpperCase(s.charAt(i)));
            }

            return retval.toString();
      }

      /**
       * Quite simple-minded generic implementation which executes some
       * query and returns true if first variable in first line of result
       * is zero or no line is returned.
       */
      public static boolean trueOnZero(Statement dbstmt, String query)
         throws SQLException {

            ResultSet rs = dbstmt.executeQuery(query);

            if (rs.next()) {
                  // An SQL NULL reads as 0 through getInt, so it also yields true.
                  int retval = rs.getInt(1);

                  return retval == 0;
            }

            return true;
      }

      /* Extracts the current point in time from the database
       */
      public static EDate getNow(Statement dbstmt) throws SQLException {

            ResultSet rs;

            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        // For MySQL the string from now() is passed to EDate as it is. For Oracle
                        // it is first formatted as YYYYMMDDHH24MISS.
                        rs = dbstmt.executeQuery("select now()");

                        if (rs.next()) {
                              return new EDate(rs.getString(1));
                        }
                        break;

                  case ORACLE:
                        rs = dbstmt.executeQuery("select to_char(SYSDATE,'YYYYMMDDHH24MISS') from dual");

                        if (rs.next()) {
                              return new EDate(rs.getString(1));
                        }
                        break;

                  default:

                        throw new SQLException("JDBC driver not set in DBAbstractor.");
            }

            // Reached only when the query returned no row.
            throw new SQLException("Couldn't select now()");
      }

      /** Extracts a date from the ResultSet at the given index and returns
       * it as an EDate object.
       */
      public static EDate getEDate(ResultSet rs, int idx)
         throws SQLException {

            return new EDate(rs.getString(idx));
      }

      /**
       * Only these three exceptions yield null; any other runtime exception propagates.
       */
      public static EDate getEDateOrNull(ResultSet rs, int idx) {
            try {
                  return getEDate(rs, idx);
            } catch (NullPointerException npe) {
            } catch (NumberFormatException nfe) {
            } catch (SQLException sqe) {
            }

            return null;
      }

      public static EDate getEDateOrCurrent(ResultSet rs, int idx) {
            try {
                  return getEDate(rs, idx);
            } catch (NullPointerException npe) {
            } catch (NumberFormatException nfe) {
            } catch (SQLException sqe) {
            }

            return new EDate();
      }

      public static EDate getEDateOrAlternative(ResultSet rs, int idx,
         EDate alternative) {

            try {
                  return getEDate(rs, idx);
            } catch (Exception e) {
            }

            return alternative;
      }

      /** Create a new EDate from alternative instead of returning it, so changes
       * on the alternative does not have influence on the returned value.
       */
      public static EDate getEDateOrCopiedAlternative(ResultSet rs, int idx,
         EDate alternative) {
            try {
                  return getEDate(rs, idx);
            } catch (Exception e) {
            }

            return new EDate(alternative);
      }

      /** Extracts an EDate form a ResultSet and tries to put it in map.
       * If retrieval of date fails nothing happens, null is not put in
       * map.
       */
      public static void putEDateIfAvailable(Map m, Object key, ResultSet rs, int idx) {
            try {
                  m.put(key, getEDate(rs, idx));
            } catch (Exception e) {
            }
      }

      /** Extracts an EDate form a ResultSet and tries to put it in map.
       * If retrieval of date fails a runtime exception is thrown.
       */
      public static void putEDate(Map m, Object key, ResultSet rs, int idx) {
            try {
                  m.put(key, getEDate(rs, idx));
            } catch (SQLException sqe) {
                  // Rethrown unchecked so callers need no throws clause; the message keeps the
                  // original exception.
                  throw new NullPointerException("SQE originally: " + sqe);
            }
      }

      /** SQL literal for the current date.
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

      /** Representation of a date.
       */
      public static String sqlDate(EDate d) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return d.toString();
                  case ORACLE:
                        // d.toString() is inserted as it is into to_date, giving
                        // to_date(<d>,'YYYYMMDDHH24MISS').
                        return "to_date(" + d.toString() + ",'YYYYMMDDHH24MISS')";
                  default:
                        throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
            }
      }

      /** Representation of a date for the client platform.
       */
      public static String charDate(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return s;
                  case ORACLE:
                        return
                           "to_char(" + s + ",'YYYYMMDDHH24MISS')";
                  default:
                        throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
            }
      }

      /** Representation of a date for the client platform.
       */
      public static String charDate(EDate ed) {
            if (ed == null) {
                  return null;
            }
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:

                        return ed.toString();
                  case ORACLE:

                        // sqlDate turns the EDate into an Oracle date, and to_char turns it back
                        // into a string of the same format.
                        return "to_char(" + sqlDate(ed) + ",'YYYYMMDDHH24MISS')";
                  default:

                        throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
            }
      }

      public static String hourOf(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return "hour(" + s + ")";
                  case ORACLE:
                        return "to_char(" + s + ",'HH24')";
            }
            // Reached only when no case returned, i.e. when the driver is not set. The same holds
            // for the methods below.
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      public static String minuteOf(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return "minute(" + s + ")";
                  case ORACLE:
                        return "to_char(" + s + ",'MI')";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      public static String secondOf(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return "second(" + s + ")";
                  case ORACLE:
                        return "to_char(" + s + ",'SS')";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      public static String yearOf(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return "year(" + s + ")";
                  case ORACLE:
                        return "to_char(" + s + ",'YYYY')";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      public static String dayOfYearOf(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return "dayofyear(" + s + ")";
                  case ORACLE:
                        return "to_char(" + s + ",'DDD')";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      /** <b>E</b>valuate <b>S</b>tring <b>R</b>equest, <b>Q</b>uestion form:
       * Creates a string equality expression between key and s.
       * For Oracle a null or empty s matches both null and empty values
       * of key.
       */
      public static String esrq(String key, String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        // For example, esrq("n", "O'Hara") gives n='O\'Hara' for MySQL and
                        // n='O''Hara' for Oracle.
                        return key + "='" + escBinary(s) + "'";
                  case ORACLE:
                        if (s == null || s.length() == 0) {
                              // Oracle stores an empty string as NULL, so both forms must match.
                              return "(" + key + " is null or " + key + "='')";
                        }
                        return key + "='" + quoteOracle(s) + "'";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      /** Doubles single quotes so that s can stand inside an Oracle string literal.
       */
      private static String quoteOracle(String s) {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < s.length(); i++) {
                  char c = s.charAt(i);

                  if (c == '\'') {
                        sb.append('\'');
                  }
                  sb.append(c);
            }
            return sb.toString();
      }

      /** <b>E</b>valuate <b>S</b>tring <b>R</b>equest, <b>P</b>arameter form:
       * Returns s unchanged; for Oracle, which does not differentiate
       * between null and empty strings, null is turned into an empty string.
       */
      public static String esrp(String s) {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        return s;
                  case ORACLE:
                        return s == null ? "" : s;
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }

      /** <p>Straight join is a method to convey the MySQL-driver that it must
       * execute the query in the sequence written in the query itself instead
       * of optimising the query. (In certain circumstances the optimisation
       * leads to a slower query.)</p>
       * <p>There is no mechanism in Oracle to fix the sequence of the tables,
       * so this method returns an empty string there.</p>
       */
      public static String straightJoin() {
            switch (jdbcdriver) {
                  case MM_MYSQL:
                  case JMS_MYSQL:
                        // For Oracle an empty string is returned, so the caller can concatenate
                        // the result into the query in either case.
                        return "straight_join";
                  case ORACLE:
                        return "";
            }
            throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
      }
}
