/* Stand-in for a Pollfish SDK callback (see com.pollfish.main.PollFish). */
package com.pollfish.interfaces;

public interface PollfishClosedListener {
    void onPollfishClosed();
}
