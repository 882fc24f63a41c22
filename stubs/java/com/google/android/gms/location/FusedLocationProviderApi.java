/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), whose client
 * needs the Play services host program that these machines lack. It answers from Android's own
 * LocationManager: the last known fix, updates from the GPS provider, and the provider settings.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        return FusedLocationProviderClient.ultimaLocalizacao(locationManager);
    }
}
