// Stand-in for Flurry's FlurryAgent (the served releases lack init(Context, String) and
// setLogEnabled): analytics events go to the device log under the tag FlurryAgent, nowhere else.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }
}
