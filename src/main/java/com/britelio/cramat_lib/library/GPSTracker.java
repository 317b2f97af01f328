/*
 * Collects a location fix for a caller. The constructor registers the tracker with whichever of
 * the network and GPS providers are on and seeds the fix from their last known locations, after
 * which each update overwrites it. With GPS on, a GNSS callback counts the satellites seen and
 * used and records the time to first fix. The getters read these fields, giving zero or a
 * placeholder text while no fix exists. stopUsingGPS unregisters both listeners.
 */
package com.britelio.cramat_lib.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.britelio.cramat_lib.tamperGPS.MockLocations;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;

/**
 * The device's location fix from the location service: updates of the GPS and network providers
 * (the latest one wins), the satellites of the GNSS status, and the mock-location flags of
 * tamperGPS.MockLocations. canGetLocation() is false when neither provider is on or the app may
 * not read the location. Construct it on a thread with a Looper, where the updates arrive.
 */
public class GPSTracker implements LocationListener {

    /**
     * At most one update a second from each provider; a zero distance means updates are not held
     * back by how far the device moved.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    private Context context;
    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;
    /**
     * Written only by the GNSS callback, so they stay zero until it first reports and keep their
     * last values after updates stop.
     */
    private int satellites, satellitesInFix, timeToFix;
    private GnssStatus.Callback gnssStatusCallback;
    /**
     * Filled together by mockFlags, which treats a null list as not yet read.
     */
    private String isMockSettingOn, isAnyMockApp;
    private JSONArray jArrayMockList;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    private void getLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, canGetLocation stays false and no listener is registered.
        if (!isGPSEnabled && !isNetworkEnabled) {
            return;
        }
        // Only fine location is checked; without it the tracker stays inert, as when the providers
        // are off.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        canGetLocation = true;

        // Network is read first so that a GPS last-known fix, when there is one, overrides it. For
        // example, a network fix present and a GPS last-known of null leaves the network fix in
        // place.
        if (isNetworkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (isGPSEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                location = gpsLocation;
            }

            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onFirstFix(int ttffMillis) {
                    timeToFix = ttffMillis;
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Counts the satellites whose signals were used in the latest fix; 12 seen
                    // with 7 used gives satellites 12 and satellitesInFix 7.
                    int inFix = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) {
                            inFix++;
                        }
                    }
                    satellites = status.getSatelliteCount();
                    satellitesInFix = inFix;
                }
            };
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * Ends the provider updates and the GNSS callback; the last fix and satellite counts stay
     * readable afterwards.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }
    }

    /**
     * 0 while there is no fix; getProvider returning NA tells that case apart. The double is
     * narrowed to float, which keeps about seven significant digits.
     */
    public float getLatitude() {
        return location != null ? (float) location.getLatitude() : 0;
    }

    public float getLongitude() {
        return location != null ? (float) location.getLongitude() : 0;
    }

    public float getAccuracy() {
        return location != null ? location.getAccuracy() : 0;
    }

    public float getAltitude() {
        return location != null ? (float) location.getAltitude() : 0;
    }

    public float getBearing() {
        return location != null ? location.getBearing() : 0;
    }

    public float getSpeed() {
        return location != null ? location.getSpeed() : 0;
    }

    public String getProvider() {
        return location != null ? location.getProvider() : "NA";
    }

    /**
     * The time of the fix, as yyyy-MM-dd HH:mm:ss.
     */
    public String getGpsTime() {
        // location.getTime is milliseconds since the epoch, formatted in the device's default time
        // zone.
        return location != null ? dateTime(location.getTime()) : "Not Available";
    }

    /**
     * The time of the network provider's last fix, as yyyy-MM-dd HH:mm:ss.
     */
    public String getNetworkDT() {
        Location networkLocation = null;
        // Asks the provider afresh instead of using location, so this is the network fix's time
        // even when the current fix came from GPS.
        if (canGetLocation && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return networkLocation != null ? dateTime(networkLocation.getTime()) : "Not Available";
    }

    public int getSatellites() {
        return satellites;
    }

    public int getSatellitesInFix() {
        return satellitesInFix;
    }

    public int getTimeToFix() {
        return timeToFix;
    }

    /**
     * NA with no fix, otherwise Y or N from the fix's own mock flag, which is separate from the
     * device-wide checks below.
     */
    public String isMock() {
        if (location == null) {
            return "NA";
        }
        return location.isFromMockProvider() ? "Y" : "N";
    }

    public String isMockSettingOn() {
        mockFlags();
        return isMockSettingOn;
    }

    public String isAnyMockApp() {
        mockFlags();
        return isAnyMockApp;
    }

    public JSONArray jArrayMockList() {
        mockFlags();
        return jArrayMockList;
    }

    /**
     * The mock flags are read on the first ask and kept, so the package scan runs once per tracker
     * rather than on every poll.
     */
    private void mockFlags() {
        // If mockAppsList returns null, the whole check runs again on the next ask.
        if (jArrayMockList == null) {
            MockLocations mockLocations = new MockLocations(context);
            isMockSettingOn = mockLocations.isMockSettingsON();
            isAnyMockApp = mockLocations.areThereMockPermissionApps();
            jArrayMockList = mockLocations.mockAppsList();
        }
    }

    private String dateTime(long millis) {
        // A new formatter on each call, so no formatter instance is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(millis));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update from either provider replaces the fix, so a network update can replace a
        // more accurate GPS one.
        this.location = location;
    }

    /**
     * Provider state changes are ignored; canGetLocation reflects only the state at construction.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
