/*
 * Wraps a SessionM client for a Unity game. The constructor builds a SessionMGluImpl from the app
 * ID, a Unity platform environment and a callback object, and builds an activity listener over
 * that same client. The query methods flatten AchievementInfo and UserInfo into plain String and
 * int arrays so they can be handed across to Unity. Client callbacks go to a Unity game object as
 * one pipe-delimited string whose first field is the instance ID. destroy releases the client and
 * clears the field, so a repeated call does nothing.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.AUnityInstaller.AndroidActivityListener;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionMCallbacks;
import com.nordanix.plugins.aads.sessionm.SessionMGlu;
import com.nordanix.plugins.aads.sessionm.SessionMGluActivityListener;
import com.nordanix.plugins.aads.sessionm.SessionMGluImpl;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.unity3d.player.UnityPlayer;

public class UnitySessionMGlu {
    private SessionMGlu sessionm;
    private AndroidActivityListener listener;


    /**
     * className and instanceID go only to the callback object: className names the game object
     * that UnitySendMessage targets, and instanceID starts every message sent to it.
     */
    public UnitySessionMGlu(String appID, String className, String instanceID) {
        AAdsPlatformEnvironment env = new UnityPlatformEnvironment();
        SessionMCallbacks callbacks = new SessionMCallbacksImpl(className, instanceID);
        sessionm = new SessionMGluImpl(appID, env, callbacks);

        // The listener is built over the same client instance that the callbacks are tied to.
        listener = new SessionMGluActivityListener(sessionm);
    }

    public void destroy() {
        // The null check turns a second destroy into a no-op.
        if (sessionm != null) {
            sessionm.destroy();
            sessionm = null;
        }
    }

    public AndroidActivityListener getListener() {
        return this.listener;
    }

    public boolean isAutoPresentModeEnabled() {
        return sessionm.isAutoPresentModeEnabled();
    }

    public void setAutoPresentModeEnabled(boolean enabled) {
        sessionm.setAutoPresentModeEnabled(enabled);
    }

    public void launchPortal() {
        sessionm.launchPortal();
    }

    public void logAction(String action) {
        sessionm.logAction(action);
    }

    public void showAchievement() {
        sessionm.showAchievement();
    }

    /**
     * Gives an empty array when the client returns no achievement, otherwise the five-field layout
     * from convertToArray.
     */
    public String[] getLastUnclaimedAchievement() {
        AchievementInfo achievement = sessionm.getLastUnclaimedAchievement();
        String[] ret = convertToArray(achievement);
        return ret;
    }

    public int getSessionStatus() {
        return sessionm.getSessionStatus();
    }

    /**
     * An empty array means the client returned no user info. Otherwise the four positions hold the
     * point balance, unclaimed achievement count, unclaimed achievement value and opt-out as 1 or
     * 0, so 120 points, 2 achievements worth 50 and not opted out gives {120, 2, 50, 0}.
     */
    public int[] getUserInfo() {
        UserInfo userInfo = sessionm.getUserInfo();

        int[] ret;
        if (userInfo == null) {
            ret = new int[0];
        } else {
            ret = new int[4];
            ret[0] = userInfo.getPointBalance();
            ret[1] = userInfo.getUnclaimedAchievementCount();
            ret[2] = userInfo.getUnclaimedAchievementValue();
            ret[3] = userInfo.isOptedOut() ? 1 : 0;
        }

        return ret;
    }

    /**
     * getLastUnclaimedAchievement and the unclaimed-achievement callback share this layout:
     * action, message, name, custom flag as "1" or "0", and point value in decimal.
     */
    private static String[] convertToArray(AchievementInfo achievement) {
        String[] ret;
        if (achievement == null) {
            ret = new String[0];
        } else {
            ret = new String[5];
            ret[0] = achievement.getAction();
            ret[1] = achievement.getMessage();
            ret[2] = achievement.getName();
            ret[3] = Integer.toString(achievement.isCustom() ? 1 : 0);
            ret[4] = Integer.toString(achievement.getMPointValue());
        }

        return ret;
    }


    private class SessionMCallbacksImpl implements SessionMCallbacks {
        private final String className;
        private final String instanceID;


        public SessionMCallbacksImpl(String className, String instanceID) {
            this.className = className;
            this.instanceID = instanceID;
        }


        // SessionMCallbacks

        public void onActivityStatusChanged(int activityStatus) {
            unitySendMessage("HandleActivityStatusChanged", Integer.toString(activityStatus));
        }

        public void onUnclaimedAchievementReceived(AchievementInfo achievement) {
            // For a null achievement the message holds only the escaped instance ID, because the
            // empty array adds no fields.
            unitySendMessage("HandleUnclaimedAchievementReceived", convertToArray(achievement));
        }

        public void onSessionStatusChanged(int sessionStatus) {
            unitySendMessage("HandleSessionStatusChanged", Integer.toString(sessionStatus));
        }

        public void onSessionFailed(int errorCode) {
            unitySendMessage("HandleSessionFailed", Integer.toString(errorCode));
        }


        // Communication with unity

        private void unitySendMessage(String methodName, String...args) {
            // UnitySendMessage takes a single string argument, so every field is packed into one
            // string.
            String m = packArguments(args);
            UnityPlayer.UnitySendMessage(className, methodName, m);
        }

        /**
         * Joins the escaped instance ID and each escaped argument with '|'. Instance ID "a|b" with
         * args {"5"} gives "a\|b|5".
         */
        private String packArguments(String[] args) {
            String ret = escapeString(instanceID);

            for (String arg : args) {
                ret += "|";
                ret += escapeString(arg);
            }

            return ret;
        }

        private String escapeString(String s) {
            // Backslashes are doubled before pipes are escaped. In the reverse order the backslash
            // just put before each pipe would be doubled too, so "|" would become "\\|" and read
            // as a literal backslash followed by a real separator.
            return s.replace("\\", "\\\\").replace("|", "\\|");
        }
		
    }
}
