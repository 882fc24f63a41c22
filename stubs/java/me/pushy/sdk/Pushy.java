/*
 * Stand-in for the Pushy SDK (me.pushy.sdk), whose device token and pushes come from Pushy's push
 * server, out of reach here. The token is made once for this install and kept; pushes reach the
 * app as "pushy.me" broadcasts to its PushReceiver, sent by whoever plays the push server.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class Pushy {

    public static String register(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        String token = preferences.getString("deviceToken", null);
        if (token == null) {
            byte[] bytes = new byte[11];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            preferences.edit().putString("deviceToken", token).apply();
        }
        return token;
    }

    /**
     * The real SDK keeps a connection to its server open; with broadcasts there is nothing to open.
     */
    public static void listen(Context context) {
    }
}
