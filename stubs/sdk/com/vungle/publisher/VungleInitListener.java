/* Stand-in for the Vungle publisher SDK's init callback (see VunglePub). */
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable throwable);
}
