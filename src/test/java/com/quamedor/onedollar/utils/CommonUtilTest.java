/*
 * Checks CommonUtil's pure helpers under Robolectric: time-left and age text built from ISO
 * timestamps taken relative to the current clock, countdown formatting, the winner's place label,
 * and how saveAppSettingsParams writes a settings JSON into typed SharedPrefUtil values. The iso
 * helper builds each timestamp at a chosen offset from now, written in a chosen zone, so the
 * results do not depend on the machine's zone. Each test stands alone, apart from the shared
 * application preferences.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;

import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * The timestamp is written in the given zone and then suffixed with "Z" for "+00:00" or with
     * the offset itself, so iso(HOUR, "-05:00") gives the wall time one hour from now at
     * GMT-05:00, followed by "-05:00".
     */
    private static String iso(long millisFromNow, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return format.format(new Date(System.currentTimeMillis() + millisFromNow)) + ("+00:00".equals(zone) ? "Z" : zone);
    }

    @Test
    public void endDatesShowTimeLeftThenClosedAndAgesCountWholeDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Three days, two hours and thirty minutes come out as "3 days" in the short form and "3d
        // 2h" in the long form.
        String inThreeDays = iso(3 * DAY + 2 * HOUR + 30 * MINUTE, "+00:00");
        assertEquals("3 days", CommonUtil.printDifference(context, inThreeDays, false));
        assertEquals("3d 2h", CommonUtil.printDifference(context, inThreeDays, true));
        // the same kind of instant written with an offset, and in hours and minutes
        assertEquals("5h 30m", CommonUtil.printDifference(context, iso(5 * HOUR + 30 * MINUTE + 30000, "+02:00"), true));
        assertEquals("1 hour", CommonUtil.printDifference(context, iso(HOUR + 30000, "-05:00"), false));
        assertEquals("Closed", CommonUtil.printDifference(context, iso(-MINUTE, "+00:00"), false));
        assertEquals("Closed", CommonUtil.printDifference(context, iso(-3 * DAY, "+02:00"), true));
        // A string that cannot be parsed gives "".
        assertEquals("", CommonUtil.printDifference(context, "soon", false));

        // Five days and one hour count as 5 whole days, and one hour counts as 0.
        assertEquals(5, CommonUtil.numberOfDaysUntilNow(iso(-5 * DAY - HOUR, "+00:00")));
        assertEquals(0, CommonUtil.numberOfDaysUntilNow(iso(-HOUR, "+02:00")));
        // A null date gives Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, CommonUtil.numberOfDaysUntilNow(null));
    }

    @Test
    public void countdownsFillHoursMinutesAndSecondsIntoTheirFormat() {
        long oneHourTwoMinThreeSec = HOUR + 2 * MINUTE + 3000;
        // The boolean pads the hours, giving "01" when true and "1" when false, and minutes and
        // seconds always get two digits.
        assertEquals("01:02:03", CommonUtil.getCountDownTimeLeft(oneHourTwoMinThreeSec, "%s:%s:%s", true));
        assertEquals("1h 02min 03s", CommonUtil.getCountDownTimeLeft(oneHourTwoMinThreeSec, "%sh %smin %ss", false));
        // The bonus variant does not wrap hours into days, so 26 hours stay as 26.
        assertEquals("26hour 00min 05sec", CommonUtil.getCountDownTimeLeftBonus(26 * HOUR + 5000, "%shour %smin %ssec", true));
        // A negative amount of time left shows as all zeros.
        assertEquals("00:00:00", CommonUtil.getCountDownTimeLeft(-5000, "%s:%s:%s", true));

        // a daily spin counts down from the server's now to its next time, and is free once that has come
        String now = "2026-12-14T10:00:00Z";
        // 14:00 at +02:00 is 12:00Z, which is two hours after the server's 10:00Z, and the hours
        // here are unpadded.
        assertEquals("2:00:00", CommonUtil.getDailyTimeLeft(now, "2026-12-14T14:00:00+02:00", false));
        // A next time that has already passed, or a null one, gives "", meaning the spin is free.
        assertEquals("", CommonUtil.getDailyTimeLeft(now, "2026-12-14T09:59:00Z", false));
        assertEquals("", CommonUtil.getDailyTimeLeft(now, null, false));
    }

    @Test
    public void winnersTagNamesTheUsersPrize() {
        Result product = new Result();
        UserModel winner = new UserModel();
        winner.id = 7;
        product.setWinner(winner);
        product.setWinSecond(8);
        product.setWinThird(9);
        // The label depends only on which of the winner, second or third fields holds the user id.
        assertEquals("1st", CommonUtil.generateWinnersTag(7, product));
        assertEquals("2nd", CommonUtil.generateWinnersTag(8, product));
        assertEquals("3rd", CommonUtil.generateWinnersTag(9, product));
        assertEquals("", CommonUtil.generateWinnersTag(10, product));
        // A Result with no winner set also gives "" rather than failing.
        assertEquals("", CommonUtil.generateWinnersTag(10, new Result()));
    }

    @Test
    public void settingsAreStoredUnderTheirNamesTypedAsTheAppReadsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The values arrive as strings, booleans, integers and decimals, and are then stored in
        // the type each key is read back as, so "true" becomes a boolean and "10" becomes an int.
        CommonUtil.saveAppSettingsParams(context, new JSONObject("{\"PREF_TYPE_SHOP_TEXT\": \"Shop\","
                + " \"PREF_TEXT_SHARE_URL\": \"http://localhost:8765/media/x\", \"adv_hide_show\": true,"
                + " \"PREF_NEED_TO_SHOW_CC_PAYMENT\": \"true\", \"history_threshold\": \"10\", \"order_time_promote\": 30,"
                + " \"PREF_OWN_SURVEY_REWARD\": 0.5, \"PREF_DISCOUNT_3\": 20, \"PREF_DISCOUNT_TIME_3\": \"15\","
                + " \"PREF_REQUIRE_COINS_2\": 200}"));
        assertEquals("Shop", SharedPrefUtil.loadString(context, "PREF_TYPE_SHOP_TEXT", ""));
        assertEquals("http://localhost:8765/media/x", SharedPrefUtil.loadString(context, "PREF_TEXT_SHARE_URL", ""));
        assertTrue(SharedPrefUtil.loadBoolean(context, "adv_hide_show", false));
        assertTrue(SharedPrefUtil.loadBoolean(context, "PREF_NEED_TO_SHOW_CC_PAYMENT", false));
        // A key absent from the JSON keeps its default.
        assertFalse(SharedPrefUtil.loadBoolean(context, "ADS_HIDE_SHOW_2", false));
        assertEquals(10, SharedPrefUtil.loadInt(context, "history_threshold", 0));
        assertEquals(30, SharedPrefUtil.loadInt(context, "order_time_promote", 0));
        assertEquals(0.5f, SharedPrefUtil.loadFloat(context, "PREF_OWN_SURVEY_REWARD", 0), 0f);

        // the cat levels' keys, as ClaimDiscountUtil reads them (its singleton keeps an older test's context)
        assertEquals(20, SharedPrefUtil.loadInt(context, "PREF_DISCOUNT_3", 0));
        assertEquals(15, SharedPrefUtil.loadInt(context, "PREF_DISCOUNT_TIME_3", 0));
        assertEquals(200, SharedPrefUtil.loadInt(context, "PREF_REQUIRE_COINS_2", 0));
    }
}
