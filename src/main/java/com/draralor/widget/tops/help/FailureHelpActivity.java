/*
 * Failure-report screen built on HelpMainActivity: it asks for a category, a comment and, when no
 * account email was found, an email address, then posts the report with the inherited
 * SendFeedbackTask.
 */
package com.draralor.widget.tops.help;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;

import java.text.DecimalFormat;

public class FailureHelpActivity extends HelpMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_failure_help);
		
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) this.getWindow().findViewById(actionBarTitle);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");

		if(actionBarTitleView != null)
		{
			actionBarTitleView.setTypeface(customFont);
		}
		
		mailLinearLayout = (LinearLayout)findViewById(R.id.failure_mail_layout);
		// The email field appears only when getEmailId found no account, so once verifyData passes
		// a report always has some address.
		if(userEmail.compareTo("") == 0){
			mailLinearLayout.setVisibility(View.VISIBLE);
		}else{
			mailLinearLayout.setVisibility(View.GONE);
		}
		
		commentType = "failure";
		// urlService is static, so this address is shared with every other help screen until
		// another one sets it.
		urlService = "http://feedback-server.example:8090/appFeedback/service/feedback/application/" 
				+ commentType + "/" + countryId + "/" + appId + "/"; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the confirmation screen is passed up so the help menu closes too; any
		// other result keeps this form open.
		if(requestCode == 1){
	         if(resultCode == Activity.RESULT_OK){ 
	             Intent returnIntent = new Intent();
	             setResult(RESULT_OK,returnIntent);
	             finish();
	        }
		}
	}
	
	public void sendInfo(View view) {
		String tagViewString = (String) view.getTag();
		// The tag must be numeric, and 0 is the only tag verifyData accepts.
		int tagView = Integer.parseInt(tagViewString);
		
		boolean isOnline = Server.isOnline(AppDelegated.getInstance().getApplicationContext());
		if(isOnline){
			if(verifyData(tagView)){
				// The button stays disabled until the task's onPostExecute turns it back on, which
				// blocks a second send while one is running.
				view.setEnabled(false);
				dataHash.put("userMail", userEmail);
				dataHash.put("message", commentParam);
				infoHash.put("userAgent", userAgent);
				infoHash.put("versionCode", versioncode);
				infoHash.put("versionName", versionName);
				infoHash.put("soVersion", osVersion);
				infoHash.put("userId", userId);
				new SendFeedbackTask().execute(view);
			}else{
				Toast toast = Toast.makeText(
						getApplicationContext(),errorMessage,Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(
					getApplicationContext(),getResources().getString(R.string.error_no_internet),Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public boolean verifyData(int tag) {
		boolean result = false;
		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.failureRadioGroup);
		EditText userCommentView = (EditText)findViewById(R.id.failure_help_comment);
		mailLinearLayout = (LinearLayout)findViewById(R.id.failure_mail_layout);
		EditText emailView = (EditText)findViewById(R.id.failure_mail);
		
		int checked = radioGroup.getCheckedRadioButtonId();
		// -1 means no radio button is checked.
		if(checked != -1){
			String userComment = userCommentView.getText().toString();
			if(mailLinearLayout.getVisibility() == View.VISIBLE){
				String emailText = emailView.getText().toString();
				if(emailText.compareTo("") == 0 || !isEmailValid(emailText)){
					errorMessage = "Escribe tu correo electrónico.";
					return false;
				}else{
					userEmail = emailText;
				}
			}
			
			View radioButton = radioGroup.findViewById(checked);
			int radioId = radioGroup.indexOfChild(radioButton);
			// The category number is the 1-based position of the checked button in the group, not
			// its view id.
			radioId = radioId + 1;
			
			// Category 5 needs a non-empty comment, the other categories accept an empty one, and
			// any tag other than 0 fails with the failure-detail message.
			if(tag == 0 && radioId == 5 && userComment.compareTo("") != 0){

			}else if(tag == 0 && radioId != 5){

			}else{
				errorMessage = "Detalla la falla.";
				return result;
			}
			
			DecimalFormat formatter = new DecimalFormat("00");
			String formattedId = formatter.format(radioId);
			// Example: the third button with comment "crash" gives radioId 3 and commentParam
			// "C03*crash"; an empty comment gives "C03*".
			commentParam = "C" + formattedId;
			commentParam = commentParam + "*" + userComment;
			result = true;
		}else{
			errorMessage = "Elige una categoría.";
		}
		
		return result;
	}

}
