package biz.wellenex.quarterback.util;

import java.util.Comparator;
import java.util.Locale;

public class LocaleComparator implements Comparator {
    /**
     * The comparator holds no state, so one shared instance serves all callers.
     */
    private static final LocaleComparator instance = new LocaleComparator();

    /**
     * @return the single instance
     */
    public static LocaleComparator getInstance() {
        return instance;
    }

    private LocaleComparator() {
    }

    /**
     * Compares Locales by their String form; anything else counts as equal.
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Null or non-Locale arguments give 0 instead of throwing.
        if (o1 instanceof Locale && o2 instanceof Locale) {
            return LocaleConverter.localeToString((Locale) o1)
                .compareTo(LocaleConverter.localeToString((Locale) o2));
        }
        return 0;
    }
}
