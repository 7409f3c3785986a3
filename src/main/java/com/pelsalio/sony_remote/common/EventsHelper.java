package com.pelsalio.sony_remote.common;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventsHelper {

    /**
     * Logs the event with the message and the success flag ("true" or "false") added to params.
     * Nothing is logged without an analytics instance.
     */
    public static void saveLogEvent(FirebaseAnalytics firebaseAnalytics, Bundle params, String event, String message, String success) {
        params.putString("message", message);
        params.putString("success", success);
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(event, params);
    }
}
