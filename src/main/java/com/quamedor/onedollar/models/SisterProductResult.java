/*
 * Maps the combo-offer answer through Gson into public fields that callers read directly.
 */
package com.quamedor.onedollar.models;

import java.util.List;

/**
 * The combo offer after an order (shop/products/{id}/sister): free items to pick (data) and how
 * often the offer was swapped for cash. status is "succsess" when there is an offer.
 */
public class SisterProductResult {
    public String status;
    public List<Data> data;
    public int countSwap;

    /**
     * Each entry carries an id, a photo and a count, exactly as the server sends them.
     */
    public static class Data {
        public int id;
        public String photo;
        public int count;
    }
}
