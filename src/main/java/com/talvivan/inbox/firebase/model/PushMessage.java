package com.talvivan.inbox.firebase.model;

import android.content.Context;
import android.os.Bundle;

import com.talvivan.inbox.adapter.ListItem;

import java.io.Serializable;
import java.util.List;

/**
 * A push notification's data, as it reaches the launcher's extras: the entity, folder and request
 * it is about.
 */
public class PushMessage implements Serializable {

    private final Long entityId;
    private final String folder;
    private final Long messageId;

    public PushMessage(Bundle extras) {
        entityId = readLong(extras, "entityId");
        folder = extras.get("folder") == null ? null : String.valueOf(extras.get("folder"));
        messageId = readLong(extras, "messageId");
    }

    /** Push data arrives as text; a number put by the app itself is taken as it is. */
    private static Long readLong(Bundle extras, String key) {
        Object value = extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getFolder() {
        return folder;
    }

    public Long getMessageId() {
        return messageId;
    }

    /**
     * The drawer row of this message's folder: with entity inboxes, the row of its entity in that
     * folder; else the folder's row. The first row when none matches.
     */
    public int getSelectedPosition(Context context, List<ListItem> items, boolean entitiesEnabled) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            boolean sameFolder = folder != null && folder.equalsIgnoreCase(item.getSubtitle());
            boolean sameEntity = !entitiesEnabled || (entityId != null && entityId.equals(item.getId()));
            if (sameFolder && sameEntity) {
                return i;
            }
        }
        return 0;
    }
}
