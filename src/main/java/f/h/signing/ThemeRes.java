/*
 * Holds one style resource id as a shared constant.
 */
package f.h.signing;

public final class ThemeRes {
    public static final int THEME_STYLE = 2131886085;
}
