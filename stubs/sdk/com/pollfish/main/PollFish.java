/*
 * Stand-in for the Pollfish survey SDK, which no registry serves: called members only.
 * It has no surveys: show() tells the activity given to initWith that none is available, as the SDK
 * does. A survey is completed only when a test calls completeSurvey.
 */
package com.pollfish.main;

import android.app.Activity;
import android.view.ViewGroup;

import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

public class PollFish {
    private static Activity sActivity;

    public static class ParamsBuilder {
        /**
         * The API key is ignored here, while the Pollfish builder keeps it to identify the app to
         * the Pollfish service.
         */
        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder userLayout(ViewGroup layout) {
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }

    /** The activity receives the callbacks of the Pollfish listener interfaces it implements. */
    public static void initWith(Activity activity, ParamsBuilder params) {
        sActivity = activity;
    }

    public static void show() {
        if (sActivity instanceof PollfishSurveyNotAvailableListener) {
            ((PollfishSurveyNotAvailableListener) sActivity).onPollfishSurveyNotAvailable();
        }
    }

    /**
     * This does nothing here, whereas in Pollfish it hides the survey panel from the screen.
     */
    public static void hide() {
    }

    /** Test hook: the user completes a survey (onPollfishSurveyCompleted on the initWith activity). */
    public static void completeSurvey() {
        if (sActivity instanceof PollfishSurveyCompletedListener) {
            ((PollfishSurveyCompletedListener) sActivity).onPollfishSurveyCompleted(false, 0);
        }
    }
}
