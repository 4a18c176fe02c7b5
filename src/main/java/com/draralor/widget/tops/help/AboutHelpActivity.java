/*
 * Shows the about screen with the app version, applying the custom font to the action bar title.
 */
package com.draralor.widget.tops.help;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.draralor.widget.tops.R;

public class AboutHelpActivity extends HelpMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_help);
		
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) this.getWindow().findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");

		if(actionBarTitleView != null)
		{
			actionBarTitleView.setTypeface(customFont);
		}
		
		TextView aboutView = (TextView) findViewById(R.id.versionTextView);
		// versionName was filled by the parent onCreate through initializeinfo, so that call must
		// come before this line; it stays null if the package lookup failed.
		aboutView.setText("Versión " + versionName);
	}
	
}
