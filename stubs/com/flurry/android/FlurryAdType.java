package com.flurry.android;

/**
 * Part of the stand-in for the Flurry ad service's SDK: the kind of ad it shows.
 */
public enum FlurryAdType {
    VIDEO_TAKEOVER
}
