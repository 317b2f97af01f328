/*
 * Downloads each image named in the "graphics" array, decodes it from Base64 and writes it as a
 * PNG into a pictures folder on external storage. It then reports the update to the server.
 * process does this on a new thread, so the caller returns at once. saveGraphics handles one
 * image, and isInsideFolder keeps the written file inside the chosen folder.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.HttpConnectionBase64;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGraphics {
	private Context context;
	private Sessions sessions;
	
	public AddGraphics(Context context){
		this.context= context;
		sessions = new Sessions(this.context);
	}
	
	public void process(final JSONObject jsonObject){
		Thread thread = new Thread(){
			public void run(){
				JSONArray jsonArr = null;
				try {
					jsonArr = jsonObject.getJSONArray("graphics");
					
					// The server is told only when the array is non-empty and no exception escaped
					// saveGraphics; one escaping failure skips the remaining images and the
					// report.
					if(jsonArr.length() != 0){
						String url;
						String name;
						
						for(int i = 0 ; i < jsonArr.length() ; i++){
							JSONObject jObject = jsonArr.getJSONObject(i);
							
							url =	jObject.getString("url");
							name =	jObject.getString("name");
							
							saveGraphics(url, name);
						}
						
						// report that the graphics have been updated
						new UserFunctions(context).graphicsUpdated(sessions.loginId, sessions.sessionId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	private void saveGraphics(String url, String name){
		HttpConnectionBase64 httpConnection = null;
		try {
			// get file from server
			httpConnection = new HttpConnectionBase64();
			// The response is expected to be Base64 text; Base64.decode below throws on malformed
			// input, which escapes saveGraphics and ends the loop in process.
			final String file =	httpConnection.getData(url);
			
			// get data
			byte[] decodedString = Base64.decode(file, Base64.DEFAULT);
			final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			
			// set path
			File path = null;
			File f = null;
			// From API level 29 (Q) the file goes to the shared Pictures directory without
			// creating it; earlier levels use the folder named by the imagesFolder resource,
			// created if absent.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				path = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			}else{
				path = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.imagesFolder));
				path.mkdirs();
			}
			f = new File(path, name);
			// Rejects names that resolve outside path, such as "../x.png", so a name cannot direct
			// the write to another folder.
			if(!isInsideFolder(path, f)){
				return;
			}
			Uri fileUri = Uri.fromFile(f);
			
			// check if file already exist
			if(f.exists()){
				// An existing file of the same name is replaced, not kept.
				f.delete();
			}
			
			FileOutputStream out = null;
			try {
				// save file
				out = new FileOutputStream(f);
				// PNG is lossless, so the quality argument 90 has no effect.
				decodedByte.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
				
				// Add image to gallery so that it is visible right away
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
				// The media-scanner broadcast follows the close, so the scanner sees the complete
				// file.
				context.sendBroadcast(scanIntent);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (out != null) out.close();
				} catch (Exception closeError) {
					closeError.printStackTrace();
				}
			}
		} finally {
			httpConnection = null;
		}
	}
	
	/**
	 * Appending the separator before the prefix test stops a sibling such as
	 * /sdcard/Pictures2/a.png from passing for /sdcard/Pictures; canonical paths resolve ".."
	 * first, and an IOException counts as outside.
	 */
	private boolean isInsideFolder(File folder, File file){
		try{
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
}
