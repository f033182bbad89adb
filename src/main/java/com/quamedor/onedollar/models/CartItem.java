/*
 * Maps one page of a paged product list from JSON through Gson, which fills the private fields by
 * their names. The getters expose the page's items and its neighbour links.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * A page of products; next and previous are absolute links, null at either end.
 */
public class CartItem {
    private int count;
    private String next;
    private String previous;
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getPrevious() {
        return previous;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }
}
