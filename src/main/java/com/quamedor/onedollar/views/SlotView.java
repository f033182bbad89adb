/*
 * Shows one slot as a centred white label whose text and background colour follow the state passed
 * to setData; getCurrentType returns that state.
 */
package com.quamedor.onedollar.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.CommonUtil;

/**
 * One cat slot of the claim tab. The server's slot state is a SlotType value: EMPTY waits for a
 * cat (time is when it comes, shown as a countdown), SPIN holds a cat to spin for coins, FULL is
 * a full cage to uncage.
 */
public class SlotView extends TextView {

    public enum SlotType {
        Unknown(-1), EMPTY(0), SPIN(1), FULL(2);

        public int mValue;

        SlotType(int value) {
            mValue = value;
        }
    }

    /**
     * Holds the raw state from the last setData call, and -1 before the first call.
     */
    private int mCurrentType = SlotType.Unknown.mValue;

    public SlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setData(int slotState, String time, String now) {
        mCurrentType = slotState;
        if (slotState == SlotType.SPIN.mValue) {
            setText(R.string.spin);
            setBackgroundColor(Color.parseColor("#4CAF50"));
        } else if (slotState == SlotType.FULL.mValue) {
            setText(R.string.slot_full);
            setBackgroundColor(Color.parseColor("#FF9800"));
        } else {
            // Any state other than SPIN or FULL, including EMPTY, Unknown or an unexpected value,
            // shows the text built from now and time, or nothing when time is null.
            setText(time == null ? "" : CommonUtil.getDailyTimeLeft(now, time, false));
            setBackgroundColor(Color.parseColor("#9E9E9E"));
        }
    }

    public int getCurrentType() {
        return mCurrentType;
    }
}
