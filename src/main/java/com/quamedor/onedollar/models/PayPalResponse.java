/*
 * Maps a PayPal confirmation through Gson. Only the nested response's id and state are read, and
 * getResponse returns null when that key is absent.
 */
package com.quamedor.onedollar.models;

/**
 * PayPal's PaymentConfirmation JSON; its "response" holds the payment's id and state ("approved").
 */
public class PayPalResponse {
    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private String id;
        private String state;

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }
    }
}
