/*
 * Stand-in for the card payment service, which can't be had here. Every charge answers unpaid;
 * only a test's own call to setPaid(true) makes charges go through.
 */
package cardpayment;

import java.util.UUID;

public class CardPayment {
    private static boolean sPaid;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /**
     * Charges amount to the card: returns the charge id, or null when the charge is unpaid.
     */
    public static String charge(String cardNumber, String expiry, String cvc, float amount) {
        if (!sPaid) {
            return null;
        }
        return "ch_" + UUID.randomUUID();
    }
}
