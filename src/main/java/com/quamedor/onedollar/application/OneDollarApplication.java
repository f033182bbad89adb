/*
 * Application singleton that sets up third-party SDKs once per process and holds shared state: a
 * user chat id and lazily loaded typefaces. attachBaseContext installs MultiDex before onCreate
 * runs. onCreate stores the instance that getInstance returns, then sets up crash reporting,
 * Facebook, the image loader and data collection. Each typeface getter loads its font from assets
 * on the first call and returns the cached object afterwards.
 */
package com.quamedor.onedollar.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.quamedor.onedollar.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.opensignal.datacollection.OpenSignalNdcSdk;
import com.opensignal.datacollection.exceptions.SdkNotInitialisedException;

import io.fabric.sdk.android.Fabric;

public class OneDollarApplication extends Application {
    /**
     * Set in onCreate. Until then, getInstance returns null.
     */
    private static OneDollarApplication mInstance;

    /**
     * Stays 0 until setUserChatID is called.
     */
    private int mUserChatID;

    private Typeface faceNeon;
    private Typeface faceLatoRegular;
    private Typeface faceRobotoBold;
    private Typeface faceRobotoLight;
    private Typeface faceLatoMedium;
    private Typeface faceRobotoRegular;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached during SDK setup can already call getInstance.
        mInstance = this;
        try {
            // Nothing else is initialised when the OpenSignal SDK reports true
            if (OpenSignalNdcSdk.initialiseSdk(this, true)) {
                return;
            }
        } catch (SdkNotInitialisedException e) {
            e.printStackTrace();
        }

        initCrashlytics();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        initImageLoader();
        CuebiqSDK.enableSDKCollection(this);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the SDK setup
        // that follows.
        MultiDex.install(this);
    }

    public static OneDollarApplication getInstance() {
        return mInstance;
    }

    private void initCrashlytics(){
        // Builds a Crashlytics kit with its core explicitly enabled and registers it with Fabric.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);
    }

    /**
     * Sets the defaults every displayImage call uses unless it passes its own options. Images are
     * cached in memory and on disk as ARGB_8888 bitmaps. EXIF orientation is applied, and each
     * target view is cleared before loading so a recycled row shows no stale image.
     */
    private void initImageLoader() {
        DisplayImageOptions.Builder builderOptions = new DisplayImageOptions.Builder();
        builderOptions.bitmapConfig(Bitmap.Config.ARGB_8888);
        builderOptions.cacheInMemory(true);
        builderOptions.cacheOnDisk(true);
        builderOptions.imageScaleType(ImageScaleType.EXACTLY);

        builderOptions.considerExifParams(true);
        builderOptions.resetViewBeforeLoading(true);

        DisplayImageOptions options = builderOptions.build();

        ImageLoaderConfiguration.Builder builderConfig = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        builderConfig.defaultDisplayImageOptions(options);
        // Loader threads run at priority 3, two below normal, so decoding competes less with the
        // UI.
        builderConfig.threadPriority(Thread.NORM_PRIORITY - 2);
        // Only one decoded size of each image URI is kept in memory.
        builderConfig.denyCacheImageMultipleSizesInMemory();
        // LIFO loads the newest requests first, so rows scrolled into view load before rows
        // already scrolled past.
        builderConfig.tasksProcessingOrder(QueueProcessingType.LIFO);
        // A weak-reference cache lets the garbage collector reclaim cached bitmaps under memory
        // pressure.
        builderConfig.memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builderConfig.build();
        ImageLoader.getInstance().init(config);
    }

    public int getUserChatID() {
        return mUserChatID;
    }

    public void setUserChatID(int mUserChatID) {
        this.mUserChatID = mUserChatID;
    }

    /**
     * Loads the font file named by the string resource once, then returns the cached Typeface. The
     * getters below follow the same pattern.
     */
    public Typeface getFaceNeon() {
        if (faceNeon == null) {
            faceNeon = Typeface.createFromAsset(getAssets(), getString(R.string.font_neon));
        }
        return faceNeon;
    }

    public Typeface getFaceLatoRegular() {
        if (faceLatoRegular == null) {
            faceLatoRegular = Typeface.createFromAsset(getAssets(), getString(R.string.font_lato_regular));
        }
        return faceLatoRegular;
    }

    public Typeface getFaceRobotoBold() {
        if (faceRobotoBold == null) {
            faceRobotoBold = Typeface.createFromAsset(getAssets(), getString(R.string.font_roboto_bold));
        }
        return faceRobotoBold;
    }

    public Typeface getFaceRobotoLight() {
        if (faceRobotoLight == null) {
            faceRobotoLight = Typeface.createFromAsset(getAssets(), getString(R.string.font_roboto_light));
        }
        return faceRobotoLight;
    }

    public Typeface getFaceLatoMedium() {
        if (faceLatoMedium == null) {
            faceLatoMedium = Typeface.createFromAsset(getAssets(), getString(R.string.font_lato_medium));
        }
        return faceLatoMedium;
    }

    public Typeface getFaceRobotoRegular() {
        if (faceRobotoRegular == null) {
            faceRobotoRegular = Typeface.createFromAsset(getAssets(), getString(R.string.font_roboto_regular));
        }
        return faceRobotoRegular;
    }
}
