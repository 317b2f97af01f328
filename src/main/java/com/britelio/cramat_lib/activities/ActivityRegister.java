/*
 * Registration screen: puts the webview layout into the base navigation's add_layout and has
 * Webview load the "register" page.
 */
package com.britelio.cramat_lib.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Webview;

/**
 * This is ActivityRegister class *
 */
public class ActivityRegister extends ActivityBaseNavigation {

    //onCreate Method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View child = getLayoutInflater().inflate(R.layout.webview, null);
        add_layout.addView(child);

        //Show the Registeration Screen
        Webview webview = new Webview(this);
        webview.getWebview("register");
    }
}
