package com.britelio.cramat_lib.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Logout;

/**
 * Shows the logout layout and passes this activity to Logout.
 */
public class ActivityLogout extends ActivityBaseNavigation {

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		RelativeLayout relativeLayout = findViewById(R.id.add_layout);

		LayoutInflater inflater= getLayoutInflater();
		View h = inflater.inflate(R.layout.logout,null);
		relativeLayout.addView(h);
		
		new Logout(this);
	}	
}
