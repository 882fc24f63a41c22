/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), whose client
 * needs the Play services host program that these machines lack. It answers from Android's own
 * LocationManager: the last known fix, updates from the GPS provider, and the provider settings.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes {

    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
