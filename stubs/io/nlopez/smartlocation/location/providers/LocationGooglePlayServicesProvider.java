// Stands in for SmartLocation's Play-services (fused) location provider: fixes come from the
// platform LocationManager's GPS and network providers. With the settings check on and both
// off, the location settings screen opens.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

public class LocationGooglePlayServicesProvider implements LocationListener {
    private Context context;
    private boolean logging;
    private boolean checkLocationSettings;
    private OnLocationUpdatedListener listener;

    public void setCheckLocationSettings(boolean checkLocationSettings) {
        this.checkLocationSettings = checkLocationSettings;
    }

    public void init(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
    }

    public void start(OnLocationUpdatedListener listener) {
        this.listener = listener;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                // Takes every update of each enabled platform provider, with no interval or
                // distance limit; the real provider asks Play services' fused location API for one
                // merged stream instead.
                manager.requestLocationUpdates(provider, 0, 0, this);
                enabled = true;
            }
        }
        if (!enabled && checkLocationSettings) {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public void stop() {
        listener = null;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (logging) {
            Log.d("SmartLocation", "location: " + location);
        }
        if (listener != null) {
            listener.onLocationUpdated(location);
        }
    }
}
