/*
 * Each check returns false for null input, and each substring cut returns its input unchanged when
 * that is null or empty.
 */
package app.store;

/**
 * String checks and cuts with commons-lang semantics: null-safe, null in gives null out.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNotBlank(CharSequence text) {
        // trim drops only characters up to U+0020, so spaces and tabs count as blank but a
        // non-breaking space does not.
        return text != null && text.toString().trim().length() > 0;
    }

    public static boolean contains(CharSequence text, CharSequence search) {
        return text != null && search != null && text.toString().contains(search);
    }

    public static boolean containsIgnoreCase(CharSequence text, CharSequence search) {
        // Both sides are lower-cased with the default locale before the search.
        return text != null && search != null
                && text.toString().toLowerCase().contains(search.toString().toLowerCase());
    }

    public static String substringBefore(String text, String separator) {
        // A null separator returns the text whole; an empty one is found at index 0, so
        // substringBefore("a.b", "") gives "".
        if (isEmpty(text) || separator == null) {
            return text;
        }
        int index = text.indexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    public static String substringAfter(String text, String separator) {
        if (isEmpty(text)) {
            return text;
        }
        // Unlike substringBefore, a null or unfound separator gives "" here; an empty separator is
        // found at 0 and returns the whole text.
        if (separator == null) {
            return "";
        }
        int index = text.indexOf(separator);
        return index < 0 ? "" : text.substring(index + separator.length());
    }

    public static String substringBeforeLast(String text, String separator) {
        // An empty separator returns the text unchanged instead of cutting at its end.
        if (isEmpty(text) || isEmpty(separator)) {
            return text;
        }
        int index = text.lastIndexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    public static String join(Object[] parts, String separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Null parts add nothing but still get separators: {"a", null, "b"} with "," gives
            // "a,,b". A null separator joins with no gaps.
            if (i > 0 && separator != null) {
                joined.append(separator);
            }
            if (parts[i] != null) {
                joined.append(parts[i]);
            }
        }
        return joined.toString();
    }

    /** The trimmed text, or null when that is empty. */
    public static String trimToNullable(String text) {
        // "  " trims to empty and gives null; " x " gives "x".
        String trimmed = text == null ? null : text.trim();
        return isEmpty(trimmed) ? null : trimmed;
    }
}
