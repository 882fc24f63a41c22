/*
 * Stand-in for Firebase Messaging (com.google.firebase.messaging), whose token comes from Google's
 * push server, out of reach here. The token is made once for this install and kept in the app's
 * own preferences, as Firebase keeps it until the app is removed.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * Firebase starts with the app and finds it by itself; the stand-in asks the running process.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
