/*
 * Static registry holding one UnityInterface and one TapjoyInterface. Each getter throws
 * IllegalStateException until a non-null instance has been passed to its setter, so setters must
 * run first. Setting null makes the getter throw again.
 */
package com.nordanix.plugins.aads.video.dependencies;

public class Dependencies {
    private static UnityInterface unity;
    private static TapjoyInterface tapjoy;


    public static UnityInterface getUnity() throws IllegalStateException {
        if (unity == null) {
            throw new IllegalStateException("unity == null");
        }
        return unity;
    }

    public static void setUnity(UnityInterface unityManager) {
        Dependencies.unity = unityManager;
    }


    public static TapjoyInterface getTapjoy() throws IllegalStateException {
        if (tapjoy == null) {
            throw new IllegalStateException("tapjoy == null");
        }
        return tapjoy;
    }

    public static void setTapjoy(TapjoyInterface tapjoy) {
        Dependencies.tapjoy = tapjoy;
    }

}
