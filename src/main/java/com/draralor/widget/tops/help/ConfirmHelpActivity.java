/*
 * Confirmation screen shown after feedback is sent, titled from the TITLE_TEXT extra, with the
 * custom font on the action bar title.
 */
package com.draralor.widget.tops.help;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draralor.widget.tops.R;

public class ConfirmHelpActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_help);
		
		Intent intent = getIntent();
		String titleText = intent.getStringExtra("TITLE_TEXT");
		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(titleText);
		
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) this.getWindow().findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");

		if(actionBarTitleView != null)
		{
			actionBarTitleView.setTypeface(customFont);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK instead of a plain finish, so the feedback screen that started
		// this with request code 1 also finishes and passes the result up to the help menu.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		finish();
	}

}
