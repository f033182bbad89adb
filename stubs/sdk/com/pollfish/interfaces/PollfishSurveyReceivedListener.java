/* Stand-in for a Pollfish SDK callback (see com.pollfish.main.PollFish). */
package com.pollfish.interfaces;

public interface PollfishSurveyReceivedListener {
    void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice);
}
