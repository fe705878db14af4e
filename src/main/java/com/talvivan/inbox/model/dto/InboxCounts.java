/*
 * Carries inbox totals that Gson reads from JSON: counts of inbox, waiting and expired items, plus
 * a per-entity breakdown held as EntityCount entries. The fields have no setters, so Gson fills
 * them by reflection, and a key missing from the JSON leaves its field null.
 */
package com.talvivan.inbox.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InboxCounts {

    public Long getExpiredCount() {
        return expiredCount;
    }

    public Long getInboxCount() {
        return inboxCount;
    }

    public ArrayList<EntityCount> getInboxEntitiesCount() {
        return inboxEntitiesCount;
    }

    public Long getWaitingCount() {
        return waitingCount;
    }

    @SerializedName("inboxCount")
    private Long inboxCount;
    @SerializedName("waitingCount")
    private Long waitingCount;
    @SerializedName("expiredCount")
    private Long expiredCount;
    @SerializedName("inboxEntitiesCount")
    private ArrayList<EntityCount> inboxEntitiesCount;
}
