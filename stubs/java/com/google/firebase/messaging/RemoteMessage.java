/*
 * Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging): a push message
 * whose data is the text of the delivering Intent's extras.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                data.put(key, value == null ? null : value.toString());
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
