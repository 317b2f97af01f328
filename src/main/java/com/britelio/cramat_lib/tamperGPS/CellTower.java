/*
 * Builds a JSON snapshot of the cellular network around the device. getTowerInfo reads the serving
 * cell from TelephonyManager's GsmCellLocation and the operator codes, then nests the result of
 * getCellularInfo under "allTowers". getCellularInfo walks getAllCellInfo and sends each entry, by
 * its runtime type, to one of four per-radio builders; addTower wraps each result in an object
 * keyed by the radio name. Missing location permission, a non-GSM cell location or an empty
 * operator string gives an empty array, and JSON errors are caught rather than thrown. The only
 * state is the Context given at construction.
 */
package com.britelio.cramat_lib.tamperGPS;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellTower {

    /**
     * Used both for the permission checks and for looking up the telephony service.
     */
    private Context context;

    public CellTower(Context context) {
        this.context = context;
    }

    /**
     * Returns an array with at most one object: operator codes, cell id, area code, SIM operator
     * and the nested per-radio list.
     */
    @NonNull
    public JSONArray getTowerInfo() {

        JSONArray towerArray = new JSONArray();

        try {

            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // Either fine or coarse location is enough to go on; with neither, the empty array is
            // returned before any telephony query.
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return towerArray;
            }

            CellLocation cellLocation = telephonyManager.getCellLocation();
            // A CDMA network gives a CdmaCellLocation, which has no cid or lac.
            GsmCellLocation location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;

            // An entry is made only for a GSM-style location; otherwise getCellularInfo is never
            // called, so neighbour cells are reported only alongside such a serving cell.
            if (location != null) {
                String networkOperator = telephonyManager.getNetworkOperator();

                if (networkOperator == null || networkOperator.isEmpty()) {
                    return towerArray;
                }

                // The operator string is the three-digit MCC followed by the MNC: "12345" gives
                // mcc 123 and mnc 45, "123456" gives mnc 456. Integer parsing drops leading zeros,
                // so an MNC of "05" is stored as 5.
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                int mnc = Integer.parseInt(networkOperator.substring(3));
                String carrierName = telephonyManager.getNetworkOperatorName();
                String simCarrierNumber = telephonyManager.getSimOperator();
                int cId = location.getCid();
                int lac = location.getLac();

                JSONObject jObject = new JSONObject();

                jObject.put("mcc", mcc);
                jObject.put("mnc", mnc);
                jObject.put("operatorName", carrierName);
                jObject.put("cellLocationId", cId);
                jObject.put("locationAreaCode", lac);
                jObject.put("simOperator", simCarrierNumber);
                // Nesting the full list here lets one object carry both the serving cell and every
                // visible cell.
                jObject.put("allTowers", getCellularInfo(telephonyManager));

                towerArray.put(jObject);
            }

        } catch (JSONException e) {
        }

        return towerArray;
    }

    /**
     * Each element is an object with a single key, the radio type, whose value is the array from
     * the matching builder. Entries of any other CellInfo subclass are skipped without a trace.
     */
    @NonNull
    private JSONArray getCellularInfo(TelephonyManager telephonyManager) {

        JSONArray jsonArray = new JSONArray();

        // At or below JELLY_BEAN_MR2 this method always returns an empty array.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Checked again because this method reads getAllCellInfo on its own and can be reached
            // from any caller inside the class.
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return jsonArray;
            }

            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();

            // A null list and an empty list both leave the array empty.
            if (cellInfoList != null && !cellInfoList.isEmpty()) {

                for (final CellInfo info : cellInfoList) {
                    if (info == null) {
                        continue;
                    }

                    if (info instanceof CellInfoGsm) {
                        jsonArray.put(addTower("GSM", cellOfGSM(info)));

                    } else if (info instanceof CellInfoCdma) {
                        jsonArray.put(addTower("CDMA", cellOfCDMA(info)));

                    } else if (info instanceof CellInfoLte) {
                        jsonArray.put(addTower("LTE", cellOfLTE(info)));

                    } else if (info instanceof CellInfoWcdma) {
                        jsonArray.put(addTower("WCDMA", cellOfWCDMA(info)));
                    }
                }

            }
        }

        return jsonArray;
    }

    /**
     * radioType is the key, e.g. "GSM" or "LTE".
     */
    private JSONObject addTower(String radioType, JSONArray array) {
        JSONObject object = new JSONObject();
        try {
            // If put fails, the object is returned empty rather than null, so the caller still
            // adds one element per cell.
            object.put(radioType, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns a one-element array, or an empty one when the identity or the signal strength is
     * null. The cast depends on getCellularInfo having chosen this builder by instanceof.
     */
    @NonNull
    private JSONArray cellOfGSM(CellInfo info) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
            final CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
            final CellSignalStrengthGsm gsmSignalStrength = cellInfoGsm.getCellSignalStrength();

            if (identityGsm == null || gsmSignalStrength == null) {
                return jsonArray;
            }

            try {

                object.put("mcc", identityGsm.getMcc());
                object.put("mnc", identityGsm.getMnc());
                object.put("cellLocationId", identityGsm.getCid());
                object.put("locationAreaCode", identityGsm.getLac());
                object.put("dbm", gsmSignalStrength.getDbm());
                object.put("level", gsmSignalStrength.getLevel());
                // isRegistered separates serving cells from neighbours; getTimeStamp is in
                // nanoseconds since boot, not wall-clock time.
                object.put("isRegistered", info.isRegistered());
                object.put("timeStamp", info.getTimeStamp());

                jsonArray.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * CDMA entries carry baseStationId, networkId and systemId instead of mcc, mnc, cid and lac,
     * so readers must branch on the radio key.
     */
    @NonNull
    private JSONArray cellOfCDMA(CellInfo info) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
            final CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();
            final CellSignalStrengthCdma cdmaSignalStrength = cellInfoCdma.getCellSignalStrength();

            if (identityCdma == null || cdmaSignalStrength == null) {
                return jsonArray;
            }

            try {

                object.put("baseStationId", identityCdma.getBasestationId());
                object.put("networkId", identityCdma.getNetworkId());
                object.put("systemId", identityCdma.getSystemId());
                object.put("dbm", cdmaSignalStrength.getDbm());
                object.put("level", cdmaSignalStrength.getLevel());
                object.put("isRegistered", info.isRegistered());
                object.put("timeStamp", info.getTimeStamp());

                jsonArray.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * LTE entries use pci and ci where the GSM entries use locationAreaCode and cellLocationId.
     */
    @NonNull
    private JSONArray cellOfLTE(CellInfo info) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final CellInfoLte cellInfoLte = (CellInfoLte) info;
            final CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
            final CellSignalStrengthLte lteSignalStrength = cellInfoLte.getCellSignalStrength();

            if (identityLte == null || lteSignalStrength == null) {
                return jsonArray;
            }

            try {

                object.put("mcc", identityLte.getMcc());
                object.put("mnc", identityLte.getMnc());
                object.put("pci", identityLte.getPci());
                object.put("ci", identityLte.getCi());
                object.put("dbm", lteSignalStrength.getDbm());
                object.put("level", lteSignalStrength.getLevel());
                object.put("isRegistered", info.isRegistered());
                object.put("timeStamp", info.getTimeStamp());

                jsonArray.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * Uses the same keys as the GSM builder, so GSM and WCDMA entries can be read alike apart from
     * their radio key.
     */
    @NonNull
    private JSONArray cellOfWCDMA(CellInfo info) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
            final CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
            final CellSignalStrengthWcdma wcdmaSignalStrength = cellInfoWcdma.getCellSignalStrength();

            if (identityWcdma == null || wcdmaSignalStrength == null) {
                return jsonArray;
            }

            try {

                object.put("mcc", identityWcdma.getMcc());
                object.put("mnc", identityWcdma.getMnc());
                object.put("locationAreaCode", identityWcdma.getLac());
                object.put("cellLocationId", identityWcdma.getCid());
                object.put("dbm", wcdmaSignalStrength.getDbm());
                object.put("level", wcdmaSignalStrength.getLevel());
                object.put("isRegistered", info.isRegistered());
                object.put("timeStamp", info.getTimeStamp());

                jsonArray.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }
}
