/*
 * Holds one Gson-mapped page of notifications and the link to the page after it.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of the activity feed.
 */
public class ListNotification {
    private int count;
    private String next;
    private List<Notification> results;

    public String getNext() {
        return next;
    }

    public List<Notification> getResults() {
        return results;
    }
}
