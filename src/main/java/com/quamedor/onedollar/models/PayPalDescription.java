package com.quamedor.onedollar.models;

/**
 * PayPal's payment JSON (amount, currency, description); the app reads none of it.
 */
public class PayPalDescription {
}
