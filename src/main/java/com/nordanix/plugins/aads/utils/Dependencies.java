/*
 * Static registry that holds one Unity and one Tapjoy interface implementation for the rest of the
 * plugin. Each getter throws IllegalStateException until its setter has stored a non-null value,
 * so setup must run first.
 */
package com.nordanix.plugins.aads.utils;

import com.nordanix.plugins.aads.video.dependencies.TapjoyInterface;
import com.nordanix.plugins.aads.video.dependencies.UnityInterface;

public class Dependencies {

    /**
     * Both fields are static, so one value is shared by every caller; a later set call replaces
     * it, and setting null makes the getter throw again.
     */
    static private UnityInterface unity;
    static private TapjoyInterface tapjoy;

    public static UnityInterface unity()
            throws IllegalStateException{
        if(unity == null){
            throw new IllegalStateException("unity == null");
        }
        return unity;
    }
    public static void setUnity(UnityInterface unityInterface){
        unity = unityInterface;
    }
    
    //checking and adding Tapjoy dependency
    
    public static TapjoyInterface tapjoy()
            throws IllegalStateException{
        if(tapjoy == null){
            throw new IllegalStateException("tapjoy == null");
        }
        return tapjoy;
    }
    public static void setTapjoy(TapjoyInterface tapjoyInterface){
    	tapjoy = tapjoyInterface;
    }
}
