package biz.wellenex.quarterback.util;

import java.io.Serializable;

/**
 * A placeholder for null where null cannot be stored (e.g. as a value in a Hashtable or on the wire).
 * Every Null equals every other.
 */
public class Null implements Serializable {

    public static final Null NULL = new Null();

    public Null() {
    }

    public boolean equals(Object o) {
        return o instanceof Null;
    }

    public int hashCode() {
        return 0;
    }

    public String toString() {
        return "null";
    }
}
