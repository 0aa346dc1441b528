package com.flurry.android;

/**
 * Part of the stand-in for the Flurry ad service's SDK.
 */
public enum FlurryAdSize {
    FULLSCREEN
}
