/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), whose client
 * needs the Play services host program that these machines lack. It answers from Android's own
 * LocationManager: the last known fix, updates from the GPS provider, and the provider settings.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }
}
