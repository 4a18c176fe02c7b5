/*
 * Help menu screen and the shared base for FailureHelpActivity and AboutHelpActivity. onCreate
 * runs initializeinfo, which gathers version, user agent, OS version, user id and an account email
 * into fields. FailureHelpActivity copies those into dataHash and infoHash and starts
 * SendFeedbackTask, which posts them to the static urlService and opens the confirmation screen on
 * success. Results with request code 1 and RESULT_OK close each screen in turn back up the chain.
 */
package com.draralor.widget.tops.help;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.model.UserPreferences;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for the help screens. onCreate collects app and device info, and SendFeedbackTask
 * posts a form to urlService. Subclasses set commentType and urlService.
 */
public class HelpMainActivity extends SherlockFragmentActivity implements
		DialogInterface.OnClickListener {

	protected String userAgent;
	protected String osVersion = "Android";
	protected int versioncode;
	/**
	 * Static, so all help screens share the same tables; initializeinfo replaces them on each
	 * onCreate.
	 */
	protected static Hashtable<String, Object> dataHash;
	protected static Hashtable<String, Object> infoHash;
	protected String versionName;
	protected String appId;
	protected String userId;
	protected String userEmail;
	/**
	 * Static; FailureHelpActivity sets it in its onCreate before any send.
	 */
	protected static String urlService;
	protected String commentType;
	protected String countryId;
	protected String commentParam;
	protected String errorMessage;
	protected LinearLayout mailLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_main);

		int actionBarTitle = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) this.getWindow()
				.findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(),
				"fonts/DINComp.ttf");

		if (actionBarTitleView != null) {
			actionBarTitleView.setTypeface(customFont);
		}

		initializeinfo();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK means a feedback chain finished, so this menu closes as
		// well.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		}
	}

	public void launchHelp(View v) {

		String tagViewString = (String) v.getTag();
		// Tags map to screens: 0 opens another menu, 1 FrequentQuestionsHelpActivity, 2
		// FailureHelpActivity, 3 SuggestionHelpActivity, 4 AboutHelpActivity. Only 2 and 3 wait
		// for a result, and any other tag does nothing.
		int id = Integer.parseInt(tagViewString);
		switch (id) {
		case 0: {
			Intent intent = new Intent(this, HelpMainActivity.class);
			startActivity(intent);
			break;
		}
		case 1: {
			Intent intent = new Intent(this, FrequentQuestionsHelpActivity.class);
			startActivity(intent);
			break;
		}
		case 2: {
			Intent intent = new Intent(this, FailureHelpActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
		case 3: {
			Intent intent = new Intent(this, SuggestionHelpActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
		case 4: {
			Intent intent = new Intent(this, AboutHelpActivity.class);
			startActivity(intent);
			break;
		}
		}
	}

	public void initializeinfo() {
		dataHash = new Hashtable<String, Object>();
		infoHash = new Hashtable<String, Object>();

		userAgent = AppDelegated.userAgent;
		// Gives for example "Android.19"; initializeinfo runs once per onCreate, so the suffix is
		// added once per instance.
		osVersion = osVersion + "." + android.os.Build.VERSION.SDK_INT;

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
			versioncode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
			appId = getPackageName();
		} catch (PackageManager.NameNotFoundException e) {
		}

		countryId = "mx";

		userId = UserPreferences.getInstance().getUserId();

		if (userId == null) {

			// With no stored id, this tries a server fetch on the current thread; if there is
			// still none, a fixed digit string is used so the request always carries a user id.
			AppDelegated.getInstance().getUserIdFromServer();
			userId = UserPreferences.getInstance().getUserId();

			if (userId == null) {
				userId = "1234567890";
			}

		}

		// Empty when the device has no com.google account, which makes FailureHelpActivity show
		// its email field.
		userEmail = getEmailId();
	}

	public String getEmailId() {
		AccountManager accountManager = AccountManager.get(HelpMainActivity.this);
		Account[] accounts = accountManager.getAccountsByType("com.google");

		String myEmailid = "";
		// Only the first account of that type is used.
		if (accounts.length != 0)
			myEmailid = accounts[0].name;

		return myEmailid;
	}

	protected boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	protected class SendFeedbackTask extends AsyncTask<View, Void, String> {

		ProgressDialog dialog;
		View currentView;

		@Override
		protected String doInBackground(View... params) {
			currentView = params[0];
			// Stays "fail" if the post throws, so onPostExecute shows the error toast.
			String helpResponse = "fail";
			try {

				helpResponse = Server.callPostServiceMails(urlService,
						dataHash, infoHash);

			} catch (Throwable t) {
				t.printStackTrace();
			}
			return helpResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Any reply containing success counts; tag 0 titles the confirmation as a failure
			// report, and any other tag as a suggestion.
			if (result != null && result.contains("success")) {
				
				Intent intent = new Intent(getApplicationContext(),ConfirmHelpActivity.class);
				String buttonTag = currentView.getTag().toString();
				if (Integer.parseInt(buttonTag) == 0) {
					intent.putExtra("TITLE_TEXT",getResources().getString(R.string.title_activity_failure_help));
				} else {
					intent.putExtra("TITLE_TEXT",getResources().getString(R.string.title_activity_suggestion_help));
				}
				startActivityForResult(intent, 1);
				
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Error al enviar tu mensaje, intenta de nuevo.",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			// Re-enabled on both paths so the user can try again.
			currentView.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			// Created here on the UI thread and dismissed in onPostExecute.
			dialog = ProgressDialog.show(HelpMainActivity.this, "", getResources().getText(R.string.sending_dialog));
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
	}

}
