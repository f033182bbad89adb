/*
 * Stand-in for Google Play in-app billing, which can't be had here. Every purchase answers
 * unpaid; only a test's own call to setPaid(true) makes purchases go through.
 */
package billing;

import java.util.UUID;

public class InAppBilling {
    private static boolean sPaid;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /**
     * Buys one sku: returns its order id and purchase token, or null when the purchase is unpaid.
     */
    public static String[] purchase(String sku) {
        if (!sPaid) {
            return null;
        }
        return new String[]{"GPA." + UUID.randomUUID(), sku + "." + UUID.randomUUID()};
    }
}
