/*
 * Only a callback contract. In the tests, onAdsComplete comes first, then onAdsLoaded for the next
 * video.
 */
package com.welretia.sdk;

/**
 * Implemented by the game to learn that a reward video is ready and that one was watched to the
 * end.
 */
public interface IAdsListener {
    void onAdsLoaded();

    void onAdsComplete();
}
