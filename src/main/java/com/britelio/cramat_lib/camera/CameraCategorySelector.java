package com.britelio.cramat_lib.camera;

import android.content.Context;
import android.database.Cursor;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.db.DBCategory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list is filled once in the constructor; each entry maps "ID" and "NAME" to a category row.
 */
public class CameraCategorySelector 
{
	private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private Context context;
	
	public CameraCategorySelector(Context ctx, int cityId, float lat, float lon)
	{
		context = ctx;
		getCategories(cityId, lat, lon);
	}
	
	public ArrayList<HashMap<String, String>> listData()
	{
		return listData;
	}
	
	/**Get a list of categories based on the Server City Id or
	 * Gps Location of the device for the app
	 */
	private void getCategories(int cityId, float lat, float lon) 
	{
		// When the resource flag is off, only default categories are used and city and GPS values
		// are ignored.
		if (context.getResources().getBoolean(R.bool.GpsBasedCats))
		{			
			//if city id is not present we check gps categories based on gps location
			if (cityId == 0)
				getGpsBasedCategories(lat, lon);
			else
				getServerCityBasedCategories(cityId);		
			
			// Falls back to defaults when the city or GPS lookup found nothing, so the list is
			// empty only if the default table is.
			if (listData.size() == 0)
				getDefaultCategories();
			
		}	
		else
			getDefaultCategories();
	}
	
	/**Return a list of categories saved with the server city id
	 */
	private void getServerCityBasedCategories(int cityId) 
	{
		Cursor cr = null;
		try 
		{
			String serverCityId = Integer.toString(cityId);

			DBCategory dbObj = new DBCategory(context);
			dbObj.open();

			cr = dbObj.getCityCategory(serverCityId);

			if (cr.moveToFirst()) 
			{
				do 
				{
					String categoryId = cr.getString(cr.getColumnIndex("id"));
					String categoryName = cr.getString(cr.getColumnIndex("name"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ID", categoryId);
					map.put("NAME", categoryName);
					listData.add(map); // Adding values to arraylist
				} 
				while (cr.moveToNext());
			} 
			dbObj.close(); // Close DB
		} 
		finally
		{
			if (cr != null)
			cr.close();
		}
	}
	
	/**Based on the current gps location, the nearest city is fetched from the DB
	 * and its categories are used only if the device is close enough to that city
	 */
	private void getGpsBasedCategories(float lat, float lon)
	{		
		String currentlat = Float.toString(lat);
		String currentlon = Float.toString(lon);
		String serverCityId;

		Cursor cityCursor = null;
		Cursor categoryCursor = null;
		try 
		{
			DBCategory dbObj = new DBCategory(context);
			dbObj.open();

			cityCursor = dbObj.getGpsBasedCity(currentlat, currentlon); // Get Cities list
			// Only the first row, the nearest city, is considered.
			if (cityCursor.moveToFirst()) 
			{
				double square = cityCursor.getDouble(cityCursor.getColumnIndex("distance"));
				serverCityId = cityCursor.getString(cityCursor.getColumnIndex("id"));

				// "distance" is read as a squared distance. For example, 0.0081 gives a root of
				// 0.09, which becomes 9 after *100 and rounding, so it passes the limit of 10.
				square = Math.sqrt(square); // Value of measurement
				int averageMeasurementFault = (int) Math.round(square * 100);

				// Roots up to about 0.105 round to 10 or less and are accepted. A farther city
				// adds nothing, which leads to the defaults.
				if (averageMeasurementFault <= 10) 
				{
					categoryCursor = dbObj.getCityCategory(serverCityId);

					if (categoryCursor.moveToFirst()) 
					{
						do 
						{
							String categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
							String categoryId = categoryCursor.getString(categoryCursor.getColumnIndex("id"));
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("ID", categoryId);
							map.put("NAME", categoryName);
							listData.add(map); // Adding values to arraylist
						} 
						while (categoryCursor.moveToNext());
					}
				}
			}
			dbObj.close(); // Close DB
		} 
		finally
		{
			if (cityCursor != null)
			cityCursor.close();
			if (categoryCursor != null)
			categoryCursor.close();
		}
	}
	
	/**Used when gps based categories are disabled or no city based
	 * categories were found
	 */
	private void getDefaultCategories()
	{
		Cursor cr = null;
		try
		{
			DBCategory dbObj = new DBCategory(context);
			dbObj.open();

			cr = dbObj.getDefaultCategories(); // Get categories from DB
			if (cr.moveToFirst()) 
			{
				do 
				{
					String categoryName = cr.getString(cr.getColumnIndex("name"));
					String categoryId = cr.getString(cr.getColumnIndex("id"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ID", categoryId);
					map.put("NAME", categoryName);
					listData.add(map); // Adding values to arraylist
				} 
				while (cr.moveToNext());
			} 

			dbObj.close(); // Close db
		}
		finally
		{
		if (cr != null)
			cr.close();
		}
	}	
}
