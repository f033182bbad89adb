/*
 * Holds one Gson-mapped page of comments: the total count, the next-page link and the items.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of a product's comments.
 */
public class ListComment {
    private int count;
    private String next;
    private List<Comment> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Comment> getResults() {
        return results;
    }

    /**
     * Replaces the page's list outright, while the count and next link stay as received.
     */
    public void setResults(List<Comment> results) {
        this.results = results;
    }
}
