package com.jirbo.adcolony;

/**
 * Part of the stand-in for the AdColony ad service's SDK.
 */
public interface AdColonyVideoListener {
    void onAdColonyVideoStarted();

    void onAdColonyVideoFinished();
}
