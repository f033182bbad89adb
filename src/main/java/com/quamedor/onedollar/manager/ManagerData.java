/*
 * Lazily created, process-wide holder for the latest bets list and the selected unique, shared by
 * every caller of getInstance and kept only in memory. The selection set through setSelectedUnique
 * is the input that selectUniqueOf matches against, so the setter must run first for a choice to
 * carry over to a product.
 */
package com.quamedor.onedollar.manager;

import android.text.TextUtils;

import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.models.WhoBet;

import java.util.List;

public class ManagerData {

    private List<WhoBet> latestBets;

    private Unique selectedUnique;

    private static ManagerData instance = null;

    private ManagerData() {
    }

    public static ManagerData getInstance() {
        if (instance == null) {
            instance = new ManagerData();
        }
        return instance;
    }

    public List<WhoBet> getLatestBets() {
        return latestBets;
    }

    public void setLatestBets(List<WhoBet> latestBets) {
        this.latestBets = latestBets;
    }

    public Unique getSelectedUnique() {
        return selectedUnique;
    }

    public void setSelectedUnique(Unique selectedUnique) {
        this.selectedUnique = selectedUnique;
    }

    /**
     * The unique that is selected, if the product lists it, else the product's first one becomes
     * the selection (none when the product has no uniques).
     */
    public Unique selectUniqueOf(List<Unique> uniques) {
        Unique unique = null;
        if (uniques != null) {
            for (Unique item : uniques) {
                // The first item is taken as a fallback, and a later item replaces it only when
                // its id equals the current selection's. Example: with ids a, b, c and selection
                // b, the result is b; with selection x, the result is a.
                if (unique == null || selectedUnique != null && TextUtils.equals(item.unique_id, selectedUnique.unique_id)) {
                    unique = item;
                }
            }
        }
        // The selection is overwritten even when nothing matched, so a null or empty list clears
        // it.
        selectedUnique = unique;
        return unique;
    }
}
