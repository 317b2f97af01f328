/*
 * Gathers the Android ID and a fixed set of android.os.Build fields into one JSON object and
 * returns it as the only element of an array, the same array shape as the other collectors here.
 * Everything read is a build constant or a secure setting, so repeated calls give the same
 * content.
 */
package com.britelio.cramat_lib.tamperGPS;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    @NonNull
    public JSONArray getInfo() {

        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Concatenating with "" turns a null setting into the text "null", so androidId is
            // always a string.
            String deviceId = "" + Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            int sdk = Build.VERSION.SDK_INT;
            String release = Build.VERSION.RELEASE;
            String board = Build.BOARD;
            String bootloader = Build.BOOTLOADER;
            String brand = Build.BRAND;
            String device = Build.DEVICE;
            String display = Build.DISPLAY;
            String fingerprint = Build.FINGERPRINT;
            String hardware = Build.HARDWARE;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String product = Build.PRODUCT;

            object.put("androidId", deviceId);
            // sdkInt is stored as a number, while releaseVersion is the version string shown to
            // users.
            object.put("sdkInt", sdk);
            object.put("releaseVersion", release);
            object.put("board", board);
            object.put("bootloader", bootloader);
            object.put("brand", brand);
            object.put("device", device);
            object.put("display", display);
            object.put("fingerprint", fingerprint);
            object.put("hardware", hardware);
            object.put("manufacturer", manufacturer);
            object.put("model", model);
            object.put("product", product);

            // The object is added only after every put succeeds, so a JSONException leaves the
            // array empty rather than half-filled.
            jsonArray.put(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

}
