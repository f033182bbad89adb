/*
 * Hosts a NotificationFragment and keeps the toolbar's balance label in step with the saved
 * PREF_CREDIT value. onCreate attaches the fragment with this activity as its listener and turns
 * on the right toolbar item; onResume and updateUITicket redraw the balance, and tapping that item
 * opens the how-to-get-rewards dialog. Results carrying the InstallApp extra under request code
 * 10016, and the survey SDK's completed and not-available callbacks, are passed on to the
 * fragment. Several listener methods are left empty here.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.fragments.NotificationFragment;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

public class LiveFeedActivity extends BaseAppCompatActivity implements IBaseActionActivityListener, PollfishSurveyCompletedListener, PollfishOpenedListener, PollfishClosedListener, PollfishSurveyReceivedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener {
    private static final String TAG = LiveFeedActivity.class.getSimpleName();
    /**
     * Kept so activity results and survey callbacks can be forwarded to it; each use is guarded by
     * a null check.
     */
    private NotificationFragment notificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_feed);

        // The fragment is created with true and given this activity as its listener before the
        // commit places it in fr_content.
        notificationFragment = NotificationFragment.newInstance(true);
        notificationFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fr_content, notificationFragment).commit();
        setShowOrHideRightToolbar(true);
    }

    @Override
    public void updateUITicket() {
        float creadit = SharedPrefUtil.loadFloat(this, "PREF_CREDIT", 0f);
        // Exact float comparison: only a stored 0, or the default when PREF_CREDIT is absent,
        // turns the label red; any positive remainder, however small, gets the normal background.
        if (creadit == 0f) {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(creadit), R.drawable.shape_bg_rewards_text_red);
        } else {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(creadit), R.drawable.shape_bg_rewards_text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so credit changed on another screen shows on return.
        updateBalance();

    }

    private void updateBalance() {
        float creadit = SharedPrefUtil.loadFloat(this, "PREF_CREDIT", 0f);
        if (creadit == 0f) {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(creadit), R.drawable.shape_bg_rewards_text_red);
        } else {
            setTextColorRightToolbar("$" + CommonUtil.formatFloat(creadit), R.drawable.shape_bg_rewards_text);
        }
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.mipmap.ic_back_green;
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.white);
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.live_feed);
    }


    @Override
    protected void onRightToolbarClick() {
        // The first button only closes the dialog and logs an event; the second logs, returns
        // result code 10011 to the caller and finishes, leaving what follows to the screen that
        // started this one.
        DialogUtil.showDialogHowToGetRewards(this, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        AnalyticsLog.logEvent(LiveFeedActivity.this, "popup_howtoget_BONUS FEED", "popup_howtoget_BONUS FEED");
                    }
                },

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();

                        AnalyticsLog.logEvent(LiveFeedActivity.this, "popup_howtoget_SHOP", "popup_howtoget_SHOP");
                        setResult(10011);
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 10016 that carries data is forwarded; the InstallApp flag,
        // which LeadboltActivity puts on its result, defaults to false when absent.
        if (requestCode == 10016 && resultCode == RESULT_OK && data != null) {
            boolean isInstall = data.getBooleanExtra("InstallApp", false);
            if (notificationFragment != null) {
                notificationFragment.onLeadBoltCompleted(isInstall);
            }
        }
    }

    @Override
    public void updateNumberCart(int numberCart) {
    }

    @Override
    public void updateNumberInbox(int numberInbox) {
    }

    @Override
    public void updateNumberNotification(int numberNotification) {
    }

    @Override
    public void updateNumberUI() {
    }

    @Override
    public void postFacebook() {
        onClickPostStatusUpdate();
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
    }

    @Override
    public boolean showDialogCheckVeryEmail() {
        // Shows nothing here: it returns true when PREF_IS_VALID_EMAIL is set or a non-empty
        // PREF_FB_UUID is saved.
        return SharedPrefUtil.loadBoolean(this, "PREF_IS_VALID_EMAIL", false) || !TextUtils.isEmpty(SharedPrefUtil.loadString(this, "PREF_FB_UUID", ""));
    }

    @Override
    public void setTextSearch(String textSearch) {
    }

    @Override
    public void hideSearch() {
    }

    @Override
    public void onUserNotEligible() {

    }

    @Override
    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {

    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        // Forwarded to the fragment when one exists; nothing else changes in this activity.
        Log.d("Pollfish", "onPollfishSurveyNotAvailable()");
        if (notificationFragment != null) {
            notificationFragment.onPollfishSurveyNotAvailable();
        }
    }

    @Override
    public void onPollfishOpened() {
        Log.d("Pollfish", "onPollfishOpened()");
    }

    @Override
    public void onPollfishClosed() {

    }

    @Override
    public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
        // The playful flag and survey price are only logged; the fragment is told just that a
        // survey was completed.
        Log.d("Pollfish", "onPollfishSurveyCompleted(" + playfulSurvey + " , " + surveyPrice + ")");
        if (notificationFragment != null) {
            notificationFragment.onPollfishSurveyCompleted();
        }
    }
}
