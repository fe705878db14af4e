package com.talvivan.inbox.utils.menu;

import android.content.Context;

import com.talvivan.inbox.signe.R;

/**
 * The inbox folders, in drawer order: the key is the folder type the server knows, and the icon
 * is the drawer row's.
 */
public enum InboxFolder {
    INBOX("INBOX", android.R.drawable.ic_menu_agenda, R.string.inbox_folder_inbox),
    WAITING("WAITING", android.R.drawable.ic_menu_recent_history, R.string.inbox_folder_waiting),
    EXPIRED("EXPIRED", android.R.drawable.ic_menu_close_clear_cancel, R.string.inbox_folder_expired),
    COMPLETED("COMPLETED", android.R.drawable.ic_menu_save, R.string.inbox_folder_completed);

    private final String key;
    private final int icon;
    private final int label;

    InboxFolder(String key, int icon, int label) {
        this.key = key;
        this.icon = icon;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public int getIcon() {
        return icon;
    }

    public String getLabel(Context context) {
        return context.getString(label);
    }
}
