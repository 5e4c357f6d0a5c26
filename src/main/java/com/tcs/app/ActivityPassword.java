package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows activity to enter hardware device password.
 *
 */

public class ActivityPassword extends AppCompatActivity {
	/**
	 * Kept so closeInstance can finish this activity from outside. It is cleared in onDestroy.
	 */
	private static Activity instance = null; // instance of this activity
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isActive = false;
    private Device device = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_password);

        // unable to close the dialog by touching outside
        setFinishOnTouchOutside(false);

        // this is the main instance of the activity
        isActive = true;
		instance = this;

        // The device is the one chosen in ActivityDevices and must be set before this activity
        // starts.
        this.device = ActivityDevices.selectedDevice;

        // Devices with the version check disabled connect without a PIN, and this screen closes at
        // once.
        if (device.isVersionCheckDisabled()) {
            ActivityDevices.connectDevice(device);
            finish();
        }
        else {
            // always show the software keyboard
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
            attachPinWatchers();
        }

	}

    @Override
    public void onBackPressed() {
        // Leaving with back marks the device offline and clears the device selection, so no
        // connection goes ahead.
        this.device.setOnline(false);
        ActivityDevices.selectedDevice = null;
        finish();  // stop this Activity
    }

    /**
     * Called by the fourth field's watcher once that field holds text. The digits are checked and
     * hashed before the fields are disabled and the progress bar shown.
     */
    private void submitPin() {
        EditText txtPassword_1 = (EditText) findViewById(R.id.txtPassword_1);
        EditText txtPassword_2 = (EditText) findViewById(R.id.txtPassword_2);
        EditText txtPassword_3 = (EditText) findViewById(R.id.txtPassword_3);
        EditText txtPassword_4 = (EditText) findViewById(R.id.txtPassword_4);

        String passwordText = txtPassword_1.getText().toString() + txtPassword_2.getText().toString() + txtPassword_3.getText().toString() + txtPassword_4.getText().toString();
        // Check if we have entered 4 digits.
        if (TextUtils.isEmpty(txtPassword_1.getText().toString()) || TextUtils.isEmpty(txtPassword_2.getText().toString()) || TextUtils.isEmpty(txtPassword_3.getText().toString()) || TextUtils.isEmpty(txtPassword_4.getText().toString())) {
            txtPassword_4.setError(getString(R.string.errorNoPassword));
            return;
        }

        // Calculate MD5
        byte[] passwordKey = TcsProtocol.md5(passwordText);
        if (passwordKey == null) {
            txtPassword_4.setError(getString(R.string.errorPasswordMD5));
            return;
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressWait);
        progressBar.setVisibility(View.VISIBLE);

        // disable the input fields
        txtPassword_1.setEnabled(false);
        txtPassword_2.setEnabled(false);
        txtPassword_3.setEnabled(false);
        txtPassword_4.setEnabled(false);

        // The key goes into the admin key in mode 1 and into the user key in mode 2. With
        // neither mode it is not stored before connecting.
        if (TcsManager.isAdminMode())
            device.setAdminKey(passwordKey);
        else if (TcsManager.isUserMode())
            device.setUserKey(passwordKey);

        ActivityDevices.connectDevice(device);

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
        isActive = false;

	} 

	/**
	 * Does nothing when no instance is alive.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.finish();
		}
	} 

	/**
	 * Adds text change listener to password text views for automatic validation
	 * detect delete key
	 */
	private void attachPinWatchers() {
		EditText[] txtViews = new EditText[4];
		// wire-up the edit texts to the array
		txtViews[0] = (EditText) findViewById(R.id.txtPassword_1);
		txtViews[1] = (EditText) findViewById(R.id.txtPassword_2);
        txtViews[2] = (EditText) findViewById(R.id.txtPassword_3);
        txtViews[3] = (EditText) findViewById(R.id.txtPassword_4);
		if (txtViews[0] != null && txtViews[1] != null && txtViews[2] != null && txtViews[3] != null) {
			txtViews[0].requestFocus();
			// Only fields 1 to 3 get the advance watcher; field 4 submits instead.
			for (int i = 0; i < 3; i++) {
                // advance to the next field once a digit is entered
                txtViews[i].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Uses the focused field rather than the one whose text changed. The two
						// are the same while focus follows typing.
						final EditText sender = (EditText) getCurrentFocus();
						if (sender != null && sender.length() > 0) {
							// advance to the next field
							final View nextView = sender.focusSearch(View.FOCUS_RIGHT);
							if (nextView != null)
								nextView.requestFocus();
						}
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
			}

            txtViews[3].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final EditText sender = (EditText) getCurrentFocus();
                    if (sender != null && sender.length() > 0) {
                        submitPin();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

			// catch delete key pressed with views which show no current text
            txtViews[1].setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    final EditText sender = (EditText) getCurrentFocus();
                    // delete key goes back
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && sender.length() == 0) {
                        // Delete (its key-down only, or the key-up would act on the field focused
                        // here) on an empty field clears the field to its left and moves focus
                        // there, so that digit is typed again.
                        final EditText previousTxt = (EditText) sender.focusSearch(View.FOCUS_LEFT);
                        if (previousTxt != null) {
                            previousTxt.setText(""); // clear the field
                            previousTxt.requestFocus();
                        }
                    }
                    // Returns false so the key event still reaches the field's default handling.
                    return false;
                }
            });
            txtViews[2].setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    final EditText sender = (EditText) getCurrentFocus();
                    // delete key goes back
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && sender.length() == 0) {
                        final EditText previousTxt = (EditText) sender.focusSearch(View.FOCUS_LEFT);
                        if (previousTxt != null) {
                            previousTxt.setText(""); // clear the field
                            previousTxt.requestFocus();
                        }
                    }
                    return false;
                }
            });
            txtViews[3].setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    final EditText sender = (EditText) getCurrentFocus();
                    // delete key goes back
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && sender.length() == 0) {
                        final EditText previousTxt = (EditText) sender.focusSearch(View.FOCUS_LEFT);
                        if (previousTxt != null) {
                            previousTxt.setText(""); // clear the field
                            previousTxt.requestFocus();
                        }
                    }
                    return false;
                }
            });
		} else {
			// Logged when the layout lacks any of the four fields. No watchers are attached in
			// that case.
			Log.i("ASSERT", "pinTextChanged(): txtPassword_xxx == null");
		}

	}
}
