/*
 * Holds one Gson-mapped page of messages with its count and next link.
 */
package com.quamedor.onedollar.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of private messages about one product, newest page first.
 */
public class ListMessage {
    private int count;
    private String next;
    /**
     * The list stays empty when the JSON has no results key, so getResults then returns an empty
     * list rather than null.
     */
    private List<Message> results = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Message> getResults() {
        return results;
    }
}
