/*
 * Enum giving each daily entry and each slot a fixed integer code in its public value field: 1 and
 * 2 for daily, 10 to 40 for slots.
 */
package com.quamedor.onedollar.models;

public enum CatSlotPosition {
    DAILY_1(1),
    DAILY_2(2),
    SLOT_1(10),
    SLOT_2(20),
    SLOT_3(30),
    SLOT_4(40);

    public int value;
    CatSlotPosition(int val) {
        this.value = val;
    }
    }
