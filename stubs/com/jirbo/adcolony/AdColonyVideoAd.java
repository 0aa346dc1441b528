package com.jirbo.adcolony;

import android.util.Log;

import java.util.ArrayList;

/**
 * Part of the stand-in for the AdColony ad service's SDK: a video ad of one zone. A zone has an
 * award only after AdColony.giveAward; playing it counts a play and tells the listeners.
 */
public class AdColonyVideoAd {
    static class Zone {
        final String currency;
        final int amount;
        final int playCap;
        int plays;

        Zone(String currency, int amount, int playCap) {
            this.currency = currency;
            this.amount = amount;
            this.playCap = playCap;
        }
    }

    private final String zoneId;

    public AdColonyVideoAd() {
        this(AdColony.defaultZone);
    }

    public AdColonyVideoAd(String zoneId) {
        this.zoneId = zoneId;
    }

    private Zone zone() {
        return zoneId == null ? null : AdColony.zones.get(zoneId);
    }

    public boolean getV4VCAvailable() {
        Zone zone = zone();
        return zone != null && zone.plays < zone.playCap;
    }

    public int getV4VCAmount() {
        Zone zone = zone();
        return zone == null ? 0 : zone.amount;
    }

    public int getV4VCPlays() {
        Zone zone = zone();
        return zone == null ? 0 : zone.plays;
    }

    public int getV4VCPlayCap() {
        Zone zone = zone();
        return zone == null ? 0 : zone.playCap;
    }

    /** Plays the video without an award. */
    public void show(AdColonyVideoListener listener) {
        play(listener, false);
    }

    public void showV4VC(AdColonyVideoListener listener) {
        play(listener, true);
    }

    private void play(AdColonyVideoListener listener, boolean award) {
        Zone zone = zone();
        if (zone == null) {
            Log.w(AdColony.TAG, "No ad in zone " + zoneId);
            return;
        }
        Log.i(AdColony.TAG, "Playing video of zone " + zoneId);
        if (award) {
            zone.plays++;
        }
        listener.onAdColonyVideoStarted();
        listener.onAdColonyVideoFinished();
        if (award) {
            for (AdColonyV4VCListener v4vcListener : new ArrayList<>(AdColony.v4vcListeners)) {
                v4vcListener.onV4VCResult(true, zone.currency, zone.amount);
            }
        }
    }
}
