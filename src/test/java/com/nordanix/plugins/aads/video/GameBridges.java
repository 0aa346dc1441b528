/*
 * Stands in for both game bridges. The constructor registers the instance with Dependencies,
 * sendMessage records each call as a gameObject.method(message) string, and showOfferWall counts
 * its calls, so tests can assert on both.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;

import com.nordanix.plugins.aads.video.dependencies.Dependencies;
import com.nordanix.plugins.aads.video.dependencies.TapjoyInterface;
import com.nordanix.plugins.aads.video.dependencies.UnityInterface;

import java.util.ArrayList;
import java.util.List;

/** The game's Unity and Tapjoy bridges, as a test hands them in; records what reaches them. */
class GameBridges implements UnityInterface, TapjoyInterface {
    final List<String> messages = new ArrayList<>();
    int offerWalls;
    private final Activity activity;

    GameBridges(Activity activity) {
        this.activity = activity;
        // Because registration happens in the constructor, each new instance replaces the bridges
        // left by the previous test.
        Dependencies.setUnity(this);
        Dependencies.setTapjoy(this);
    }

    @Override
    public Activity currentActivity() {
        return activity;
    }

    @Override
    public void sendMessage(String gameObject, String methodName, String message) {
        messages.add(gameObject + "." + methodName + "(" + message + ")");
    }

    @Override
    public void showOfferWall() {
        offerWalls++;
    }
}
