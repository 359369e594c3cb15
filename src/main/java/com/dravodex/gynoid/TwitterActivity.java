/*
 * Lets the user write a tweet and send it with a Twitter username and password through the shared
 * API singleton, which queues the call on its thread pool and reports back through apiHandler.
 * onCreate binds the views and listeners, fills the message from the launching intent and, when
 * "remember" is set, fills the credentials from preferences. Every text edit and every failed
 * result goes through adjustUI, which decides the character count and whether the send button is
 * enabled. twitterSent is saved in onSaveInstanceState and read back in onCreate, so a recreated
 * activity still blocks a second send.
 */
package com.dravodex.gynoid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.APIReturnResult;

public class TwitterActivity
	extends GynoidActivity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher
{
	// Extra keys
	public static final String EXTRA_TWITTERMESSAGE = "twitterMessage";
	public static final String EXTRA_TWITTERSENT = "twitterSent";
	
	// Standard items
	private SharedPreferences prefs;
	private API dravodexAPI;
	
	/**
	 * Set to true only by a successful send; while true, adjustUI keeps the button disabled
	 * whatever the fields hold.
	 */
	private boolean twitterSent;

	// UI items
	private TextView characterCountTextView;
	private TextView errorTextView;
	private EditText messageEditText;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button updateButton;
	private CheckBox rememberCheckBox;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.twitter);
		
		dravodexAPI = API.getInstance(this);
		// Same preferences file that API opens; the twitterRemember, twitterUsername and
		// twitterPassword keys are written by onClick and onCheckedChanged.
		prefs = this.getSharedPreferences("dravodex.prefs", Context.MODE_PRIVATE);
		twitterSent = false;
		
		// Grab the controls
		characterCountTextView = (TextView) findViewById(R.id.TwitterCharacterCountTextView);
		errorTextView = (TextView) findViewById(R.id.TwitterErrorTextView);
		messageEditText = (EditText) findViewById(R.id.TwitterMessageEditText);
		usernameEditText = (EditText) findViewById(R.id.TwitterUsernameEditText);
		passwordEditText = (EditText) findViewById(R.id.TwitterPasswordEditText);
		messageEditText.addTextChangedListener(this);
		usernameEditText.addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);
		updateButton = (Button) findViewById(R.id.TwitterUpdateButton);
		updateButton.setOnClickListener(this);
		rememberCheckBox = (CheckBox) findViewById(R.id.TwitterRememberCheckBox);
		rememberCheckBox.setOnCheckedChangeListener(this);
		
		// Did we have a state that we were scrapped?  If so, read it out
		if (icicle == null)
		{
			Intent callingIntent = getIntent();
			Bundle extras = callingIntent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey(EXTRA_TWITTERMESSAGE))
				{
					messageEditText.setText(extras.getString(EXTRA_TWITTERMESSAGE));
				}
			}
			
			// Set the state of the remember checkbox and fill in the fields as relevant
			boolean twitterRemember = prefs.getBoolean("twitterRemember", false);
			// The listener is already attached, so a change to checked calls onCheckedChanged,
			// which only writes back the same true flag.
			rememberCheckBox.setChecked(twitterRemember);
			if (twitterRemember)
			{
				usernameEditText.setText(prefs.getString("twitterUsername", ""));
				passwordEditText.setText(prefs.getString("twitterPassword", ""));
			}
		}
		else
		{
			twitterSent = icicle.getBoolean(EXTRA_TWITTERSENT, false);
		}
		
		// Sets the first character count and button state for whatever the fields now hold.
		adjustUI();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (outState != null)
		{
			outState.putBoolean(EXTRA_TWITTERSENT, twitterSent);
		}
	}
	
	private void adjustUI()
	{
		int textLen = messageEditText.getText().length();
		int usernameLen = usernameEditText.getText().length();
		int passwordLen = passwordEditText.getText().length();
		// Characters left of the 140 allowed
		characterCountTextView.setText(String.format("%d", 140 - textLen));
		// Needs all three fields non-empty and no successful send yet.
		updateButton.setEnabled(!twitterSent && textLen > 0 && usernameLen > 0 && passwordLen > 0);
	}
	
	private void resetUI()
	{
		// adjustUI runs first to decide whether the button is enabled again, then the label goes
		// back from the working text.
		adjustUI();
		updateButton.setText(R.string.TwitterUpdateButtonString);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.TwitterUpdateButton:
			{
				String messageText = messageEditText.getText().toString();
				String username = usernameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				errorTextView.setVisibility(View.INVISIBLE);
				// Disabled before dispatch so further taps cannot queue another send while this
				// one is pending.
				updateButton.setEnabled(false);
				updateButton.setText(R.string.TwitterUpdateButtonWorkingString);
				
				// Credentials are stored only at send time and only while the box is checked.
				if (rememberCheckBox.isChecked())
				{
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("twitterUsername", username);
					ed.putString("twitterPassword", password);
					ed.commit();
				}
				
				// Returns at once; the outcome arrives later in apiHandler.handleMessage.
				dravodexAPI.sendTwitterMessage(messageText, username, password, apiHandler);
				break;
			}
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		SharedPreferences.Editor ed = prefs.edit();
		if (isChecked)
		{
			ed.putBoolean("twitterRemember", true);
		}
		else
		{
			// Unchecking drops the flag and both saved credentials, so the next launch starts with
			// empty fields.
			ed.remove("twitterRemember");
			ed.remove("twitterUsername");
			ed.remove("twitterPassword");
		}
		ed.commit();
	}
	
	// Text watcher callbacks
	public void afterTextChanged(Editable newText)
	{
		// Called for edits to any of the three fields, since all three are watched.
		adjustUI();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	// - API event handlers
	private Handler apiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 holds the result code and obj the APIReturnResult; results for methods other
			// than the Twitter send are ignored.
			int resultCode = msg.arg1;
			APIReturnResult result = (APIReturnResult) msg.obj;
			String method = result.methodName;
			
			switch (resultCode)
			{
				case APIReturnResult.SUCCESS:
					// Twitter post success
					if (method.equals(API.METHOD_TWITTERSEND))
					{
						updateButton.setText(R.string.TwitterUpdateButtonSuccessString);
						// adjustUI is not called here, so the button stays disabled, and the flag
						// keeps later edits from enabling it.
						twitterSent = true;
					}
					
					break;
				default:
					// Twitter failed
					if (method.equals(API.METHOD_TWITTERSEND))
					{
						// Enables the button again if all fields are still filled and changes the
						// label back, so the user can retry after the error shows.
						resetUI();
						errorTextView.setVisibility(View.VISIBLE);
					}
					
					break;
			}
		}
	};
}
