package com.britelio.cramat_lib.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.cramat_lib.library.ResizeImage;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.library.Webview;
import com.britelio.cramat_lib.upload.DBRecall;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for the app's activities: it sets up the toolbar, the side drawer or a back arrow,
 * and the share button. Subclasses add their content into R.id.add_layout after calling
 * super.onCreate.
 */
public class ActivityBaseNavigation extends AppCompatActivity{

	private JSONArray menuEntries;
	private String currentActivity;

	/**
	 * Library variables
	 */
	protected Sessions sessions;

	protected String backpressEnabled;
	protected String action;


	private Toolbar mToolbar;
	protected DrawerLayout drawerLayout;
	protected NavigationView navigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Sessions must exist before fixUpLocale, which reads sessions.language. The locale is
		// applied before super.onCreate and setContentView so the layout inflates with the chosen
		// language.
		sessions=new Sessions(this);
		fixUpLocale();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_navigation);

		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setTitle(getResources().getString(R.string.toolbar_name));
		setSupportActionBar(mToolbar);

		currentActivity=getClass().getSimpleName();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			backpressEnabled=extras.getString("backpressEnabled");
			action=extras.getString("action");
		}

		// The backpressEnabled extra picks the toolbar mode: null gives the drawer menu, "Y" gives
		// a back arrow, and any other value gives neither.
		if (backpressEnabled == null) {
			createNavigationMenu();
		}else if(backpressEnabled.equals("Y")){
			enableToolbarBackIcon();
		}

		if(sessions.validateSession()){
			checkValidation();
		}

		shareButton();
	}

	private void enableToolbarBackIcon() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Webview.webview is static and shared. Up first walks back through the page history, and
		// only opens the dashboard when there is nothing to go back to.
		if (Webview.webview != null) {
			if (Webview.webview.canGoBack()) {
				Webview.webview.goBack();
			} else {
				goToDashboard();
			}
		} else {
			goToDashboard();
		}
		return true;
	}

	/**
	 * The dashboard is resolved by name under the running app's package, so the class must be in
	 * that package's "activities" subpackage.
	 */
	protected void goToDashboard(){
		String parentId=getParentId(action);
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + ".activities.ActivityDashboard"));
		// The parent category is forwarded only when one exists and is not "none". Otherwise the
		// dashboard opens with no extras.
		if (parentId != null && !parentId.equals("none")) {
			intent.putExtra("action",parentId);
			intent.putExtra("backpressEnabled",backpressEnabled);
		}
		startActivity(intent);
	}

	/**
	 * Returns null when no row matches or SQLite throws. The cursor is closed in finally in both
	 * cases.
	 */
	private String getParentId(String action) {
		String id = null;
		Cursor cursor = null;
		try {
			DBCategory dbCategory = new DBCategory(this);
			dbCategory.open();
			cursor = dbCategory.getParentId(action);
			if (cursor.moveToFirst())id = cursor.getString(cursor.getColumnIndex("parentId"));
			dbCategory.close();
		}catch (SQLiteException e){

		}finally {
			if(cursor!=null)cursor.close();
		}
		return id;
	}

	/**
	 * Called by the system when the device configuration changes while your
	 * activity is running.
	 *
	 * @param newConfig
	 *            The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored language is reapplied because a configuration change brings back the system
		// locale.
		fixUpLocale();
	}

	/**
	 * With an invalid session this opens login, finishes, and then ends the whole process with
	 * System.exit(0).
	 */
	protected void checkValidation(){
		if(!sessions.validateSession()){
			Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			System.exit(0);
		}
	}

	protected void createNavigationMenu(){

		navigationView = findViewById(R.id.navigation_view);
		// The menu is cleared first so that rebuilding it does not duplicate items.
		navigationView.getMenu().clear();//Removing all elements from NAV_BAR

		Menu menu = navigationView.getMenu();//NAV_BAR

		if (sessions.validateSession()){
			createMenuOnLogin(menu);
		}else{
			createMenuOnLogout(menu);
		}

		/*
		 * Adding footer
		 */
		UserFunctions userFunctions=new UserFunctions(this);
		// A new footer view is added on every call.
		View view = getLayoutInflater().inflate(R.layout.footer,null);
		TextView current_version=view.findViewById(R.id.current_version);
		current_version.setText("Version:"+userFunctions.getVersionName());

		Button  upload_diagnostic_data=view.findViewById(R.id.upload_diagnostic_data);
		if(sessions.validateSession()) {
			upload_diagnostic_data.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), "Processing Request", Toast.LENGTH_LONG).show();
					new DBRecall(getApplicationContext()).recall(true);
				}
			});
		}else{
			upload_diagnostic_data.setVisibility(View.INVISIBLE);
		}

		navigationView.addView(view);
		/*
		 * Adding footer ends
		 */

		if (sessions.validateSession()) {
			onClickMenuOnLogin();
		}else{
			onClickMenuOnLogout();
		}
	}

	private void createMenuOnLogin(Menu menu){
		try {
			// Fallback entries used when the settings carry no side-menu categories.
			if (sessions.sideMenuCats==null){
				menuEntries = new JSONArray("[{\"action\":\"reloadSettings\",\"name\":\"Reload Settings\"},{\"action\":\"logout\",\"name\":\"Logout\"}]");//Used in case side-menu categories are not present in Settings
			}else{
				menuEntries = new JSONArray(sessions.sideMenuCats);
			}

			if (menuEntries != null && menuEntries.length() != 0) {
				int itemId = 0;
				int groupId = 0;
				int order = 0;

				for (int i = 0; i < menuEntries.length(); i++) {

					JSONObject innerObject = menuEntries.getJSONObject(i);

					String jname = innerObject.getString("name");
					// Item id equals the array index i, and the click listener relies on this to
					// look up the action. Every order is 0, so items keep insertion order.
					menu.add(groupId, itemId + i, order, jname);
				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each string array entry is "title,action" and needs at least two comma-separated parts.
	 * Entries whose title is "0" are left out of the menu.
	 */
	private void createMenuOnLogout(Menu menu){
		Resources resources =getResources();
		int logoutMenuRes = R.array.logoutOptionsMenu;
		String[] menuOptions = resources.getStringArray(logoutMenuRes);
		menuEntries = new JSONArray();
		for (int i = 0; i < menuOptions.length; i++) {
			String[] menuData = menuOptions[i].split(",");

			String menuTitle = menuData[0];
			JSONObject jsonObject = null;

			String menuIconId = menuData[1];
			String packageName = getPackageName();
			int iconId = getResources().getIdentifier(menuIconId, "drawable",packageName); // int getIdentifier (String name, String defType, String defPackage)

			String action = menuData[1];

			if(!menuData[0].equals("0")) {//Remove Menu
				menu.add(0, menuEntries.length(), 0, menuTitle);
				jsonObject = new JSONObject();

				try {
					jsonObject.put("action", action);
					menuEntries.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onClickMenuOnLogin() {
		/*
		 * =============== Side Menu Click Listener Start =================
		 */

		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {

						// The item id is used as an index into menuEntries, so ids must match array
						// positions.
						int menuItemId = menuItem.getItemId();
						String menuName = (String) menuItem.getTitle();

						try {

							JSONObject innerObject = menuEntries
									.getJSONObject(menuItemId);
							String action = innerObject.getString("action");

							if (action.equals("home")) {
								handleActivityDashboard();
							} else if (action.equals("pendingUploads")) {
								handleActivityPendingUploads();
                            } else if (action.equals("reloadSettings")) {
								handleActivityReloadSettings();
							}else if (action.equals("language")) {
								handleActivityLanguage();
							} else if (action.equals("logout")) {
								handleActivityLogout();
							} else {
								// Any action not listed above is treated as a page key for the web
								// view.
								handleActivityWebview(action);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// drawerLayout is assigned in toggleDrawer, which runs right after this
						// listener is registered, so it is set before any click.
						drawerLayout.closeDrawers();
						return true;
					}
				});
		/*
		 * =============== Side Menu Click Listener End =================
		 */

		toggleDrawer();

	}

	private void onClickMenuOnLogout() {

		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {

						int menuItemId = menuItem.getItemId();
						Intent intent = null;

						try {

							JSONObject innerObject = menuEntries
									.getJSONObject(menuItemId);
							String action = innerObject.getString("action");

							if (action.equals("home")) {
								handleActivityDashboard();
							} else if (action.equals("login")) {
								intent = new Intent(getApplicationContext(),ActivityLogin.class);
							} else if (action.equals("register")) {
								intent = new Intent(getApplicationContext(),ActivityRegister.class);
							} else if (action.equals("forgotpassword"))  {
								intent = new Intent(getApplicationContext(),ActivityForgotPassword.class);
							} else if (action.equals("reloadSettings")) {
								handleActivityReloadSettings();
							}else if (action.equals("language")) {
								intent = new Intent(getApplicationContext(),ActivityLanguage.class);
							}

							if (intent!=null) startActivity(intent);

							drawerLayout.closeDrawers();

						} catch (JSONException e) {
							e.printStackTrace();
						}

						return true;
					}
				});
		/*
		 * =============== Side Menu Click Listener End =================
		 */

		toggleDrawer();

	}

	/*
	 * =============== DrawerLayout Start =================
	 */
	protected void toggleDrawer() {

		// The drawer header is the first header view of the navigation view.
		View header = navigationView.getHeaderView(0);

		// The email is shown only for a valid session.
		if (sessions.validateSession()){
			TextView textView = header.findViewById(R.id.tv_email);
			textView.setText(sessions.loginEmail);
		}

		drawerLayout = findViewById(R.id.drawer);
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mToolbar,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// This override does not call super, so the toggle's own slide handling is
				// skipped. The drawer is kept in front while it moves.
				drawerLayout.bringChildToFront(drawerView);
				drawerLayout.requestLayout();
			}
		};

		drawerLayout.addDrawerListener(mDrawerToggle);
		// syncState makes the toolbar indicator match the drawer's current open or closed state.
		mDrawerToggle.syncState();
	}

	/*
	 * =============== DrawerLayout end =================
	 */


	protected void handleActivityDashboard(){

        // The dashboard opens only once isSynced is "Y". A null value counts as still syncing.
        // Nothing happens if the dashboard is already showing.
        if (sessions.isSynced!=null){
            if (sessions.isSynced.equals("Y")){ //Allowing Reload once data had been sync
                if(!currentActivity.equals("ActivityDashboard")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + ".activities.ActivityDashboard"));
                    startActivity(intent);
                    finish();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Please wait... data syncing is in progress", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Please wait..... data syncing is in progress", Toast.LENGTH_SHORT).show();
        }
	}

	protected void handleActivityWebview(String action){
		// When onclickReloadWebview is true, the web view is restarted even if it is already the
		// current screen.
		if(!currentActivity.equals("ActivityWebview") || getResources().getBoolean(R.bool.onclickReloadWebview)) {
			Intent intent = new Intent(getApplicationContext(), ActivityWebview.class);
			intent.putExtra("action", action);
			startActivity(intent);
			finish();
		}
	}

	protected void handleActivityPendingUploads(){

		if(!currentActivity.equals("ActivityPendingUploads")) {

			Intent intent = new Intent(getApplicationContext(), ActivityPendingUploads.class);
			startActivity(intent);
			finish();
		}
	}

	protected void handleActivityReloadSettings(){
        // Reload is blocked in the same way as the dashboard until isSynced is "Y".
        if (sessions.isSynced!=null){
            if (sessions.isSynced.equals("Y")){
                Intent intent = new Intent(getApplicationContext(), ActivityReloadSettings.class);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(getApplicationContext(), "Syncing is in progress", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Syncing is in progress", Toast.LENGTH_SHORT).show();
        }
	}

	protected void handleActivityLanguage(){
		if(!currentActivity.equals("ActivityLanguage")) {

			Intent intent = new Intent(getApplicationContext(), ActivityLanguage.class);
			startActivity(intent);
			finish();
		}
	}

	protected void handleActivityLogout(){
		// The current screen is not finished here; ActivityLogout takes over.
		Intent intent = new Intent(getApplicationContext(), ActivityLogout.class);
		startActivity(intent);
	}

	private void shareButton() {
		Button share_button=findViewById(R.id.share_button);
		// Hidden by default. It is shown only when sharing is enabled in resources and a non-empty
		// sharing message exists.
		share_button.setVisibility(View.GONE);
		if(getResources().getBoolean(R.bool.isSharingRequired)){

			if(sessions.sharingMessage!=null && !sessions.sharingMessage.isEmpty()){
				share_button.setVisibility(View.VISIBLE);
				share_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sessions.sharingMessage);
						startActivity(Intent.createChooser(shareIntent, "Share the app with your friends"));
					}
				});
			}
		}
	}

	/**
	 * Loads an image from the graphics folder on external storage, resized,
	 * or returns null if it is missing or storage access is not permitted.
	 */
	protected Bitmap getGraphics(String image_name, int image_width, int image_height){
		Bitmap bitmap=null;

		File file;

		// On Android Q and later the public Pictures folder is used without a permission check.
		// Older versions need WRITE_EXTERNAL_STORAGE or the method returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			file = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.imagesFolder) + "/graphics");
		}else{
			return bitmap;
		}

		File file_image = new File(file, image_name);
		if(file_image.exists() && !file_image.isDirectory()){
			// The fourth argument is the width plus 200, for example 1000 for a width of 800.
			ResizeImage resizeImage =new ResizeImage(file.toString() + "/" + image_name,image_width,image_height,image_width+200);
			bitmap=resizeImage.resize();
		}

		return bitmap;
	}

	/**
	 * The stored code is compared with locale.toString(). For example, "pa" and "en_US" differ, so
	 * the update is applied. "en" against "en_US" also differs and is applied again.
	 */
	protected void fixUpLocale() {
		if (sessions.language != null && !sessions.language.isEmpty()){
			String my_lang=sessions.language;
			String lang_name=getResources().getConfiguration().locale.toString();

			if(!lang_name.equals(my_lang)){
				Locale l=new Locale(my_lang);
				Locale.setDefault(l);
				Configuration c = new Configuration();
				c.locale = l;
				getResources().updateConfiguration(c, getResources().getDisplayMetrics());
			}
		}
	}
}
