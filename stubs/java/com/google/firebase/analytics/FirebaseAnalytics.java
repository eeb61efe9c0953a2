package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, Google's remote analytics service. The real one needs a
 * Firebase project's configuration, which this app does not have; this one records nothing.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
