/*
 * Holds one Gson-mapped page of shop products and the link to the next page.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of shop items.
 */
public class ProductsResponse {
    private int count;
    private String next;
    private List<ProductItem> results;

    public String getNext() {
        return next;
    }

    public List<ProductItem> getResults() {
        return results;
    }
}
