/*
 * Runs the account-creation form and signs the user in once the account exists. The signup button
 * is enabled only when every text field is non-empty, a gender is checked and a birthday is
 * picked. Pressing it sends usersSignup with apiHandler as the callback and shows a progress
 * dialog. On success the handler stores the credentials in "dravodex.prefs" and then requests
 * usersGetCurrentUser; when that also succeeds, the activity finishes with RESULT_OK. A failure in
 * either call swaps the progress dialog for a failure dialog. The birthday and the failure text
 * survive activity recreation through onSaveInstanceState and onCreate.
 */
package com.dravodex.gynoid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.APIReturnResult;
import com.dravodex.gynoid.db.FavoriteDAO;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignupActivity extends GynoidActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TextWatcher, RadioGroup.OnCheckedChangeListener, DialogInterface.OnClickListener {

	/**
	 * Managed dialog ids. onCreateDialog builds each dialog once per activity instance, and
	 * onPrepareDialog refreshes the failure text before each show.
	 */
	private static final int DIALOG_BIRTHDAY = 1;
	private static final int DIALOG_SIGNINGUP = 2;
	private static final int DIALOG_FAILURE = 3;

	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button birthdayButton;
	private TextView birthdayTextView;
	private RadioGroup genderRadioGroup;
	private Button signupButton;
	/**
	 * Null until a date is picked or restored, and updateButtons keeps signup disabled while it is
	 * null.
	 */
	private Date birthday;

	/**
	 * Server error text from the last failed call, saved across recreation so a re-created failure
	 * dialog shows the same text.
	 */
	private String failureMessage;

	private API dravodexAPI;

	/**
	 * Created with the activity, so replies run on that thread and may touch views and dialogs;
	 * msg.arg1 carries the result code and msg.obj the APIReturnResult naming the call.
	 */
	private Handler apiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int returnCode = msg.arg1;
			APIReturnResult returnResult = (APIReturnResult) msg.obj;
			String methodName = returnResult.methodName;

			switch (returnCode) {
				case APIReturnResult.SUCCESS:
					// Success is a two-step chain: signup success triggers usersGetCurrentUser,
					// and only that second success closes the activity.
					if (methodName.equals("usersSignup")) {
						// Credentials come from the args the request was sent with, so they match
						// what the server accepted rather than the current field text.
						String username = returnResult.args.get("email");
						String password = returnResult.args.get("password");

						SharedPreferences prefs = getSharedPreferences("dravodex.prefs", MODE_PRIVATE);
						SharedPreferences.Editor prefsEdit = prefs.edit();

						// Local data is wiped only when the account changes; for example, stored
						// "a@x" against new "b@x" wipes, while re-signing as "a@x" keeps the data
						// and only overwrites the password.
						if (!prefs.getString("username", "").equals(username)) {
							/*
							 * Account has changed. Delete all stations.
							 */
							StationDAO stationDAO = StationDAO.getInstance(SignupActivity.this);
							stationDAO.wipe();

							/*
							 * Wipe the favorites.
							 */
							FavoriteDAO favoriteDAO = FavoriteDAO.getInstance(SignupActivity.this);
							favoriteDAO.wipe();

							/*
							 * Wipe the media.
							 */
							MediaDAO mediaDAO = MediaDAO.getInstance(SignupActivity.this);
							mediaDAO.wipe();

							// Delete current sync cookie
							prefsEdit.remove("syncCookie");
						}
						prefsEdit.putString("username", username);
						prefsEdit.putString("password", password);
						// commit writes synchronously, so the stored credentials are in place
						// before the follow-up request goes out.
						prefsEdit.commit();

						// The reply comes back to this same handler and takes the
						// usersGetCurrentUser branch below.
						dravodexAPI.usersGetCurrentUser(apiHandler);
					} else if (methodName.equals("usersGetCurrentUser")) {
						setResult(RESULT_OK);
						finish();
					}

					break;
				default:
					// Failures of other calls are ignored. The progress dialog is dismissed first
					// so it does not stay under the failure box.
					if (methodName.equals("usersSignup") || methodName.equals("usersGetCurrentUser")) {
						dismissDialog(DIALOG_SIGNINGUP);
						// On failure, the payload is expected to be the error text.
						failureMessage = (String) returnResult.resultPayload;
						showDialog(DIALOG_FAILURE);
					}
					break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		firstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.LastNameEditText);
		emailEditText = (EditText) findViewById(R.id.EmailEditText);
		passwordEditText = (EditText) findViewById(R.id.PasswordEditText);
		birthdayButton = (Button) findViewById(R.id.BirthdayButton);
		birthdayTextView = (TextView) findViewById(R.id.BirthdayTextView);
		genderRadioGroup = (RadioGroup) findViewById(R.id.GenderRadioGroup);
		signupButton = (Button) findViewById(R.id.SignupButton);

		// Both buttons share onClick(View), which switches on the view id.
		birthdayButton.setOnClickListener(this);
		signupButton.setOnClickListener(this);

		// Every keystroke and gender change re-runs updateButtons.
		firstNameEditText.addTextChangedListener(this);
		lastNameEditText.addTextChangedListener(this);
		emailEditText.addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);
		genderRadioGroup.setOnCheckedChangeListener(this);

		birthday = null;
		failureMessage = null;

		dravodexAPI = API.getInstance(this);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("birthday")) {
				int[] birthdayInts = savedInstanceState.getIntArray("birthday");
				// The saved ints are calendar year, 0-based month and day, and Date's constructor
				// counts years from 1900; for example, {1985, 4, 12} becomes new Date(85, 4, 12),
				// which is 12 May 1985.
				birthday = new Date(birthdayInts[0] - 1900, birthdayInts[1], birthdayInts[2]);
				onBirthdayChanged();
			}

			if (savedInstanceState.containsKey("failureMessage")) {
				failureMessage = savedInstanceState.getString("failureMessage");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves year, month and day, matching the triple that onCreate reads back.
		if (birthday != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(birthday);
			int[] birthdayInts = { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) };
			outState.putIntArray("birthday", birthdayInts);
		}

		if (failureMessage != null) {
			outState.putString("failureMessage", failureMessage);
		}

		super.onSaveInstanceState(outState);
	}

	public Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		switch (id) {
			case DIALOG_BIRTHDAY:
				alertDialog = new DatePickerDialog(this, this, 1980, 10, 5);
				break;
			case DIALOG_SIGNINGUP:
				ProgressDialog progressDialog = new ProgressDialog(this);
				// Cannot be cancelled, so the user cannot leave the activity while a request is
				// pending.
				progressDialog.setCancelable(false);
				progressDialog.setTitle("dravodex");
				progressDialog.setMessage("Creating your account...");
				alertDialog = progressDialog;
				break;
			case DIALOG_FAILURE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				// A null or empty message falls back to the generic text, and onPrepareDialog
				// repeats this rule because the dialog instance is reused.
				builder.setMessage(failureMessage != null && failureMessage.length() > 0 ? failureMessage : "Account creation failed.");
				alertDialog = builder.create();
				alertDialog.setTitle("dravodex");
				alertDialog.setButton("Ok", this);
				break;
			default:
				break;
		}

		return alertDialog;
	}

	/**
	 * Without this, a second failure would show the first failure's text, because onCreateDialog
	 * ran only once.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_FAILURE:
				AlertDialog alertDialog = (AlertDialog) dialog;
				if (failureMessage != null && failureMessage.length() > 0) {
					alertDialog.setMessage(failureMessage);
				} else {
					alertDialog.setMessage("Account creation failed.");
				}
				break;
			default:
				break;
		}
	}

	protected boolean forwardsSearchIntents() {
		return true;
	}

	/**
	 * Whitespace-only text counts as filled, and -1 means no radio button is checked.
	 */
	private void updateButtons() {
		signupButton.setEnabled(
				birthday != null
				&& genderRadioGroup.getCheckedRadioButtonId() != -1
				&& firstNameEditText.getText().length() > 0
				&& lastNameEditText.getText().length() > 0
				&& emailEditText.getText().length() > 0
				&& passwordEditText.getText().length() > 0
		);
	}

	private void onBirthdayChanged() {
		String birthdayString = "";
		if (birthday != null) {
			Configuration config = getResources().getConfiguration();
			// Landscape uses the LONG date style and portrait uses MEDIUM, chosen on each call in
			// the default locale.
			DateFormat dateFormat = DateFormat.getDateInstance(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? DateFormat.LONG : DateFormat.MEDIUM);
			birthdayString = dateFormat.format(birthday);
			birthdayTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the label's space in the layout, so the rows below do not shift.
			birthdayTextView.setVisibility(View.INVISIBLE);
		}
		birthdayTextView.setText(birthdayString);
		updateButtons();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.SignupButton:
				// Any checked button other than MaleRadiobutton sends "Female". The button is
				// enabled only when the birthday is set and a gender is checked.
				dravodexAPI.usersSignup(
						emailEditText.getText().toString(),
						passwordEditText.getText().toString(),
						firstNameEditText.getText().toString(),
						lastNameEditText.getText().toString(),
						birthday,
						genderRadioGroup.getCheckedRadioButtonId() == R.id.MaleRadiobutton ? "Male" : "Female",
						apiHandler);
				showDialog(DIALOG_SIGNINGUP);
				break;
			case R.id.BirthdayButton:
				showDialog(DIALOG_BIRTHDAY);
				break;
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the failure dialog's Ok button uses this listener.
		dismissDialog(DIALOG_FAILURE);
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The picker gives the calendar year and a 0-based month, so 1900 is subtracted for Date.
		birthday = new Date(year - 1900, monthOfYear, dayOfMonth);
		onBirthdayChanged();
	}

	public void afterTextChanged(Editable s) {
		// do nothing
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateButtons();
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateButtons();
	}
}
