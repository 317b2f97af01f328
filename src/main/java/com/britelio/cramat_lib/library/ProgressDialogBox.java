package com.britelio.cramat_lib.library;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows a progress dialog with a short message over the given activity while a request runs.
 */
public class ProgressDialogBox {
	private Activity activity;
	private ProgressDialog progressDialog;
	
	public ProgressDialogBox(Activity activity){
		this.activity = activity;
	}
	
	public void loginDialogBox(){
		showDialog("Logging in, please wait...");
	}
	
	public void webViewProgressDialog(){
		showDialog("Loading, please wait...");
	}
	
	private void showDialog(String message){
		// A dialog still showing from an earlier call is closed, so only one is ever open.
		dismissDialog();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	public void dismissDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
}
