package com.medio.client.android.eventsdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a third-party event SDK's invite call; it logs the call.
 */
public class EventAPI {
    public static EventAPI invite() {
        return new EventAPI();
    }

    public void invite(Activity activity) {
        Log.d("EventAPI", "invite(" + activity + ")");
    }
}
