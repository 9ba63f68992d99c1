// Stand-in for Google Play services' LocationServices: the fused provider here reports
// android.location.LocationManager's last known location (GPS or network, the newer one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A run or test sets that location, e.g. with Robolectric's
 * {@code shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, location)}. Updates go to the
 * listener on the main looper at once and then every request interval, while the client stays
 * connected and the listener registered; no fix yet means no call until one is set.
 */
public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceFusedLocationApi();

    private LocationServices() {
    }

    private static final class DeviceFusedLocationApi implements FusedLocationProviderApi {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<LocationListener, Runnable> active = new WeakHashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final long interval = Math.max(request.getInterval(), 1000L);
            Runnable poll = new Runnable() {
                @Override
                public void run() {
                    if (!client.isConnected() || active.get(listener) != this) {
                        return;
                    }
                    Location location = lastKnownLocation(client.getContext());
                    if (location != null) {
                        listener.onLocationChanged(location);
                    }
                    if (client.isConnected() && active.get(listener) == this) {
                        handler.postDelayed(this, interval);
                    }
                }
            };
            active.put(listener, poll);
            handler.post(poll);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Runnable poll = active.remove(listener);
            if (poll != null) {
                handler.removeCallbacks(poll);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private static Location lastKnownLocation(Context context) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: nothing from this one
                }
            }
            return best;
        }
    }
}
