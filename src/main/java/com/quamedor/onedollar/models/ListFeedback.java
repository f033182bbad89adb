/*
 * Holds one Gson-mapped page of feedback items, read only through getResults.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of a user's ratings.
 */
public class ListFeedback {
    private int count;
    private String next;
    private List<Feedback> results;

    public List<Feedback> getResults() {
        return results;
    }
}
