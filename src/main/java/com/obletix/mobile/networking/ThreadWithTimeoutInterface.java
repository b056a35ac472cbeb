package com.obletix.mobile.networking;

/** A thread that watches its own network call for a timeout while the call is under way. */
public interface ThreadWithTimeoutInterface {
    void startLookingForTimeout();

    void stopLookingForTimeout();
}
