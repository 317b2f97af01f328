package com.britelio.cramat_lib.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.ProgressDialogBox;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;

import org.json.JSONObject;

/**
 * Login screen. Credentials are sent off the main thread, and a successful reply is stored in
 * Sessions before ActivityMain opens.
 */
public class ActivityLogin extends ActivityBaseNavigation{
	
	/*
	 * JSON Variables
	 */
	
	private JSONObject jsonObject;
	private String status,loginId,loginType,sessionId,loginEmail,message;	
	private String email,password;		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		
		RelativeLayout relativeLayout= findViewById(R.id.add_layout);
		
		LayoutInflater inflater = getLayoutInflater();	    
		View child = inflater.inflate(R.layout.login,null);		
		relativeLayout.addView(child);
		
		// The login screen is fixed to portrait.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //set portrait orientation
		
		loginbutton();
		setLogo();
		
	}

	private void loginbutton() {
		
		final Button loginButton  = findViewById(R.id.btnLogin);	
		final EditText usernameED = findViewById(R.id.email);
		final EditText passwordED = findViewById(R.id.password);
		TextInputLayout usernameWrapper= findViewById(R.id.usernameWrapper);
		TextInputLayout passwordWrapper = findViewById(R.id.passwordWrapper);
		
		usernameWrapper.setHint(getResources().getString(R.string.hint_email));
		passwordWrapper.setHint(getResources().getString(R.string.hint_password));		
		
		loginButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {	
				email = usernameED.getText().toString();
				password = passwordED.getText().toString();
				thread();
			}
		});
	
	}

	/**
	 * fetchData runs on a background thread. The Handler is created here on the main thread, so
	 * the posted runnable updates the UI there. The result is handled and the dialog dismissed
	 * also when no response object came back, and then the error toast shows.
	 */
	private void thread() {
		
		final ProgressDialogBox handleDialog = new ProgressDialogBox(this);	
		handleDialog.loginDialogBox();	
		
		final Handler handler = new Handler();				
		Thread mythread= new Thread(){
			@Override
			public void run() {					
				fetchData();			
				Runnable runnable =new Runnable() {
					@Override
					public void run() {						
						setSessionVariables();
						handleDialog.dismissDialog();
					}
				};
				handler.post(runnable);			
			}
		};		
		mythread.start();
	}

	private void fetchData() {			
		// Cleared first so a response from an earlier attempt is never reused.
		jsonObject = null;	status = null;
		try {				
			UserFunctions userFunction = new UserFunctions(this);
			jsonObject = userFunction.loginUser(email,password);			
			if(jsonObject!=null) loginInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
				
	private void loginInfo()  {	
		 
		// These fields are cleared before parsing. getString throws on a missing key, which leaves
		// the fields after it unset.
		status=null;loginId=null;sessionId=null;message=null;
		
		try {						
		  JSONObject jObjectLogin = jsonObject.getJSONObject("login");
		  if(jObjectLogin.length()!=0){
			  
				 status = jObjectLogin.getString("status");
				 loginId = jObjectLogin.getString("loginId");
				 loginType = jObjectLogin.getString("loginType");
				 sessionId = jObjectLogin.getString("sessionId");
				 message = jObjectLogin.getString("message");			
				 loginEmail = jObjectLogin.getString("email");				 
		  }	
		  
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	private void setSessionVariables() {			
		
		try{				
			// A null status, when no login object was parsed, lands in the catch and shows the
			// error toast.
			if (status.equals("success")) {
				
				// The current locale string, for example "en_US", is stored as the session
				// language.
				String language=getResources().getConfiguration().locale.toString();
				
				Sessions sessions = new Sessions(this);		
				sessions.SavePreferences("LOGIN_ID", loginId);
				sessions.SavePreferences("LOGIN_TYPE", loginType);
				sessions.SavePreferences("SESSION_ID", sessionId);
				sessions.SavePreferences("EMAIL_ID", loginEmail);
				sessions.SavePreferences("LANGUAGE", language);
				// Hash and sync state are cleared for the new login.
				sessions.SavePreferences("HASH", null);
				sessions.SavePreferences("IS_SYNCED", null);				
				
				Intent intent = new Intent(getApplicationContext(),ActivityMain.class);
				// This extra tells ActivityMain that the request comes from the login screen.
				intent.putExtra("settings","requestFromActivityLogin");
				startActivity(intent);
				finish();
				
			}else if (status.equals("failed")) {				
				Toast.makeText(getApplicationContext(),"Login Failed " + message, Toast.LENGTH_LONG).show();
			}
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),"ErrorReport occured during login_old, please contact support", Toast.LENGTH_LONG).show();
		}		
	}
	
	private void setLogo(){
		// Returns null when the file is missing or storage is not readable, and then the layout's
		// own logo stays.
		Bitmap bitmap=getGraphics("loginLogo.png",800,800);
		if (bitmap!=null) {
			ImageView logo=findViewById(R.id.imageView1);
			logo.setImageBitmap(bitmap);
		}
	}
}
