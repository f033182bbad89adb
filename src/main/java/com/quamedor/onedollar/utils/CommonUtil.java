/*
 * Static helpers used across the app: storing the server's settings in shared preferences,
 * formatting money and times, and choosing which top-up or shop prompt to show. All date work goes
 * through parseDate, which reads the server's ISO-8601 text by regex into UTC milliseconds, so
 * countdowns, day counts and display times share one parser. The order helpers save the last
 * purchase in shared preferences and read it back as request parameters. The invite helper hands
 * the referral text to the SMS app.
 */
package com.quamedor.onedollar.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.loopj.android.http.RequestParams;
import com.quamedor.onedollar.models.Result;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    private static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /**
     * Group 1 is the year, 2 the month, 3 the day, 4 the hour, 5 the minute, 6 the second and 7
     * the zone. The time, seconds and zone are each optional, and a fraction of a second is
     * matched but not captured.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    // settings/ keys the app reads as boolean, int or float; the per-level keys are ints too; others are Strings.
    private static final List<String> BOOLEAN_SETTINGS = Arrays.asList("PREF_SURVEY_APP_HIDE_SHOW",
            "our_own_survey_hide_show", "adv_hide_show", "ADS_HIDE_SHOW_2", "PREF_LIVE_GIVE_5_GET_5_STATUS",
            "PREF_LIVE_SHARING_STATUS", "PREF_LIVE_RATE_STAR_STATUS", "PREF_NEED_TO_SHOW_CC_PAYMENT");
    private static final List<String> INT_SETTINGS = Arrays.asList("PREF_HOT_DAY_PRODUCT", "history_threshold",
            "history_bonus_reward", "order_time_promote", "order_sale_off_2nd", "order_sale_off_3rd");
    private static final List<String> FLOAT_SETTINGS = Arrays.asList("PREF_OWN_SURVEY_REWARD");
    /**
     * Matches keys such as PREF_DISCOUNT_3 or PREF_REQUIRE_COINS_10, but not PREF_DISCOUNT alone,
     * because at least one digit must follow.
     */
    private static final Pattern LEVEL_SETTING = Pattern.compile("PREF_(DISCOUNT|DISCOUNT_TIME|REQUIRE_COINS)_\\d+");

    /**
     * Stores each key of the settings/ answer under its own name, typed as the app reads it.
     */
    public static void saveAppSettingsParams(Context context, JSONObject settings) {
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key goes to the first list that holds it, and the level pattern counts as an
            // int key.
            if (BOOLEAN_SETTINGS.contains(key)) {
                // optBoolean gives false and optInt gives 0 for values they cannot read, so a bad
                // value is stored as that default rather than failing.
                SharedPrefUtil.saveBoolean(context, key, settings.optBoolean(key));
            } else if (INT_SETTINGS.contains(key) || LEVEL_SETTING.matcher(key).matches()) {
                SharedPrefUtil.saveInt(context, key, settings.optInt(key));
            } else if (FLOAT_SETTINGS.contains(key)) {
                SharedPrefUtil.saveFloat(context, key, (float) settings.optDouble(key, 0));
            } else {
                // Every other key, numbers included, is saved in string form, so 3 becomes "3".
                SharedPrefUtil.saveString(context, key, settings.optString(key));
            }
        }
    }

    public static boolean isAppIsInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process counts only when it is in the foreground and lists this package. A
                // null process list, or no match, returns true.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Money text with at most two decimals: 5 gives "5", 2.5 gives "2.5".
     */
    public static String formatFloat(float value) {
        // US symbols keep the decimal point a dot on devices whose locale uses a comma.
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Shop prices always with two decimals: 5 gives "5.00".
     */
    public static String formatFloatForShopProduct(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static boolean isUrlValid(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    public static HttpEntity getEntity(String json) {
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        return entity;
    }

    /**
     * Parses the server's ISO-8601 times ("2026-12-14T10:00:00Z", with an offset, fractions of a
     * second, or without a zone, read as UTC).
     */
    private static Date parseDate(String text) throws ParseException {
        // A null text becomes "", so it fails the match and throws ParseException like any other
        // unreadable value.
        Matcher m = ISO_DATE.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new ParseException("Not an ISO-8601 date: " + text, 0);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing resets every field, milliseconds included, so the result carries nothing from
        // the current time.
        calendar.clear();
        // Calendar months start at 0, hence the minus one. A missing hour, minute or second counts
        // as 0.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long time = calendar.getTimeInMillis();
        String zone = m.group(7);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.replace(":", "");
            // "+02:00" becomes "+0200", which gives 2 hours and 0 minutes.
            long offset = Integer.parseInt(digits.substring(1, 3)) * HOUR + Integer.parseInt(digits.substring(3)) * MINUTE;
            // A time ahead of UTC reads later on the clock, so the offset is subtracted.
            // 10:00+02:00 becomes 08:00 UTC, and 10:00-05:30 becomes 15:30 UTC.
            time -= zone.startsWith("-") ? -offset : offset;
        }
        return new Date(time);
    }

    public static long formatLongDate(String date) throws ParseException {
        return parseDate(date).getTime();
    }

    /**
     * The time left until endDate: "Closed" once it has passed, else the largest unit ("3 days",
     * "5 hours", "12 minutes"), or two units when shortForm ("3d 4h", "5h 12m", "12m"). An
     * unreadable date gives "".
     */
    public static String printDifference(Context context, String endDate, boolean shortForm) {
        long left;
        try {
            // Measured against the device clock, so a wrong device time shifts the result.
            left = parseDate(endDate).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            return "";
        }
        if (left <= 0) {
            return "Closed";
        }
        // With 1 day, 4 hours and 30 minutes left, days is 1, hours 4 and minutes 30. The short
        // form is "1d 4h" and the long form "1 day".
        long days = left / DAY, hours = left % DAY / HOUR, minutes = left % HOUR / MINUTE;
        if (shortForm) {
            return days > 0 ? days + "d " + hours + "h" : hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
        }
        // Less than a minute that has not yet closed still shows "1 minute", while the short form
        // shows "0m".
        return days > 0 ? plural(days, "day") : hours > 0 ? plural(hours, "hour") : plural(Math.max(minutes, 1), "minute");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * Whole days since the date, or Long.MAX_VALUE when it cannot be read.
     */
    public static long numberOfDaysUntilNow(String date) {
        try {
            // Integer division truncates toward zero, so 47 hours ago counts as 1 day, and a
            // future date gives 0 or a negative count.
            return (System.currentTimeMillis() - parseDate(date).getTime()) / DAY;
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * A UTC server time shown in the device's time zone, e.g. "Dec 14, 11:00".
     */
    public static String convertDateUTCToTime(String utcDate) throws ParseException {
        // SimpleDateFormat formats in the device's default time zone, which turns the UTC instant
        // into local time.
        return new SimpleDateFormat("MMM d, HH:mm", Locale.US).format(parseDate(utcDate));
    }

    public static Date convertDateFromString(String date, String pattern) {
        try {
            // The pattern is read in the device's time zone. Any failure, a null text included,
            // returns null.
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Now, in UTC, as ISO-8601.
     */
    public static String getTimeCurrentUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this zone the format would print local time followed by a literal Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The expected delivery date for a shipping time in days ("5"): "Thu, Dec 14" with the weekday,
     * else "Dec 14, 2026"; "" when there is no shipping time.
     */
    public static String getShippingDate(String shipping, boolean withWeekday) {
        int days;
        try {
            // A null or non-numeric value throws inside the try, and the method returns "".
            days = Integer.parseInt(shipping.trim());
        } catch (Exception e) {
            return "";
        }
        if (days <= 0) {
            return "";
        }
        // days is widened to long before the multiplication, so large values do not overflow. The
        // date counts forward from now.
        Date date = new Date(System.currentTimeMillis() + days * DAY);
        return new SimpleDateFormat(withWeekday ? "EEE, MMM d" : "MMM d, yyyy", Locale.US).format(date);
    }

    /**
     * Fills fmt's three %s with the hours, minutes and seconds left; minutes and seconds have two
     * digits, hours too when padHours ("%s:%s:%s" gives "01:05:09" or "1:05:09").
     */
    public static String getCountDownTimeLeft(long millisLeft, String fmt, boolean padHours) {
        // Negative input clamps to 0, so a finished countdown shows zeros. Fractions of a second
        // are dropped.
        long seconds = Math.max(0, millisLeft / SECOND);
        String hours = String.valueOf(seconds / 3600);
        if (padHours && hours.length() < 2) {
            hours = "0" + hours;
        }
        // 3,909,000 ms is 3909 s, which gives 1 hour, 5 minutes and 9 seconds. Hours are not
        // capped, so 100 hours prints "100".
        return String.format(Locale.US, fmt, hours, String.format(Locale.US, "%02d", seconds % 3600 / 60),
                String.format(Locale.US, "%02d", seconds % 60));
    }

    public static String getCountDownTimeLeftBonus(long millisLeft, String fmt, boolean padHours) {
        return getCountDownTimeLeft(millisLeft, fmt, padHours);
    }

    /**
     * The "h:mm:ss" left from the server's now until a daily spin's next time, or "" when that time
     * is empty or has come (the spin is available).
     */
    public static String getDailyTimeLeft(String now, String dailyTime, boolean padHours) {
        try {
            // Both times come from the server, so the device clock does not affect the result.
            long left = parseDate(dailyTime).getTime() - parseDate(now).getTime();
            return left > 0 ? getCountDownTimeLeft(left, "%s:%s:%s", padHours) : "";
        } catch (ParseException e) {
            return "";
        }
    }

    public static void udpateSpinBadgeNumber(Context context, int count) {
        SharedPrefUtil.saveInt(context, "PREF_SPIN_BADGE_NUMBER",
                SharedPrefUtil.loadInt(context, "PREF_SPIN_BADGE_NUMBER", 0) + count);
    }

    /**
     * The user's prize on the product: "1st", "2nd", "3rd", or "" for none.
     */
    public static String generateWinnersTag(int userId, Result product) {
        // Checked in order first, second, third, so a user in more than one slot gets the highest.
        // A null winner skips straight to the second-place check.
        if (product.getWinner() != null && product.getWinner().id == userId) {
            return "1st";
        } else if (product.getWinSecond() == userId) {
            return "2nd";
        } else if (product.getWinThird() == userId) {
            return "3rd";
        }
        return "";
    }

    /**
     * A Club (not sponsored) product needs paid credit: a user who never topped up is asked to.
     */
    public static boolean needToShowTopupToUnlockPopup(Context context, Result product) {
        // A sponsored product never asks, and neither does a user whose top-up flag is saved as
        // true.
        return !product.is_sponsored() && !SharedPrefUtil.loadBoolean(context, "PREF_IS_FIRST_TOP_UP", false);
    }

    /**
     * Too little credit for the ticket, on the 2nd or 3rd order: the shop with the order bonus.
     */
    public static boolean needToShowShopBonus(int totalOrderCount, float credit, float ticketPrice) {
        // With credit 0.5, a ticket of 1 and a total order count of 1, this returns true. A count
        // of 0 or 3 returns false.
        return credit < ticketPrice && (totalOrderCount == 1 || totalOrderCount == 2);
    }

    /**
     * Too little credit for the ticket, and no order bonus: the plain shop sheet.
     */
    public static boolean needToShowShopBonusLowPrice(int totalOrderCount, float credit, float ticketPrice) {
        // Whenever credit is below the ticket price, exactly one of this and needToShowShopBonus
        // is true, and otherwise neither is.
        return credit < ticketPrice && !needToShowShopBonus(totalOrderCount, credit, ticketPrice);
    }

    /**
     * Keeps the last order for POST merchants/me/email/new-order/.
     */
    public static void setBuyingNewProductInfo(Context context, int creatorId, String transactionId, String productTitle) {
        // Each call overwrites the previous values, so only the last order is kept.
        SharedPrefUtil.saveInt(context, "PREF_NEW_ORDER_CREATOR", creatorId);
        SharedPrefUtil.saveString(context, "PREF_NEW_ORDER_TRANSACTION_ID", transactionId);
        SharedPrefUtil.saveString(context, "PREF_NEW_ORDER_PRODUCT_TITLE", productTitle);
    }

    public static RequestParams getBuyingNewProductInfo(Context context) {
        RequestParams params = new RequestParams();
        // Unsaved values fall back to 0 and "", so the request always carries all three keys.
        params.put("creator", SharedPrefUtil.loadInt(context, "PREF_NEW_ORDER_CREATOR", 0));
        params.put("transaction_id", SharedPrefUtil.loadString(context, "PREF_NEW_ORDER_TRANSACTION_ID", ""));
        params.put("product_title", SharedPrefUtil.loadString(context, "PREF_NEW_ORDER_PRODUCT_TITLE", ""));
        return params;
    }

    /**
     * Opens the SMS app with the invite text and the user's referral link.
     */
    public static void sendMessageInviteUseApp(Context context) {
        // The "sms:" address carries no recipient, so the SMS app opens for the user to choose
        // one.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", "Join me on One Dollar and get $5 to spend. https://invite-link.example/?link=http://referral-site.example/referal/"
                + SharedPrefUtil.loadString(context, "PREF_REFERRAL_CODE", "") + "&apn=com.quamedor.onedollar&ibi=com.quamedor.onedollar");
        context.startActivity(smsIntent);
    }
}
