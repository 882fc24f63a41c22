/*
 * Stand-in for the AWS Mobile SDK's Cognito credentials provider (com.amazonaws.auth), whose
 * identities come from Amazon Cognito, out of reach here. The identity is made once for this
 * install and cached in the app's preferences, as the real provider caches it.
 */
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private final SharedPreferences cache;
    private final String identityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.cache = context.getSharedPreferences("cognito-" + identityPoolId, Context.MODE_PRIVATE);
        this.identityPoolId = identityPoolId;
    }

    public void refresh() {
        if (!cache.contains("identityId")) {
            String regiao = identityPoolId.substring(0, identityPoolId.indexOf(':'));
            cache.edit().putString("identityId", regiao + ":" + UUID.randomUUID()).apply();
        }
    }

    public String getCachedIdentityId() {
        return cache.getString("identityId", null);
    }
}
