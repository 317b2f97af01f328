/*
 * Binds a list of string maps to list_row views, filling title, description, id and timestamp text
 * from fixed keys. A thumbnail is added only when the hosting activity's class name is
 * ActivityPendingUploads or ActivityChildDashboard, loaded from a pictures folder on external
 * storage. MP4 files get a video micro thumbnail and other files are scaled by ResizeImage.
 */
package com.britelio.cramat_lib.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.ResizeImage;
import com.britelio.cramat_lib.library.UserFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {
// ================================================================================
// Fields
// ================================================================================
	private Activity activity;
	/**
	 * The caller's own list is kept by reference, so clearData empties the caller's list as well.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	private UserFunctions userFunctions;

// ================================================================================
// Constructor
// ================================================================================
	public LazyAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
		this.activity = activity;
		data = arrayList;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userFunctions = new UserFunctions(this.activity);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the row's map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

// ================================================================================
// Inflate list_row
// ================================================================================
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null){
			// Recycled rows keep their views; only new rows are inflated.
			vi = inflater.inflate(R.layout.list_row, null);
		}

		TextView title, description, uId, timeStamp;
		ImageView image;
		uId = vi.findViewById(R.id.uId);
		title = vi.findViewById(R.id.title);
		description = vi.findViewById(R.id.description);
		timeStamp = vi.findViewById(R.id.timeStamp);
		image = vi.findViewById(R.id.listImage);

		HashMap<String , String> hashMap = data.get(position);
		
		// Set all values into the layout 
		title.setText(hashMap.get("title"));
		description.setText(hashMap.get("description"));
		uId.setText(hashMap.get("id"));
		timeStamp.setText(hashMap.get("timeStamp"));

// ================================================================================
// Get file from External storage
// ================================================================================
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int maxWidth = activity.getResources().getInteger(R.integer.maxWidthPendingImage);
        int maxHeight = activity.getResources().getInteger(R.integer.maxHeightPendingImage);
        int inSampleSize = activity.getResources().getInteger(R.integer.sampleSizePendingImage);
        
		File mediaStorageDirParent;
        // On Android 10 (API 29) and later the folder is the standard Pictures directory; earlier
        // versions use the folder name from resources.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
        	mediaStorageDirParent = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        }
        else{
        	mediaStorageDirParent = new File(Environment.getExternalStorageDirectory(), activity.getResources().getString(R.string.imagesFolder));
	    }
       
        // The image source depends on the hosting activity's simple class name; for any other
        // activity no image is set.
        if(activity.getClass().getSimpleName().equals("ActivityPendingUploads")){
	        // The map's "thumbnailUrl" value is treated as a file name relative to the pictures
	        // folder.
	        String fileName = mediaStorageDirParent.toString() + "/" + hashMap.get("thumbnailUrl");
	        String mimeType = userFunctions.getMimeType(fileName);
	        // The MIME type is inferred from the file name, so only a name that maps to video/mp4
	        // gets a video thumbnail.
	        if(mimeType.equals("video/mp4")){
	            image.setImageBitmap( ThumbnailUtils.createVideoThumbnail(fileName, Thumbnails.MICRO_KIND));
	        }
	        else{
	        	// Other files are scaled within the configured maximum width and height using the
	        	// configured sample size.
	        	ResizeImage resizeImage = new ResizeImage(fileName, maxWidth, maxHeight, inSampleSize );
	        	image.setImageBitmap(resizeImage.resize());         
	        }
        }
        else if(activity.getClass().getSimpleName().equals("ActivityChildDashboard")){
			String lat = hashMap.get("lat");
			String lon = hashMap.get("lon");
			String accuracy = hashMap.get("accuracy");
			// On this screen the file name replaces the title already set from the map.
			title.setText(hashMap.get("filename"));
 	        String fileName = mediaStorageDirParent.toString() + "/" + hashMap.get("filename");
 	        
 	        String mimeType = userFunctions.getMimeType(fileName);
	        if(mimeType.equals("video/mp4")){
	            image.setImageBitmap( ThumbnailUtils.createVideoThumbnail(fileName, Thumbnails.MICRO_KIND));
	        }
	        else{
	        	ResizeImage resizeImage = new ResizeImage(fileName, maxWidth, maxHeight, inSampleSize );
	        	image.setImageBitmap(resizeImage.resize());
	        }
        }

		return vi;
	}
	
	/**
	 * Only empties the list; the caller must notify the list view to redraw.
	 */
	public void clearData() {
		data.clear();
	}
}
