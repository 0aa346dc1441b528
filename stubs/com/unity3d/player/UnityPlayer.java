package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, which loads these plug-ins in the game. It holds the
 * game's current Activity and prints each message sent to a game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
