package biz.wellenex.quarterback.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Computes hotkeys for lists of message texts, trying to give each entry a
 * unique character.
 */
public class Hotkeys {
    /**
     * Shared by every instance. computeMD5 resets it before each use, so two sums are never
     * computed on it at the same time without outside locking.
     */
    final private static transient MessageDigest md;
    static {
        // Assigned through a local so the final field is set exactly once, on both the success and
        // the failure path.
        MessageDigest the_md;
        try {
            the_md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            the_md = null;
            /**
             * This is BAD, we will not be able to cache the inputs used to
             * compute {@link Hotkeys}.
             */
        }
        md = the_md;
    }

    private transient ResourceBundle rb;

    /**
     * Loaded lazily and kept transient, so a deserialized instance fetches the bundle again on
     * first use.
     */
    private ResourceBundle getRB() {
        if (rb == null) {
            rb = RB.getBundle(this);
        }
        return rb;
    }

    /**
     * 
     * @return String containing the default characters for allowed keys, set
     *         from the resource bundle.
     */
    public String getDefaultAllowedKeys() {
        return (getRB().getString("allowedkeys.default"));
    }

    /**
     * Reorder the characters of a String so that the characters at the start
     * of words come first, followed by the other characters.
     * 
     * @param original
     *            The String to analyze.
     * @param allowed
     *            Characters from original to use in further processing
     * @return null if original is null, otherwise the lowercased allowed
     *         letters of original without duplicates, word-start characters
     *         first.
     */
    private String reorderChars(String original, String allowed) {
        if (original == null) {
            return null;
        }

        // Lowercased before the allowed check, so only lowercase characters in allowed can ever
        // match.
        original = original.toLowerCase();

        StringBuffer firstchars = new StringBuffer();
        StringBuffer followchars = new StringBuffer();

        // Starts true so the first character of the text counts as a word start.
        boolean lastwaswhitespace = true;
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (Character.isWhitespace(c)) {
                lastwaswhitespace = true;
                continue;
            }
            if (Character.isLetter(c) && allowed.indexOf(c) >= 0) {
                if (lastwaswhitespace) {/** All characters at word-starts... */
                    if (firstchars.indexOf(Character.toString(c)) < 0) {
                        /**
                         * Keep first occurrence, drop all duplicates within
                         * words...
                         */
                        firstchars.append(c);
                    }
                } else {
                    // A character already seen at a word start is not queued again here. A
                    // character seen here first and later at a word start lands in both buffers,
                    // which the final pass removes.
                    if (firstchars.indexOf(Character.toString(c)) < 0
                            && followchars.indexOf(Character.toString(c)) < 0) {
                        /**
                         * ...but only take each duplicate once.
                         */
                        followchars.append(c);
                    }
                }
            }
            // Any non-whitespace character, including punctuation and digits, ends the word start.
            // In "(save" the 's' is therefore a following character.
            lastwaswhitespace = false;
        }
        firstchars.append(followchars);

        // Fill finalchar with firstchars without dupes.
        StringBuffer finalchars = new StringBuffer();
        // Example: "ab ba" gives firstchars "ab" and followchars "b". Joined that is "abb", which
        // comes out as "ab" here.
        for (int i = 0; i < firstchars.length(); i++) {
            if (finalchars.indexOf(Character.toString(firstchars.charAt(i))) < 0) {
                /**
                 * Keep startposition but drop all dupes
                 */
                finalchars.append(firstchars.charAt(i));
            }
        }
        return finalchars.toString();
    }

    /**
     * Compute MD5 sum for a list of items to remember the results for. The
     * List is supposed to contain only Strings and null.
     * 
     * @param entries
     *            List of objects containing Strings or null that should be used
     *            as input.
     * @param allowed
     *            If not null, this String is also used as input.
     * @return Base64 encoded MD5-Sum.
     */
    private String computeMD5(List entries, String allowed) {
        // Null entries add nothing to the sum, and the allowed string is hashed only when it is
        // not null.
        md.reset();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            String s;
            s = (String) it.next();
            if (s != null) {
                md.update(s.getBytes());
            }
        }
        if (allowed != null) {
            md.update(allowed.getBytes());
        }
        return (Base64.toBase64(md.digest()));
    }

    /**
     * A non-persistent cache mapping items of an element Symbol to MD5 sums
     * (encoded as Base64 Strings) and the returned hotkey list.
     */
    private Map cache = new HashMap();

    /**
     * Get possible hotkeys for a list of message items
     * 
     * @param element
     *            A String describing the element to use as key for caching.
     * @param entries
     *            The List of items to work on
     * @param allowed
     *            A String containing all characters to be tried for getting
     *            hotkeys.
     * @return A list representing the found hotkeys. The ordering of the items
     *         corresponds to entries. The items will all have length 0 or 1.
     * 
     * @see #computeHotkeys(List, String)
     */
    public List getHotkeys(String element, List entries, String allowed) {
        // The sum covers entries and allowed but not element. The element only picks the cache
        // slot, which holds one result that a different input replaces.
        String md5 = this.computeMD5(entries, allowed);
        Map cachecontent = (Map) cache.get(element);
        if (cachecontent != null && md5.equals(cachecontent.get("MD5"))) {
            /**
             * cache hit
             */
            return (List) cachecontent.get("KEYS");
        }
        /**
         * No cache hit, actually compute Hotkeys
         */
        if (cachecontent == null) {
            cachecontent = new HashMap();
            cache.put(element, cachecontent);
        }
        List keys = computeHotkeys(entries, allowed);
        cachecontent.put("KEYS", keys);
        cachecontent.put("MD5", md5);
        return keys;
    }

    /**
     * Used to adjust an allowed String passed to getHotkeys
     * 
     * @param hotkeys
     *            The List as returned from getHotkeys
     * @param allowed
     *            The String that was passed while computing the hotkeys
     * @return String containing allowed without one occurrence of each hotkey.
     */
    public String shrinkAllowed(List hotkeys, String allowed) {
        // Empty strings from the relaxed search are skipped. For each hotkey, only its first
        // occurrence in allowed is removed.
        StringBuffer sb = new StringBuffer(allowed);
        Iterator it = hotkeys.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            if (s == null || s.length() != 1) {
                continue;
            }
            int pos = sb.indexOf(s);
            if (pos < 0 || pos >= sb.length()) {
                continue;
            }
            sb.deleteCharAt(pos);
        }
        return sb.toString();
    }

    /**
     * Compute hotkeys for a List of Message Elements, trying to select unique
     * characters for each message item. The result is structured as a List
     * containing items as the List which is used as parameter for this
     * function, with the difference that each item is a String of length 0 or
     * 1. If it is of length one, the one character of this string is assumed to
     * be unique within the hotkeys list returned.
     * 
     * @param entries
     *            A List of Strings
     * @param allowed
     *            A String with Character (Unicode) members which may be used
     *            for hotkeys. If null, use the resource bundle default value.
     * @return a List of Strings of length 0 or 1 respectively.
     */
    private List computeHotkeys(List entries, String allowed) {
        // An empty list is answered without reading allowed or the resource bundle.
        if (entries.size() == 0) {
            return new LinkedList();
        }
        if (allowed == null) {
            allowed = this.getDefaultAllowedKeys();
        }
        List charcentered = new LinkedList();
        Iterator reorderstuff = entries.iterator();
        while (reorderstuff.hasNext()) {
            charcentered.add(reorderChars((String) reorderstuff.next(), allowed));
        }
        List retval = null;
        /**
         * Limit search for cases a problem is not calculable ever.
         */
        if (allowed.length() >= entries.size()) {
            FindCounter fc = new FindCounter(20000);
            retval = computeRemainingHotkeys(charcentered, allowed, false, fc);
        }
        if (retval == null) {
            // In relaxed mode no call returns null, so the first usable character of each entry is
            // taken without backtracking. This needs no limit.
            retval = computeRemainingHotkeys(charcentered, allowed, true, null);
        }
        return retval;
    }

    /**
     * Search recursively for hotkeys in list. This is a help for
     * computeHotkeys, and for a correct computing handed a charcentered list
     * from there. Therefore the rules for the items are the same as for
     * computeHotkeys.
     * 
     * @param remaining
     *            The items still to process. The first element is processed,
     *            then this is called recursively for the rest.
     * @param allowed
     *            A String with Character (Unicode) members which may be used
     *            for hotkeys.
     * @param relaxed
     *            If false, require that all items get a character that is in
     *            the allowed string. If true, give those without any an empty
     *            String.
     * @param fc
     *            A counter that may overrun to abort the search; if null, the
     *            search is not limited.
     * @return null if no suitable hotkeys could be found under these
     *         restrictions, a List of Strings of length 0, 1 otherwise.
     */
    private List computeRemainingHotkeys(List remaining, String allowed,
            boolean relaxed, FindCounter fc) {
        // The counter is shared by the whole search, so it counts every recursive call, not the
        // depth.
        if (fc != null && fc.incCounterOverrunsMaxValue()) {
            // No result for this path.
            return null;
        }

        // Callers only pass non-empty lists. A null entry skips the loop and is treated as having
        // no usable characters.
        String car = (String) remaining.get(0);
        List cdr = remaining.subList(1, remaining.size());
        for (int i = 0; car != null && i < car.length(); i++) {
            char key = car.charAt(i);
            // The chosen character is removed from allowed for the rest of the list, which keeps
            // keys unique. For example, allowed "abc" with key 'b' passes "ac" on.
            int pos = allowed.indexOf(key);
            if (pos > -1) {
                if (cdr.size() > 0) {
                    List remainingresult = computeRemainingHotkeys(cdr,
                            allowed.substring(0, pos)
                                    + allowed.substring(pos + 1, allowed.length()),
                            relaxed, fc);
                    if (remainingresult != null) {
                        // The tail result is a LinkedList, so prepending builds the list in entry
                        // order.
                        remainingresult.add(0, Character.toString(key));
                        return remainingresult;
                    }
                    /**
                     * We won't be able to compute anything for this case.
                     * Perhaps for a character later on.
                     */
                } else {
                    // Bottom of recursion
                    List retval = new LinkedList();
                    retval.add(Character.toString(key));
                    return retval;
                }
            }
        }
        if (!relaxed) {
            /**
             * Consider this Set of hotkeys for non-relaxed situation, bad
             */
            return null;
        }
        // Add one empty String for this item we couldn't compute hotkeys for
        List remainingresult;
        if (cdr.size() > 0) {
            remainingresult = this.computeRemainingHotkeys(cdr, allowed, relaxed, fc);
        } else {
            remainingresult = new LinkedList();
        }
        // The empty string keeps the result aligned index by index with entries.
        remainingresult.add(0, "");
        return remainingresult;
    }

    /**
     * This class counts up to a certain number and then reports that it
     * overruns...
     */
    private class FindCounter {
        private int myvalue, maxvalue;

        public FindCounter(int maxx) {
            maxvalue = maxx;
            myvalue = 0;
        }

        /**
         * Call this modifying method once per loop cycle to track for overruns.
         * Returns true once the maximum value has been exceeded.
         */
        public boolean incCounterOverrunsMaxValue() {
            // With maxvalue 20000, the 20001st call is the first to report an overrun.
            myvalue++;
            return (maxvalue < myvalue);
        }
    }
}
