package com.jirbo.adcolony;

/**
 * Part of the stand-in for the AdColony ad service's SDK: hears the award of a watched video.
 */
public interface AdColonyV4VCListener {
    void onV4VCResult(boolean success, String currency, int amount);
}
