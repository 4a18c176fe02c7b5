/*
 * Shows the frequent-questions layout and, when the window's action bar title view can be found,
 * sets its typeface to a font loaded from the app's assets.
 */
package com.draralor.widget.tops.help;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draralor.widget.tops.R;

/**
 * Screen with the frequent questions and their answers.
 */
public class FrequentQuestionsHelpActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frequent_questions_help);

		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) this.getWindow().findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");

		// The title view is looked up by a system id name, so it can be missing; the font is
		// applied only when the lookup found a view.
		if(actionBarTitleView != null)
		{
			actionBarTitleView.setTypeface(customFont);
		}
	}

}
