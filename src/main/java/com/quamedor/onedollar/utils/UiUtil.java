/*
 * Small UI helpers: toasts, a single-choice dialog, dp-to-pixel conversion, and spanString, which
 * colours and optionally scales one substring of a TextView's text while keeping the spans set by
 * earlier calls on the same text.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.quamedor.onedollar.application.OneDollarApplication;

public class UiUtil {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(String message) {
        // Uses the application context, so it can be called where no Activity is at hand.
        Toast.makeText(OneDollarApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showSingleChoiceDialog(Context context, String title, String[] items, int checkedItem,
                                              DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // A checkedItem of -1 leaves no item checked; tapping an item calls listener with that
        // item's index and does not close the dialog by itself.
        builder.setSingleChoiceItems(items, checkedItem, listener).show();
    }

    public static float dpToPx(Context context, int dp) {
        // Multiplies dp by the display density, so 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPxInt(Context context, int dp) {
        return Math.round(dpToPx(context, dp));
    }

    public static void spanString(TextView textView, String fullText, String part, int color, Object span) {
        spanString(textView, fullText, part, color, 1f, span);
    }

    /**
     * Shows fullText with the first occurrence of part in the given colour, scaled by sizeScale, and
     * with span (when not null) on it too. Spans already on the view's same text are kept, so one
     * text can be highlighted in several places by successive calls.
     */
    public static void spanString(TextView textView, String fullText, String part, int color, float sizeScale, Object span) {
        CharSequence current = textView.getText();
        // Reusing the current text keeps the spans from earlier calls, while a different text
        // starts over with no spans.
        SpannableString text = current != null && fullText.equals(current.toString())
                ? new SpannableString(current) : new SpannableString(fullText);
        // Only the first occurrence is marked; a null or empty part, or one that isn't found,
        // leaves the text without new spans but still sets it. For "Win 5 coins" with part "5",
        // start is 4 and end is 5.
        int start = TextUtils.isEmpty(part) ? -1 : fullText.indexOf(part);
        if (start >= 0) {
            int end = start + part.length();
            text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (sizeScale != 1f) {
                text.setSpan(new RelativeSizeSpan(sizeScale), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span != null) {
                text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }
}
