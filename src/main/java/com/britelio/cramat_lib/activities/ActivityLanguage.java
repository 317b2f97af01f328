package com.britelio.cramat_lib.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;

import java.util.Locale;

public class ActivityLanguage extends ActivityBaseNavigation {

	@Override
	public void onCreate(Bundle savedInstanceState)	{
	
		super.onCreate(savedInstanceState);
		
		RelativeLayout relativeLayout = findViewById(R.id.add_layout);
		
		LayoutInflater inflater = getLayoutInflater();
		View child = inflater.inflate(R.layout.language,null);
		relativeLayout.addView(child);
		
		radioButtons();
	}

	private void radioButtons() {
		final RadioGroup radioGroup=findViewById(R.id.radio_language);
		
		Button edit_language = findViewById(R.id.edit_language);
		edit_language.setOnClickListener(new View.OnClickListener()	{

         @Override
         public void onClick(View v)	{
        	 
        	 // get selected radio button from radioGroup
        	 int selectedId = radioGroup.getCheckedRadioButtonId();
        	
        	 // find the radiobutton by returned id
        	 RadioButton radioButton = findViewById(selectedId);
        	
        	 editLanguage(selectedId);
         }
     });
		
		
	}
	
	/**
	 * Only the two radio buttons map to codes: english to "en" and punjabi to "pa". The selection
	 * must be one of them.
	 */
	private void editLanguage(int selectedId) {
		 String my_lang=null;
		 
		 if(selectedId==R.id.english){my_lang="en";
		 }else if(selectedId==R.id.punjabi){my_lang="pa";
		 }
			 
		 // Saved so that fixUpLocale in every later screen applies this language.
		 sessions.SavePreferences("LANGUAGE",my_lang);
		 
		 Locale l=new Locale(my_lang);
		 Locale.setDefault(l);
		 Configuration c = new Configuration();
		 c.locale = l;
		  
		 getBaseContext().getResources().updateConfiguration(c, getResources().getDisplayMetrics());
             
         // The app restarts through ReloadSettings with CLEAR_TOP so screens are rebuilt with the
         // new locale resources.
         Intent refresh = new Intent(this, ActivityReloadSettings.class);
         refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(refresh);
         finish();
	}
}
