/*
 * Asks Android's LocationManager for one location fix on construction and stores it in a public
 * JSONObject under lat, lon, accuracy and time. The request is asynchronous: the constructor
 * returns with jsonObject empty, and a listener fills it later, so callers must read it after the
 * fix arrives. The network provider is tried first with coarse criteria; GPS with fine criteria is
 * tried only when network is disabled. With neither provider enabled, or without location
 * permission on the network path, the object stays empty.
 */
package com.britelio.cramat_lib.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleShotLocationProvider {

    private Context context;

    /**
     * Shared between the caller and the listener, and written on the callback's thread with no
     * locking.
     */
    public JSONObject jsonObject;

    public SingleShotLocationProvider(Context context) {
        this.context=context;
        jsonObject = new JSONObject();
        // Building an instance is enough to start the request.
        requestSingleUpdate(this.context);
    }

    private void requestSingleUpdate(Context context) {
        try {
            // All setup sits inside one catch, so a failure here is printed and leaves jsonObject
            // empty.
            final LocationManager locationManager =(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled) {
                // requestSingleUpdate chooses the best enabled provider that matches these
                // criteria, so the fix need not come from the network provider checked above.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                // Returns before requesting unless fine or coarse permission is granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // A null Looper delivers the callback on the calling thread's Looper, so the
                // constructor must run on a thread that has one, such as the main thread.
                locationManager.requestSingleUpdate(criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        try{
                            // Latitude and longitude are in degrees, accuracy is in meters, and
                            // time is in UTC milliseconds since the epoch. put overwrites existing
                            // keys.
                            jsonObject.put("lat",location.getLatitude());
                            jsonObject.put("lon",location.getLongitude());
                            jsonObject.put("accuracy",location.getAccuracy());
                            jsonObject.put("time",location.getTime());
                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                    }

                    // Left empty: a single update delivers one fix, and provider changes need no
                    // handling.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            }else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Reached only when the network provider is disabled; fine accuracy favours GPS.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationManager.requestSingleUpdate(criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Uses the same four keys as the network branch, so readers need not know
                        // which path answered.
                        try{
                            jsonObject.put("lat",location.getLatitude());
                            jsonObject.put("lon",location.getLongitude());
                            jsonObject.put("accuracy",location.getAccuracy());
                            jsonObject.put("time",location.getTime());
                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed; the caller sees only an empty jsonObject.
            e.printStackTrace();
        }
    }
}
