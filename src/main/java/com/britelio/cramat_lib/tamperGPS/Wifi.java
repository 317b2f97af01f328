/*
 * Returns the current Wi-Fi connection as a one-element JSON array. It is empty when Wi-Fi is not
 * connected or no SSID is reported. getWifiInfo first asks ConnectivityManager whether the Wi-Fi
 * network is connected, and only then reads WifiManager's connection info.
 */
package com.britelio.cramat_lib.tamperGPS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifi {
    private Context context;

    public Wifi(Context context) {
        this.context = context;
    }

    @NonNull
    public JSONArray getWifiInfo() {

        JSONArray wifiArray = new JSONArray();

        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A device without Wi-Fi has no network info of that type.
        if (wifiNetwork != null && wifiNetwork.isConnected()) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // An empty SSID gives an empty array, the same result as no connection.
            if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                return wifiArray;
            }

            JSONObject jObject = new JSONObject();

            try {
                // Strips one leading and one trailing double quote, so "\"Home\"" becomes Home and
                // an unquoted name is left unchanged.
                jObject.put("ssid", wifiInfo.getSSID().replaceAll("^\"|\"$", ""));
                jObject.put("bssid", wifiInfo.getBSSID());
                jObject.put("hidden_ssid", wifiInfo.getHiddenSSID());
                // The IP is WifiInfo's packed int, stored as a number rather than dotted text.
                jObject.put("ip", wifiInfo.getIpAddress());
                jObject.put("linkSpeed", wifiInfo.getLinkSpeed());
                jObject.put("macAddress", wifiInfo.getMacAddress());
                jObject.put("networkId", wifiInfo.getNetworkId());

                wifiArray.put(jObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return wifiArray;
    }
}
