/*
 * Runs the login screen. onCreate fills the fields from the saved preferences and goes straight to
 * SearchTabActivity if the API already has a user; otherwise it asks the API whether a client
 * update exists. The login button sends usersLogin to apiHandler. On success the handler stores
 * the credentials, clears local data if the account changed, and requests the current user; that
 * reply opens the search screen. A failure of either call swaps the progress dialog for the
 * failure dialog. failureMessage and updateVersion survive state saves so that the managed dialogs
 * can be rebuilt with the same content.
 */
package com.dravodex.gynoid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.APIReturnResult;
import com.dravodex.gynoid.db.FavoriteDAO;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;

public class Gynoid extends GynoidActivity implements View.OnClickListener, TextWatcher, DialogInterface.OnClickListener {
    
    private static final int REQUEST_SIGNUP = 1;
    
    private static final int DIALOG_LOGIN = 1;
    private static final int DIALOG_LOGINFAIL = 2;
    private static final int DIALOG_UPDATEAVAILABLE = 3;
    
    public static final int RESULT_FINISH_PLZ = RESULT_FIRST_USER + 4;
    
    private SharedPreferences prefs;
    
    private API dravodexAPI;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button signupButton;
    private TextView versionTextView;
    private ProgressDialog loginDialog;
    private AlertDialog loginFailDialog;
    private AlertDialog updateDialog;
    private String updateVersion;
    private String failureMessage;
    
    /**
     * Receives every API reply started from this activity: arg1 carries the return code and obj an
     * APIReturnResult whose methodName says which call finished.
     */
    private Handler apiHandler = new Handler() {
        public void handleMessage(Message msg) {
            int returnCode = msg.arg1;
            APIReturnResult returnResult = (APIReturnResult) msg.obj;
            String methodName = returnResult.methodName;

            switch (returnCode) {
            case APIReturnResult.SUCCESS:
                if (methodName.equals("usersLogin")) {

                    // Remember both username and password in private shared prefs.
                    String username = returnResult.args.get("username");
                    String password = returnResult.args.get("password");
                    // Passing the handler itself means the current-user reply comes back here too;
                    // the handler runs one message at a time, so the preferences commit below
                    // finishes before that reply is handled.
                    dravodexAPI.usersGetCurrentUser(this);
                    // We're optimistic and put stuff in the prefs.
                    SharedPreferences.Editor prefsEdit = prefs.edit();
                    // A first login also takes this branch, because the stored default "" never
                    // matches a non-empty username, so all three tables are wiped and the sync
                    // cookie dropped.
                    if (!prefs.getString("username", "").equals(username)) {
                        // Uh oh, we seem to have switched accounts. Nuke the DB.
                        StationDAO.getInstance(Gynoid.this).wipe();
                        FavoriteDAO.getInstance(Gynoid.this).wipe();
                        MediaDAO.getInstance(Gynoid.this).wipe();
                        prefsEdit.remove("syncCookie");
                    } else {
                        // Same account: local data is kept and only cached searches are cleared.
                        StationDAO.getInstance(Gynoid.this).deleteCachedSearches();
                    }
                    prefsEdit.putString("username", username);
                    prefsEdit.putString("password", password);
                    prefsEdit.commit();
                } else if (methodName.equals("usersGetCurrentUser")) {
                    // Go to the search view on login.
                    Intent searchTabIntent = new Intent(Gynoid.this, SearchTabActivity.class);
                    startActivity(searchTabIntent);
                    // Finishing takes the login screen off the back stack, so Back from search
                    // does not return here.
                    finish();
                } else if (methodName.equals("getClientVersion")) {
                    String version = (String) returnResult.resultPayload;
                    // A null or empty payload means no update. A non-empty one is kept because the
                    // Update button later opens it as a URI.
                    if (version != null && version.length() > 0) {
                        updateVersion = version;
                        showDialog(DIALOG_UPDATEAVAILABLE);
                    }
                    
                }
                break;
            default:
                // Any code other than SUCCESS. Only failures of the two login calls are shown; a
                // failed update check is ignored.
                if (methodName.equals("usersLogin") || methodName.equals("usersGetCurrentUser")) {
                    // Login failure. Uh-oh.
                    dismissDialog(DIALOG_LOGIN);
                    failureMessage = (String) returnResult.resultPayload;
                    showDialog(DIALOG_LOGINFAIL);
                }
            }
        }
    };

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        dravodexAPI = API.getInstance(this);
        
        usernameEditText = (EditText) findViewById(R.id.UsernameEditText);
        passwordEditText = (EditText) findViewById(R.id.PasswordEditText);
        loginButton = (Button) findViewById(R.id.LoginButton);
        signupButton = (Button) findViewById(R.id.SignupButton);
        versionTextView = (TextView) findViewById(R.id.VersionTextView);

        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        usernameEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        
        failureMessage = null;
        updateVersion = null;

        // If the package lookup throws, info stays null, the version label stays unset and the
        // update check at the end of onCreate is skipped.
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText("Version "+info.versionName);
        } catch (Exception e) {
        }
        
        prefs = getSharedPreferences("dravodex.prefs", MODE_PRIVATE);
        // Do this so that we retain anything not empty
        if (usernameEditText.getText().length() == 0) {
            usernameEditText.setText(prefs.getString("username", ""));
            if (passwordEditText.getText().length() == 0) {
                passwordEditText.setText(prefs.getString("password", ""));
                loginButton.requestFocus();
            } else {
                passwordEditText.requestFocus();
            }
        }
        
        // The framework re-shows dialogs that were open when the state was saved, and
        // onCreateDialog and onPrepareDialog read these two fields to rebuild them.
        if (savedInstanceState != null) {
            // See if we're showing a dialog.
            if (savedInstanceState.containsKey("failureMessage")) failureMessage = savedInstanceState.getString("failureMessage");
            if (savedInstanceState.containsKey("updateVersion")) updateVersion = savedInstanceState.getString("updateVersion");
        }
        
        // A user already held by the API skips the login form.
        if (dravodexAPI.getUserPerson() != null) {
            Intent searchTabsIntent = new Intent(this, SearchTabActivity.class);
            startActivity(searchTabsIntent);
            finish();
        } else {
            if (info != null) {
                dravodexAPI.clientGetUpdateVersion(info.versionCode, apiHandler);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button state for text that may have been restored or filled in while the
        // activity was not in front.
        updateButtonStates();
    }
    
    public void onSaveInstanceState(Bundle outState) {
        // If we're showing an error dialog when getting suspended, save
        // it in the state so that we can show it again.
        if (failureMessage != null) outState.putString("failureMessage", failureMessage);
        // Only non-null values are saved, so onCreate leaves the fields null when no dialog
        // content needs restoring.
        if (updateVersion != null) outState.putString("updateVersion", updateVersion);
        
        super.onSaveInstanceState(outState);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_SIGNUP:
            // Any other result, such as the user backing out of signup, leaves the login screen in
            // place.
            if (resultCode == RESULT_OK) {
                // Go to Search view on signup.
                Intent searchTabIntent = new Intent(this, SearchTabActivity.class);
                startActivity(searchTabIntent);
                // Remove ourselves from the stack.
                finish();
            }
            break;
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Each dialog is kept in a field so the DialogInterface onClick can tell which dialog a
        // button belongs to by comparing references.
        Dialog theDialog = null;
        switch(id) {
        case DIALOG_LOGIN:
            loginDialog = new ProgressDialog(this);
            loginDialog.setCancelable(false);
            loginDialog.setTitle(R.string.app_name);
            // Not cancelable: it stays up until the login or current-user reply arrives.
            loginDialog.setMessage("Logging in to your account...");
            theDialog = loginDialog;
            break;
        case DIALOG_LOGINFAIL:
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(true);
            // This message only applies the first time the dialog is built; onPrepareDialog sets
            // it again before each showing.
            alertBuilder.setMessage((failureMessage != null && failureMessage.length()>0)? failureMessage : "Login failed.");
            loginFailDialog = alertBuilder.create();
            loginFailDialog.setTitle(R.string.app_name);
            loginFailDialog.setButton("Ok", this);
            theDialog = loginFailDialog;
            break;
        case DIALOG_UPDATEAVAILABLE:
            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(true);
            alertBuilder.setMessage(R.string.updateDialogString);
            updateDialog = alertBuilder.create();
            updateDialog.setTitle(R.string.app_name);
            // setButton adds the positive button, reported as BUTTON1, and setButton2 the negative
            // one, BUTTON2; the handler below switches on these.
            updateDialog.setButton("Update", this);
            updateDialog.setButton2("Later", this);
            theDialog = updateDialog;
            break;
        }
        return theDialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so the cached failure dialog shows the
        // newest failureMessage and not the one it was built with.
        switch(id) {
        case DIALOG_LOGINFAIL:
            AlertDialog alertDialog = (AlertDialog) dialog;
            // This is not pretty, but it makes sure we get the latest failure message on the dialog
            // if we get restored from orientation change etc.
            if (failureMessage != null && failureMessage.length() > 0) {
                alertDialog.setMessage(failureMessage);
            } else {
                alertDialog.setMessage("Login failed.");
            }
            break;
        }
    }
    
    
    // We want this activity to forward media search intents to
    // the Search activity.
    protected boolean forwardsSearchIntents() {
        // With true, GynoidActivity.startActivity gives action-less intents, such as the ones for
        // SearchTabActivity and SignupActivity, the MEDIA_SEARCH action and this activity's extras
        // when it was itself launched for a media search.
        return true;
    }
    
    private void updateButtonStates() {
        // Login is enabled only when both fields hold text; onClick checks the same condition
        // again before sending the request.
        loginButton.setEnabled(usernameEditText.getText().length() > 0
                && passwordEditText.getText().length() > 0);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.LoginButton:
            String username = usernameEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            if (username.length() > 0 && password.length() > 0) {
                // The request is sent before the progress dialog is shown; the reply comes back
                // through apiHandler.
                dravodexAPI.usersLogin(username, password, apiHandler);
                showDialog(DIALOG_LOGIN);
            }
            break;
        case R.id.SignupButton:
            Intent signupIntent = new Intent(this, SignupActivity.class);
            startActivityForResult(signupIntent, REQUEST_SIGNUP);
            break;
        }
    }

    // DialogInterface implementation -------------------------------------------------------

    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are told apart by reference against the fields set in onCreateDialog.
        if (dialog == loginFailDialog) {
            // This is the Login failure dialog. This is simple, just dismiss it.
            dismissDialog(DIALOG_LOGINFAIL);
        } else if (dialog == updateDialog) {
            switch(which) {
                case Dialog.BUTTON1:
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // updateVersion holds the non-empty string from the version check; finishing
                    // afterwards leaves the app to the viewer.
                    marketIntent.setData(Uri.parse(updateVersion));
                    startActivity(marketIntent);
                    finish();
                    break;
                case Dialog.BUTTON2:
                    dismissDialog(DIALOG_UPDATEAVAILABLE);
                    break;
            }
        }
    }

    // TextWatcher implementation -------------------------------------------------------

    public void afterTextChanged(Editable s) {
        // Runs for both text fields, so each edit re-evaluates whether login is possible.
        updateButtonStates();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    


}
