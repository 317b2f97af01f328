/*
 * Stores and reads the category tree, the city list and the links between cities and categories,
 * all in the shared SQLite database set up by the base class. Rows arrive through the insert
 * methods. Screens then read back default categories, the children of a parent through parentId,
 * form ids, and the nearest city with its categories. open() from the base class must run first,
 * because every method uses its db handle.
 */
package com.britelio.cramat_lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DBCategory extends DBManage {

    public DBCategory(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when the UNIQUE(id) ON
     * CONFLICT ABORT rule on cats rejects an id that is already stored.
     */
    public long insertCats(int id, String name, String def, String formId, String parentId, String actionId, String activityType, String odrId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("name", name);
        initialValues.put("def", def);
        initialValues.put("formId", formId);
        initialValues.put("parentId", parentId);
        initialValues.put("actionId", actionId);
        initialValues.put("activityType", activityType);
        initialValues.put("odrId", odrId);
        return db.insert("cats", null, initialValues);
    }

    public long insertCities(int id, String name, String lat, String lon) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("name", name);
        initialValues.put("lat", lat);
        initialValues.put("lon", lon);
        return db.insert("cities", null, initialValues);
    }

    public long insertCityCats(int id, int catId, int cityId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("catId", catId);
        initialValues.put("cityId", cityId);
        return db.insert("city_cats", null, initialValues);
    }

    /**
     * Default categories are the rows with def='Y'. Ordering by the autoincrement _id returns them
     * in the order they were inserted.
     */
    public Cursor getDefaultCategories() {
        return db.rawQuery("SELECT id, formId, parentId, actionId, activityType, name, odrId FROM cats WHERE def='Y' ORDER BY _id", null);
    }

    /**
     * Only rows with def='N' are returned, so a default category that has the same parentId is
     * left out.
     */
    public Cursor getChildCategories(String parentId) {
        return db.rawQuery("SELECT id, formId, parentId, actionId, activityType, name, odrId FROM cats WHERE parentId=? AND def='N' ORDER BY _id", new String[]{String.valueOf(parentId)});
    }

    public Cursor getParentId(String id) {
        // The match is on actionId, not on the id column.
        return db.rawQuery("SELECT parentId FROM cats WHERE actionId=?", new String[]{String.valueOf(id)});
    }

    public Cursor getFormId(String id) {
        return db.rawQuery("SELECT formId FROM cats WHERE id=?", new String[]{String.valueOf(id)});
    }

    // nearest city by squared coordinate distance
    public Cursor getGpsBasedCity(String lat, String lon) {
        // SQLite converts the text coordinates to numbers for the arithmetic. Leaving out the
        // square root keeps the ordering unchanged. Example: input 10,20 against a city at 11,22
        // gives 1 + 4 = 5. An empty cities table gives an empty cursor.
        return db.rawQuery("select ((" + lat + " - lat) * (" + lat + " - lat) + (" + lon + " - lon) * (" + lon + " - lon)) as distance, id, name FROM cities ORDER BY distance LIMIT 1", null);
    }

    public Cursor getCityCategory(String cityId) {
        // The implicit join returns only categories that have a city_cats row for this city,
        // ordered by the category id.
        return db.rawQuery("select c.id as id, c.name as name from cats as c, city_cats as cc WHERE c.id = cc.catId AND cc.cityId =? ORDER BY c.id", new String[]{String.valueOf(cityId)});

    }

    /**
     * Drops and recreates master, cats, cities, city_cats and form_fields, which empties them. The
     * geolog and form_data tables are not touched.
     */
    public void dropAndCreateCategoriesTable() {
        db.execSQL("DROP TABLE IF EXISTS master");
        db.execSQL("DROP TABLE IF EXISTS cats");
        db.execSQL("DROP TABLE IF EXISTS cities");
        db.execSQL("DROP TABLE IF EXISTS city_cats");
        db.execSQL("DROP TABLE IF EXISTS form_fields");

        db.execSQL(DATABASE_CREATE_MASTER);
        db.execSQL(DATABASE_CREATE_CATS);
        db.execSQL(DATABASE_CREATE_CITIES);
        db.execSQL(DATABASE_CREATE_CITY_CATS);
        db.execSQL(DATABASE_CREATE_FORM_FIELDS);
    }

}
