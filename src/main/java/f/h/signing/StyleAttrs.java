/*
 * Holds an attribute id array and constant indexes into it.
 */
package f.h.signing;

public final class StyleAttrs {
    public static final int[] ATTRS = {2130968622, 2130968623};
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
}
