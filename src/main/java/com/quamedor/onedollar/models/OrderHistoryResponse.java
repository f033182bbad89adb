/*
 * Holds one Gson-mapped page of order history with the link to the next page.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of the user's shop orders.
 */
public class OrderHistoryResponse {
    private int count;
    private String next;
    private List<OrderHistory> results;

    public String getNext() {
        return next;
    }

    public List<OrderHistory> getResults() {
        return results;
    }
}
