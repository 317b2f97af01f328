/*
 * Records each captured picture as a geolog row that holds its location, category, login and
 * upload status, and provides the queries that move these rows through their states. Rows start as
 * 'temp' while a master record is being filled in. updateTempToPending turns them into 'pending',
 * and updateRecord sets any status for one image name. Rows saved before a location fix carry lat
 * '0.0' until updateGpsTimeStamp fills them in, and the selection queries skip those rows. Most
 * queries filter on the loginId that is read from Sessions when the object is built.
 */
package com.britelio.cramat_lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.britelio.cramat_lib.library.Sessions;

public class DBGeolog extends DBManage {

    // Geolog table columns
    private static final String KEY_ROWID = "_id";
    /**
     * These constants are the geolog column names used in every query below. KEY_ROWID is the
     * table's autoincrement key.
     */
    private static final String KEY_MASTER_ID = "masterId";

    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_IMAGE_NAME = "imageName";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_CATEGORY_ID = "categoryId";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_LOGIN_ID = "loginId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_CAPTURED_TIMESTAMP = "capturedTimeStamp";
    private static final String KEY_GPS_TIMESTAMP = "gpsTimeStamp";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ATTEMPT = "attempt";
    private static final String KEY_EXTRA_DATA = "extraData";

    // Other variables
    private static final String DATABASE_TABLE = "geolog";
    /**
     * Read once in the constructor, so a login change after that point only takes effect in a new
     * DBGeolog.
     */
    private String loginId;
    private final Context context;

    public DBGeolog(Context context) {
        super(context);
        this.context = context;
        loginId = new Sessions(this.context).loginId;
    }

    /**
     * Returns the new row id, or -1 on failure. imageName is UNIQUE ON CONFLICT ABORT, so
     * inserting a repeated name fails. The loginId stored here is the argument, not the session
     * field.
     */
    public long insertRecord(String masterId, String lat, String lon, String accuracy, String altitude, String imageName,
                             String category, String categoryId, String description, String loginId, String sessionId,
                             String capturedTimeStamp, String gpsTimeStamp, String status, int attempt, String extraData) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MASTER_ID, masterId);
        initialValues.put(KEY_LAT, lat);
        initialValues.put(KEY_LON, lon);
        initialValues.put(KEY_ACCURACY, accuracy);
        initialValues.put(KEY_ALTITUDE, altitude);
        initialValues.put(KEY_IMAGE_NAME, imageName);
        initialValues.put(KEY_CATEGORY, category);
        initialValues.put(KEY_CATEGORY_ID, categoryId);
        initialValues.put(KEY_DESCRIPTION, description);
        initialValues.put(KEY_LOGIN_ID, loginId);
        initialValues.put(KEY_SESSION_ID, sessionId);
        initialValues.put(KEY_CAPTURED_TIMESTAMP, capturedTimeStamp);
        initialValues.put(KEY_GPS_TIMESTAMP, gpsTimeStamp);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_ATTEMPT, attempt);
        initialValues.put(KEY_EXTRA_DATA, extraData);
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean updateRecord(String imageName, String status) {
        ContentValues values = new ContentValues();

        values.put(KEY_STATUS, status);
        // Because imageName is unique, at most one row changes. The method returns true only if a
        // row was updated.
        return db.update(DATABASE_TABLE, values, KEY_IMAGE_NAME + "=?", new String[]{String.valueOf(imageName)}) > 0;
    }

    /**
     * Only the 'temp' rows of this master record change, and the method returns true if any did.
     */
    public boolean updateTempToPending(String masterId) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, "pending");
        return db.update(DATABASE_TABLE, values, KEY_MASTER_ID + "=?" + " AND "
                + KEY_STATUS + "='temp'", new String[]{String.valueOf(masterId)}) > 0;
    }

    /**
     * Returns a random sample of up to total pending rows for the current login that have a
     * location. Both RANDOM() and the LIMIT travel in the orderBy argument.
     */
    public Cursor selectPendingRecord(int total) {
        return db.query(
                DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_MASTER_ID, KEY_LAT, KEY_LON, KEY_ACCURACY, KEY_ALTITUDE, KEY_IMAGE_NAME,
                        KEY_DESCRIPTION, KEY_LOGIN_ID, KEY_SESSION_ID, KEY_CATEGORY, KEY_CATEGORY_ID,
                        KEY_CAPTURED_TIMESTAMP, KEY_GPS_TIMESTAMP, KEY_STATUS, KEY_ATTEMPT, KEY_EXTRA_DATA}, KEY_STATUS + "='pending'"
                        + " AND " + KEY_LAT + "!='0.0'" + " AND " + KEY_LOGIN_ID + "=" + loginId, null,
                null, null, " RANDOM() LIMIT " + total);
    }

    /**
     * Returns every 'temp' row of the master record for the current login that has a location,
     * with no set order.
     */
    public Cursor selectTempRecords(String masterId) {
        return db.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_MASTER_ID, KEY_LAT, KEY_LON, KEY_ACCURACY,
                        KEY_ALTITUDE, KEY_IMAGE_NAME, KEY_DESCRIPTION, KEY_LOGIN_ID, KEY_SESSION_ID, KEY_CATEGORY,
                        KEY_CATEGORY_ID, KEY_CAPTURED_TIMESTAMP, KEY_GPS_TIMESTAMP, KEY_STATUS, KEY_ATTEMPT, KEY_EXTRA_DATA},
                KEY_LAT + "!='0.0'" + " AND " + KEY_LOGIN_ID + "=" + loginId + " AND " + KEY_STATUS
                + "='temp'" + " AND " + KEY_MASTER_ID + "=?", new String[]{String.valueOf(masterId)}, null,
                null, null);
    }

    // pageNo is 1-based; returns pageLimit rows starting at the page's offset
    public Cursor select10PendingRecords(int pageLimit, int pageNo) {

        // The offset is (pageNo * pageLimit) - pageLimit. For pageLimit 10 and pageNo 3 this gives
        // "LIMIT 20 ,10", which is rows 21 to 30, newest first. This projection leaves out
        // altitude and extraData.
        return db.query(DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_MASTER_ID, KEY_LAT, KEY_LON, KEY_ACCURACY, KEY_IMAGE_NAME,
                        KEY_DESCRIPTION, KEY_LOGIN_ID, KEY_SESSION_ID, KEY_CATEGORY, KEY_CATEGORY_ID,
                        KEY_CAPTURED_TIMESTAMP, KEY_GPS_TIMESTAMP, KEY_STATUS, KEY_ATTEMPT}, KEY_STATUS + "='pending'"
                        + " AND " + KEY_LOGIN_ID + "=" + loginId, null, null, null, KEY_ROWID + " DESC LIMIT "
                        + ((pageNo * pageLimit) - pageLimit) + " ," + pageLimit);
    }

    /**
     * Every row still at lat '0.0' gets this same fix, whatever its login or master record. The
     * method returns true if any row changed.
     */
    public boolean updateGpsTimeStamp(float lat, float lon, float accuracy, float altitude, String gpsTimeStamp) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAT, lat);
        values.put(KEY_LON, lon);
        values.put(KEY_ACCURACY, accuracy);
        values.put(KEY_ALTITUDE, altitude);
        values.put(KEY_GPS_TIMESTAMP, gpsTimeStamp);
        return db.update(DATABASE_TABLE, values, KEY_LAT + "='0.0'", null) > 0;
    }

    public Cursor countPendingRecords() {
        // Counts pending rows for the current login and returns the total in totalRecords.
        return db.rawQuery("SELECT COUNT(*) as totalRecords FROM " + DATABASE_TABLE + " WHERE " + KEY_STATUS
                + "='pending' AND " + KEY_LOGIN_ID + "='" + loginId + "'", null);
    }

    public Cursor totalPicturesCaptured(String masterId) {
        // Counts every picture of the master record for this login, whatever its status.
        return db.rawQuery("SELECT COUNT(*) as totalRecords FROM " + DATABASE_TABLE + " WHERE " + KEY_LOGIN_ID
                + "=" + loginId + " AND " + KEY_MASTER_ID + "=?", new String[]{String.valueOf(masterId)});
    }

    public Cursor latLonZero() {
        // Counts this login's rows that are still waiting for a location fix.
        return db.rawQuery(
                "SELECT COUNT(*) as totalRecords FROM " + DATABASE_TABLE + " WHERE " + KEY_LAT + "='0.0'" + " AND "
                        + KEY_LOGIN_ID + "='" + loginId + "'", null);
    }

    public Cursor getCategoryId(String masterId) {
        // Returns one categoryId per 'temp' picture of the master record.
        return db.rawQuery("SELECT " + KEY_CATEGORY_ID + " FROM " + DATABASE_TABLE + " WHERE " + KEY_MASTER_ID
                + "=?" + " AND " + KEY_STATUS + "='temp'", new String[]{String.valueOf(masterId)});
    }

    public Cursor getImage(String masterId, String fileType) {
        // fileType may match anywhere in imageName because of the '%' on both sides. Only the
        // newest matching row is returned.
        return db.rawQuery("SELECT " + KEY_IMAGE_NAME + " FROM " + DATABASE_TABLE + " WHERE " + KEY_MASTER_ID
                + "=? " + "AND " + KEY_IMAGE_NAME + " LIKE '%' || ? || '%' ORDER BY _id DESC LIMIT 1",
                new String[]{String.valueOf(masterId), String.valueOf(fileType)});
    }

    // copies the latest row of the master record under a new image name
    public Cursor storeSignature(String imageName, String masterId) {
        // INSERT ... SELECT copies the newest row of the master record by _id. Altitude,
        // description and attempt are not in the column list, so they stay NULL. If the master
        // record has no rows, nothing is inserted, and a repeated imageName is rejected by the
        // UNIQUE rule.
        return db.rawQuery("INSERT INTO " + DATABASE_TABLE + " (" + KEY_IMAGE_NAME + ", " + KEY_LAT + ", " + KEY_LON
                + ", " + KEY_ACCURACY + ", " + KEY_MASTER_ID + ", " + KEY_CATEGORY_ID + ", " + KEY_CATEGORY + ", "
                + KEY_LOGIN_ID + ", " + KEY_SESSION_ID + ", " + KEY_CAPTURED_TIMESTAMP + ", " + KEY_GPS_TIMESTAMP
                + ", " + KEY_STATUS + ", " + KEY_EXTRA_DATA + ")" + " SELECT ?, " + KEY_LAT + ", "
                + KEY_LON + ", " + KEY_ACCURACY + ", " + KEY_MASTER_ID + ", " + KEY_CATEGORY_ID + ", "
                + KEY_CATEGORY + ", " + KEY_LOGIN_ID + ", " + KEY_SESSION_ID + ", " + KEY_CAPTURED_TIMESTAMP
                + ", " + KEY_GPS_TIMESTAMP + ", " + KEY_STATUS + ", " + KEY_EXTRA_DATA + " FROM " + DATABASE_TABLE
                + " WHERE " + KEY_MASTER_ID + "=? ORDER BY _id DESC LIMIT 1",
                new String[]{String.valueOf(imageName), String.valueOf(masterId)});
    }

    public Cursor updateCategory(String category, String categoryId, String masterId) {
        // Sets the category of every 'temp' row of the master record. The arguments bind in the
        // order category, categoryId, masterId.
        return db.rawQuery("UPDATE " + DATABASE_TABLE + " set " + KEY_CATEGORY + "=?, "
                + KEY_CATEGORY_ID + "=? WHERE " + KEY_MASTER_ID + "=?"
                + " AND " + KEY_STATUS + "='temp'",
                new String[]{String.valueOf(category), String.valueOf(categoryId), String.valueOf(masterId)});
    }

    public Cursor fcmSql(String query) {
        return db.rawQuery(query, null);
    }
}
