/*
 * Paginated page of ProductBetLatestItem results with a count and next and previous page strings.
 */
package com.quamedor.onedollar.models;

import java.util.List;

public class ProductsBetLatestResponse {
    public int count;

    public String next;

    public String previous;

    public List<ProductBetLatestItem> results;
}
