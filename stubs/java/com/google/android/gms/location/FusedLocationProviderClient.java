/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), whose client
 * needs the Play services host program that these machines lack. It answers from Android's own
 * LocationManager: the last known fix, updates from the GPS provider, and the provider settings.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    /**
     * What each callback was last told of availability: it hears only of changes.
     */
    private final Map<LocationCallback, Boolean> disponibilidade = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location ultimaLocalizacao(LocationManager locationManager) {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(ultimaLocalizacao(locationManager));
    }

    /**
     * The last known fix, or else the next one the GPS provider delivers.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        Location location = ultimaLocalizacao(locationManager);
        if (location != null) {
            return Tasks.forResult(location);
        }
        TaskCompletionSource<Location> fonte = new TaskCompletionSource<>();
        try {
            // The cancellation token and priority are ignored here, so the task cannot be
            // cancelled, unlike Play services, where cancelling the token cancels the request.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location novaLocalizacao) {
                    locationManager.removeUpdates(this);
                    fonte.trySetResult(novaLocalizacao);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            fonte.setException(e);
        }
        return fonte.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                informar(callback, true);
            }

            @Override
            public void onProviderDisabled(String provider) {
                informar(callback, false);
            }
        };
        try {
            removeLocationUpdates(callback);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
            listeners.put(callback, listener);
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    private void informar(LocationCallback callback, boolean disponivel) {
        if (!Boolean.valueOf(disponivel).equals(disponibilidade.put(callback, disponivel))) {
            callback.onLocationAvailability(new LocationAvailability(disponivel));
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
