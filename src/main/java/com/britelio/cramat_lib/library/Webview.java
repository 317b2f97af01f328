/*
 * Loads the server page for one action into the activity's WebView and routes the page's special
 * links back to native screens. getWebview builds the request URL from the action, the session
 * language and any notification extras, then polls a one-shot location provider once a second
 * before calling loadWebview. loadWebview writes session, version, package, cell-tower and GPS
 * cookies, then either shows the no-network layer or picks a URL and loads it. The fields are
 * shared state across these steps, so each reload through the reload button repeats the whole
 * sequence with the same action.
 */
package com.britelio.cramat_lib.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.activities.ActivityLogin;
import com.britelio.cramat_lib.activities.ActivityMain;
import com.britelio.cramat_lib.activities.ActivityReloadSettings;
import com.britelio.cramat_lib.tamperGPS.CellTower;

import org.json.JSONObject;

public class Webview {
// ================================================================================
// Fields
// ================================================================================	
	private String baseUrl, url, action, loadUrl, notifyUrl, notifyId;	
	/**
	 * Static, so the view found by the latest setWebview is shared by every instance and is what
	 * the error paths hide.
	 */
	public static WebView webview;
	private ConnectionDetector cd;
	/**
	 * Shown by both error paths and hidden on reload; it is never assigned in this class, so it
	 * has to be set before an error path runs.
	 */
	public static TextView tv;
	/**
	 * Set by either error path and cleared by the reload button; onPageFinished reads it to decide
	 * whether to reveal the page.
	 */
	private boolean isError = false;
	/**
	 * Number of location checks made before loading anyway; with 3, the load starts at most about
	 * two seconds after getWebview.
	 */
	private int noOfTries = 3;
	private Sessions sessions;
	private Activity activity;
	private String[] item;
	private ProgressDialogBox progressDialogBox;
	private InflateLayout inflateLayout;
	private JSONObject jsonObject;
	
// ================================================================================
// Constructors
// ================================================================================
	public Webview(Activity activity) {
		this.activity = activity;
		progressDialogBox = new ProgressDialogBox(this.activity);
		inflateLayout = new InflateLayout(this.activity);
	}

// ================================================================================
// Get webview
// ================================================================================	
	public void getWebview(String str){
		action = str;
		// Cleared so that each reload waits for a fresh location instead of reusing the previous
		// fix.
		jsonObject = null;
		sessions = new Sessions(activity);
		Resources resources = activity.getResources();
		baseUrl = resources.getString(R.string.baseURL);
		item = resources.getStringArray(R.array.action);
		// Must run before the URL is built, because it fills notifyUrl and notifyId from the
		// launching intent.
		getExtras();
		// With action "home", language "en" and no notification extras, this appends
		// "home&language=en&notifyUrl=&notifyId=" to baseUrl; null extras become empty strings and
		// the others are Uri-encoded.
		url = baseUrl + action + "&language=" + sessions.language + "&notifyUrl=" + (notifyUrl == null ? "" : Uri.encode(notifyUrl)) + "&notifyId=" + (notifyId == null ? "" : Uri.encode(notifyId));
			
		final SingleShotLocationProvider singleShotLocationProvider = new SingleShotLocationProvider(activity);			
		// The Handler is bound to the thread that calls getWebview, so the checker and loadWebview
		// run on that thread, not on the new thread.
		final Handler handler = new Handler();
		new Thread(){
			int tries = 0;
			public void run(){						
				// Wait up to noOfTries seconds for a location fix before loading
				Runnable checker = new Runnable(){
					@Override
					public void run() {
						// Trace with noOfTries 3 and no fix: tries reaches 1 at 0 s and 2 at 1 s,
						// each posting again, and at 3 (2 s) the page loads with jsonObject still
						// null.
						tries++;
						if(jsonObject == null){
							// A fix copied here does not load at once; the next check, a second
							// later, finds it non-null and loads.
							jsonObject = singleShotLocationProvider.jsonObject;
							if(tries < noOfTries){
								handler.postDelayed(this, 1000);
							}
							else{
								loadWebview();
							}
						}
						else{
							loadWebview();
						}
					}
				};
				handler.post(checker);
			}
		}.start();	
	}

// ================================================================================
// Load webview
// ================================================================================	
	private void loadWebview(){
		// Cookies go in first because url() checks whether the cookie store now holds one for this
		// URL.
		setCookie();
		cd = new ConnectionDetector(activity.getApplicationContext());
		if(!cd.isConnectingToInternet()){
	    	// refreshActivity is only called on the connected path, so this path does not set up
	    	// the reload button.
	    	inflateLayout.inflateLayerNoNetwork();
	    	tv.setVisibility(View.VISIBLE);
	    	if(webview!=null){
	    		webview.setVisibility(View.GONE);
	    	}
	    	isError = true;
		}
		else{
			// url() chooses loadUrl, setWebview loads it, then refreshActivity attaches the reload
			// handler.
			url();
			setWebview();
			refreshActivity();
		}
	}

// ================================================================================
// Set cookie
// ================================================================================	
	private void setCookie(){
    	UserFunctions userFunctions = new UserFunctions(activity);
    	CellTower cellTower = new CellTower(activity);
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Clears session cookies left from an earlier load before the new set is written.
		cookieManager.removeSessionCookie();
		
		String cookie1 = "loginId=" + sessions.loginId;
	    String cookie2 = "sessionId=" + sessions.sessionId;
	    String cookie3 = "versionName=" + userFunctions.getVersionName();
	    String cookie4 = "packageName=" + activity.getPackageName();
	    String cookie5 = "tower=" + cellTower.getTowerInfo();
	    // String concatenation turns a missing fix into the text "gps=null".
	    String cookie6 = "gps=" + jsonObject;
	    
	    cookieManager.setCookie(url, cookie1);
	    cookieManager.setCookie(url, cookie2);
	    cookieManager.setCookie(url, cookie3);
	    cookieManager.setCookie(url, cookie4);
	    cookieManager.setCookie(url, cookie5);
	    cookieManager.setCookie(url, cookie6);
    	// Flushes the cookies so the WebView sends them with the upcoming request.
    	CookieSyncManager.getInstance().sync();
	}

// ================================================================================
// Get from notification
// ================================================================================
	private String getExtras(){
		Bundle bundle = activity.getIntent().getExtras();

		if(bundle != null){
			if(bundle.containsKey("notifyTag")){
				String notifyTag = bundle.getString("notifyTag");
				// A cloudMessage tag carries a page URL; an uploaded tag carries the id of an
				// upload notification.
				if(notifyTag.equals("cloudMessage")){
					notifyUrl = bundle.getString("url");
					// Removing the extra stops a later call from reading the same URL again from
					// the intent.
					activity.getIntent().removeExtra("url");
				}
				else if(notifyTag.equals("uploaded")){
					notifyId = bundle.getString("notificationId");
				}
			}
		}
		// Always returns null; its results are the notifyUrl and notifyId fields.
		return null;
	}
	
// ================================================================================
// Get url
// ================================================================================
	private String urlWithoutCookie(){
        String loginId = sessions.loginId;
        String sessionId = sessions.sessionId;
 		UserFunctions userFunctions = new UserFunctions(activity);
 		String versionName = userFunctions.getVersionName();
 	
 		// For loginId 42 and sessionId abc, this appends
 		// "&loginId=42&versionName=<version>&sessionId=abc&packageName=<package>" to url.
 		return url + "&loginId=" + loginId + "&versionName=" + versionName + "&sessionId=" + sessionId + "&packageName=" + activity.getPackageName(); 
	}
    
// ================================================================================
// Check url
// ================================================================================
	private void url(){
		String urlWithoutCookie = urlWithoutCookie();
		// If no cookie can be read back for the URL, the session values travel in the query string
		// instead.
		if(CookieManager.getInstance().getCookie(url) == null){
			loadUrl = urlWithoutCookie;
		}
		else{
			loadUrl = url;
		}
	}
	
// ================================================================================
// Load webview
// ================================================================================
	private void setWebview(){
		progressDialogBox.webViewProgressDialog();
		webview = activity.findViewById(R.id.webview);
	    // Kept hidden until onPageFinished, so the progress dialog is shown in place of a partly
	    // drawn page.
	    webview.setVisibility(View.GONE);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialogBox.dismissDialog();
				// After onReceivedError the page stays hidden even though loading has finished.
				if(!isError){
					webview.setVisibility(View.VISIBLE);
					webview.requestFocus(View.FOCUS_DOWN);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
	            // Checks run in order and the first prefix that matches wins; returning true stops
	            // the WebView from loading that URL itself.
	            if(url.startsWith("tel:")){
	                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	                try {
	                	activity.startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                	e.printStackTrace();
	                }
	                return true;
	            }
	            else if(url.startsWith("intent:activityReloadSettings")){
				    Intent intent = new Intent(activity.getApplicationContext(), ActivityReloadSettings.class);
				    activity.startActivity(intent);
				    return true;
	            }
	            else if(url.startsWith("intent:activityMain")){
				    Intent intent = new Intent(activity.getApplicationContext(), ActivityMain.class);
				    activity.startActivity(intent);
				    return true;
	            }
	            else if(url.startsWith("intent:activityDashboard")){
	            	Intent intent = new Intent();
	            	// The dashboard class is looked up by name inside the host app's package
	            	// rather than referenced from this library.
	            	intent.setComponent(new ComponentName( activity.getPackageName(), activity.getPackageName() + ".activities.ActivityDashboard"));    	        
	            	activity.startActivity(intent);
	            	return true;
				}
	            else if(url.startsWith("intent:activityLogin")){
				    Intent intent = new Intent(activity.getApplicationContext(), ActivityLogin.class);
				    activity.startActivity(intent);
				    return true;
	            }
	            else if(url.contains("intent=browser")){
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setData(Uri.parse(url));
	            	try {
	            		activity.startActivity(intent);
	            	} catch (ActivityNotFoundException e) {
	            		e.printStackTrace();
	            	}
	                return true;
	            }
                // Other links load inside the WebView.
                return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
		    	// Shows the same no-network layer as the offline path and sets isError so
		    	// onPageFinished keeps the page hidden.
		    	inflateLayout.inflateLayerNoNetwork();
		    	tv.setVisibility(View.VISIBLE);
		    	webview.setVisibility(View.GONE);
		    	isError = true;
			}
		});
		// Cookie mode loads url; fallback mode loads url with the session values added to the
		// query.
		webview.loadUrl(loadUrl);
	}

// ================================================================================                  
// Click to refresh activity
// ================================================================================
	private void refreshActivity(){
		ImageView imageView = activity.findViewById(R.id.reload);
		imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isError){
					tv.setVisibility(View.GONE);
				}
				isError = false;
			 	// Reruns the whole flow with the same action, including the location wait and
			 	// reading the intent extras again.
			 	getWebview( action );
			}
		});                	
	}
}
