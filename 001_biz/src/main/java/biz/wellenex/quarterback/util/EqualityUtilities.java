package biz.wellenex.quarterback.util;

/**
 * Helpers for comparing objects.
 */
public final class EqualityUtilities {

    private EqualityUtilities() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
