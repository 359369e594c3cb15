/*
 * Shows a share screen for one media item. The launching intent supplies the media key, title and
 * artist. The user enters comma-separated email addresses, autocompleted through
 * ContactEmailAdapter, and a message. The share button passes all of these to the API singleton
 * and closes the activity; cancel only closes it. A text watcher on the email field enables
 * sharing only while that field holds more than four characters.
 */
package com.dravodex.gynoid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;

public class ShareActivity extends GynoidActivity implements TextWatcher, View.OnClickListener {
	// EXTRA storage
	public static String EXTRA_MEDIAKEY = "mediakey";
	public static String EXTRA_TITLE = "mediaTitle";
	public static String EXTRA_ARTIST = "mediaArtist";
	
	// Views
	private TextView titleTextView;
	private TextView artistTextView;
	private MultiAutoCompleteTextView emailEditText;
	private EditText messageEditText;
	private Button shareButton;
	private Button cancelButton;
	
	// Internal
	private ContactEmailAdapter emailAdapter;
	private API dravodexAPI;
	private String mediaKey;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.share);   
	    
	    // The same value is passed as both flags and mask, so only the blur bit changes.
	    getWindow().setFlags( LayoutParams.FLAG_BLUR_BEHIND, LayoutParams.FLAG_BLUR_BEHIND);
	    
	    dravodexAPI = API.getInstance(this);
	    
	    // Views
	    titleTextView = (TextView)findViewById(R.id.ShareMediaTitleTextView);
	    artistTextView = (TextView)findViewById(R.id.ShareMediaArtistTextView);
	    
	    emailEditText = (MultiAutoCompleteTextView)findViewById(R.id.ShareMediaEmailEditText);
	    messageEditText = (EditText)findViewById(R.id.ShareMediaMessageEditText);
	    shareButton = (Button)findViewById(R.id.ShareButton);
	    cancelButton = (Button)findViewById(R.id.CancelButton);
	    
	    // Setup special MultiAutoCompleteTextView adapter & tokenizer
	    emailAdapter = new ContactEmailAdapter(this, null);
		emailEditText.setAdapter(emailAdapter);
		// CommaTokenizer makes each completion replace only the text after the last comma, so
		// several addresses fit in one field.
		emailEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		
		// Bind Listeners
		emailEditText.addTextChangedListener(this);
		shareButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	    
	    // Setup data
	    setupMetaData();
	}
	
	// Set metadata from the launching intent
    private void setupMetaData() {
    	// Get data
    	Intent intent = getIntent();
    	mediaKey = intent.getStringExtra(EXTRA_MEDIAKEY);
    	
    	// Set Text in UI
    	titleTextView.setText(intent.getStringExtra(EXTRA_TITLE));
    	artistTextView.setText(intent.getStringExtra(EXTRA_ARTIST));
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ShareButton:
				// Get email addresses and message
				String emailString = emailEditText.getText().toString();
				String messageString = messageEditText.getText().toString();
				// The whole comma-separated string is sent as typed, and the activity finishes
				// right after the call.
				dravodexAPI.mediaShare(mediaKey, emailString, messageString, null);
				finish();
				break;
			case R.id.CancelButton:
				finish();
				break;
		}
		
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Enable share button if there is some email 
		String emailText = emailEditText.getText().toString();
		shareButton.setEnabled(emailText != null && emailText.length() > 4);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
