package com.britelio.cramat_lib.library;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;

/**
 * Adds extra layers into the screen's add_layout.
 */
public class InflateLayout {
// ================================================================================
// Fields
// ================================================================================
	private Activity activity;

// ================================================================================
// Constructors
// ================================================================================
	public InflateLayout(Activity activity) {
		this.activity = activity;
	}

// ================================================================================
// Inflate the no network layer
// ================================================================================
	/**
	 * Each call adds a new layer. Webview.tv points to the latest one, which the caller shows or
	 * hides.
	 */
	public void inflateLayerNoNetwork(){
		RelativeLayout add_layout = activity.findViewById(R.id.add_layout);
		View child = activity.getLayoutInflater().inflate(R.layout.no_network, add_layout, false);
		add_layout.addView(child);
		Webview.tv = child.findViewById(R.id.no_network);
	}
}
