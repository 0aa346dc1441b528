/*
 * Offer-wall display call that Dependencies stores and returns to callers.
 */
package com.nordanix.plugins.aads.video.dependencies;

public interface TapjoyInterface {
    void showOfferWall();
}
