package com.draralor.widget.tops.help;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;

/**
 * Help screen where the user writes a suggestion and sends it to the feedback service.
 */
public class SuggestionHelpActivity extends HelpMainActivity {

    /**
     * This method creates the activity and sets the view. It also builds the URL of the feedback service
     * from the comment type, the country id and the app id.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_help);
        int actionBarTitle= Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView ab=(TextView) getWindow().findViewById(actionBarTitle);
        Typeface myCustomFont =Typeface.createFromAsset(getAssets(), "fonts/DINComp.ttf");
        if (ab!= null){
            ab.setTypeface(myCustomFont);
        }

        // Saves the layout that will apear or not depending if the user has already insert an email or not.
        mailLinearLayout = (LinearLayout) findViewById(R.id.suggestion_mail_layout);
        // Depending if the user has already insert a mail or not, shows or hides the view that contains the email.
        if (userEmail.compareTo("")==0){
            mailLinearLayout.setVisibility(View.VISIBLE);
        } else{
            mailLinearLayout.setVisibility(View.GONE);
        }

        // Saves the type of the comment.
        commentType = "improvement";
        // Creates the URL of the feedback service the information will be sent to.
        urlService = "http://feedback.example:8090/appFeedback/service/feedback/application/"+commentType+"/"+countryId+"/"+appId+"/";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1 && resultCode == RESULT_OK){
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Verifies the inserted data and, if it is correct and there is internet connection, sends the suggestion to the server.
     *
     * @param view The view of the button that has been clicked.
     */
    public void sendInfo(View view){
        // Saves the tag from the view to check in which button the click was performed.
        String tagViewString = (String) view.getTag();
        int tagView = Integer.parseInt(tagViewString);
        // Checks if there is internet connection from the application.
        if (Server.isOnline(AppDelegated.getInstance().getApplicationContext())){
            // Verifies that all the needed data is filled correctly.
            if (verifyData(tagView)){
                // If all is correct, disables the button and sends the information.
                view.setEnabled(false);
                dataHash.put("userMail", userEmail);
                dataHash.put("message", commentParam);
                infoHash.put("userAgent", userAgent);
                infoHash.put("versionCode", versioncode);
                infoHash.put("versionName", versionName);
                infoHash.put("soVersion", osVersion);
                infoHash.put("userId", userId);
                new SendFeedbackTask().execute(view);
            }
            else{
                // Shows a toast telling the user what information is missing.
                Toast toast = Toast.makeText(getApplicationContext(),errorMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            // Shows a toast if there is no internet connection.
            Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }


    /**
     * This method verifies that all the needed information is inserted. If any data that is needed is missing, it will return false.
     * Otherwise it will return true after saving the data that was inserted.
     *
     * @param tagView The tag of the View that perfomed the click.
     *
     * @return  A boolean representing if all the data is added or not.
     */
    public boolean verifyData(int tagView){
        boolean isVerified;
        // Saves all the views that contain possible the needed information for the mail.
        EditText userCommentView = (EditText) findViewById(R.id.suggestion_help_comment);
        mailLinearLayout = (LinearLayout) findViewById(R.id.suggestion_mail_layout);
        EditText emailView = (EditText) findViewById(R.id.suggestion_mail);
        // Saves the values of the views.
        String userComment = userCommentView.getText().toString();

        // First checks if the email is visible. If it is, it has to be validated.
        if (mailLinearLayout.getVisibility()==View.VISIBLE){
            // Gets the value of the email, and checks all the possible errors with it.
            String emailText = emailView.getText().toString();
            if (emailText.compareTo("") == 0){
                errorMessage = "Escribe tu correo electrónico.";
                return false;
            }
            else if (!isEmailValid(emailText))
            {
                errorMessage = "Escribe tu correo electrónico.";
                return false;
            } else {
                userEmail = emailText;
            }
        }

        // The comment is required; if it is present it is saved.
        if (userComment.compareTo("") != 0){
            commentParam = userComment;
            isVerified = true;
        } else {
            isVerified = false;
            errorMessage = "Escribe un comentario.";
        }

        return isVerified;
    }
}
