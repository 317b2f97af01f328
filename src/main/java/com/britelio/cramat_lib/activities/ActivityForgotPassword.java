package com.britelio.cramat_lib.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Webview;

/**
 * Shows the forgot-password page. The web view layout must be attached to add_layout before
 * Webview loads the page.
 */
public class ActivityForgotPassword extends ActivityBaseNavigation {

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		RelativeLayout rl = findViewById(R.id.add_layout);	

		LayoutInflater inflater = getLayoutInflater();
		View h = inflater.inflate(R.layout.webview,null);
		rl.addView(h);

		Webview wv=new Webview(this);
		wv.getWebview("forgotPassword");
	}
}
