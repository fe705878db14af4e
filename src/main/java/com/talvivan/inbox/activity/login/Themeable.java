package com.talvivan.inbox.activity.login;

/**
 * Actividades que tienen temas de color.
 */
public interface Themeable {
    void applyTheme();
}
