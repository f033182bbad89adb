/*
 * Shows one native ad from the AppTracker SDK full screen and reports back to the caller whether
 * the user clicked it. onCreate reads the LiveFeed flag, shows the progress layout and calls
 * initLeadBolt, which registers a listener, starts the session and requests ads. The listener
 * hands the first loaded ad to displayNativeAd, which fills the text views and downloads the cover
 * and then the icon. Only after a non-null cover does it reveal the container and register it for
 * clicks. A click sets isInstallApp, and leaving through back or the close image returns that
 * value as the InstallApp extra with RESULT_OK.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdImageType;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;

import java.util.List;

public class LeadboltActivity extends AppCompatActivity implements View.OnClickListener  {
    private ImageView mIMCLose;
    private String mAppApiKey;
    /**
     * Set only by the click callback and never reset, so one click makes the returned result true
     * for the rest of this screen's life.
     */
    private boolean isInstallApp = false;
    /**
     * Visible from onCreate until the load fails or the cover image arrives; if the cover download
     * yields null it stays visible.
     */
    public LinearLayout mLnProgress;
    /**
     * Chooses which analytics event name a click logs; it is false when the launching intent lacks
     * the LiveFeed extra.
     */
    private boolean isLiveFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_leadbolt);

        isLiveFeed = getIntent().getBooleanExtra("LiveFeed", false);

        mAppApiKey = getResources().getString(R.string.leadbolt_key);


        mIMCLose = (ImageView) findViewById(R.id.im_close);
        mIMCLose.setOnClickListener(this);

        mLnProgress = (LinearLayout) findViewById(R.id.layout_prgress_bar);
        mLnProgress.setVisibility(View.VISIBLE);

        // Runs last so the close button and progress layout are already bound before the listener
        // that uses them is registered.
        initLeadBolt();
    }


    /**
     * The listener is set through a static AppTracker call before the session starts and the load
     * is requested, so it is in place to receive the load's answer.
     */
    public void initLeadBolt() {
        AppTracker.setNativeListener(new ATNativeListener() {
            public void onAdsLoaded(ATNativeAdCollection collection) {
                List<ATNativeAd> ads = collection.getAds();
                // Only the first ad of the collection is shown; any others are ignored.
                ATNativeAd nativeAd = ads.get(0);
                displayNativeAd(nativeAd);
            }

            // On failure the spinner is hidden and a toast shows the SDK's message; the ad
            // container is left as it was.
            public void onAdsFailed(String message) {
                mLnProgress.setVisibility(View.GONE);
                toast("Native Ad failed to load: " + message);
            }

            public void onAdClicked(ATNativeAd nativeAd) {
                // Recorded so onBackPressed can report the click; the event name depends on
                // whether the screen was opened from the live feed.
                isInstallApp = true;
                if (isLiveFeed) {
                    AnalyticsLog.logEvent(LeadboltActivity.this, "LF_EARN_Install_button_tapping_area", "LF_EARN_Install_button_tapping_area");
                } else {
                    AnalyticsLog.logEvent(LeadboltActivity.this, "HS_BONUS_EARN_Install_button_tapping_area", "HS_BONUS_EARN_Install_button_tapping_area");
                }
            }
        });

        // Start the App Tracker session
        AppTracker.startSession(getApplicationContext(), mAppApiKey);

        ATNativeAdOptions options = new ATNativeAdOptions();
        // Set the width and height in pixels of the cover image
        options.setWidth(1200);
        options.setHeight(627);
        // Load native ads
        AppTracker.loadNativeAds(options);
    }

    public void displayNativeAd(final ATNativeAd nativeAd) {
        // Clears any earlier binding of this ad before its views are refilled and registered again
        // at the end of the cover download.
        nativeAd.unregisterView();
        final RelativeLayout container = (RelativeLayout) findViewById(R.id.native_ad_container);
        TextView titleView = (TextView) container.findViewById(R.id.title);
        TextView descriptionView = (TextView) container.findViewById(R.id.description);
        Button button = (Button) container.findViewById(R.id.button);

        titleView.setText(nativeAd.getTitle()); // App Name
        descriptionView.setText(nativeAd.getDescription()); // App Description
        button.setText(nativeAd.getCallToAction()); // Call To Action ("install"/"download"/...)

        final ImageView mediaImageView = (ImageView) container.findViewById(R.id.media_image);
        final ImageView iconImageView = (ImageView) container.findViewById(R.id.icon_image);

        // The icon is requested only from inside the cover callback, so the two downloads run one
        // after the other; a null cover stops the chain there, leaving the container's visibility
        // unchanged and the ad unregistered.
        nativeAd.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeCover, new ATNativeAd.DownloadTaskListener() {
            @Override
            public void onDownloadCompleted(Bitmap result) {
                if (result != null) {
                    mediaImageView.setImageBitmap(result);

                    nativeAd.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeIcon, new ATNativeAd.DownloadTaskListener() {
                        @Override
                        public void onDownloadCompleted(Bitmap result) {
                            if (result != null) {
                                iconImageView.setImageBitmap(result);
                            }
                        }
                    });

                    // These run right after the icon request is made, not after it completes, so
                    // the container can appear before its icon arrives.
                    mLnProgress.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                    // Once the data is populated into your views, register them to receive a click event
                    nativeAd.registerViewForInteraction(container);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back and the close image both end here, always with RESULT_OK; the InstallApp extra
        // carries whether the ad was clicked.
        Intent intent = new Intent();
        intent.putExtra("InstallApp", isInstallApp);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the close image is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.im_close:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
