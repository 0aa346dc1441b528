/*
 * Gives the current Android Activity and sends string messages to game-object methods.
 */
package com.nordanix.plugins.aads.video.dependencies;

import android.app.Activity;

public interface UnityInterface {
    Activity currentActivity();
    void sendMessage(String gameObject, String methodName, String message);
}
