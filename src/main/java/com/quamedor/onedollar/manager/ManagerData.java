package com.quamedor.onedollar.manager;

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
}
