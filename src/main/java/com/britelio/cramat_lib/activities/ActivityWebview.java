/*
 * General web page screen: it adds the webview layout, applies fixUpLocale, and loads the page
 * named by the "action" extra through Webview. The back key first steps back through web history
 * via the static Webview.webview. When there is no history left, back opens ActivityDashboard and
 * finishes.
 */
package com.britelio.cramat_lib.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Webview;

/**
 * This is ActivityWebview class *
 */
public class ActivityWebview extends ActivityBaseNavigation {

    //onCreate Method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View child = getLayoutInflater().inflate(R.layout.webview, null);
        add_layout.addView(child);
        fixUpLocale();

        //Show the Webview
        Bundle extras = getIntent().getExtras();
        // Without extras no page is loaded. With extras but no "action" key, a null action is
        // passed on.
        if (extras != null) {
            String action = extras.getString("action");
            Webview webview = new Webview(this);
            webview.getWebview(action);
        }
    }

    //onBackPressed for webview back press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The static view is null when no page was ever built; the key then gets default handling.
        // Returning true consumes the back key, so onBackPressed is not reached.
        if (Webview.webview != null) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && Webview.webview.canGoBack()) {
                Webview.webview.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //onBackPressed to dashboard activity
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent();
        backIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
        startActivity(backIntent);
        finish();
    }
}
