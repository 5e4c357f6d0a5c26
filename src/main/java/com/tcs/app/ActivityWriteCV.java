/*
 * Lets the user write one value to a decoder configuration variable (CV) through the current
 * TcsProtocol session. A decoder spinner fills an item spinner, and choosing an item fills the CV
 * number and value fields. Typing a CV number selects the matching item instead. The value field
 * and eight bit check boxes mirror each other. The program button validates the input, sends the
 * write and stays disabled until the session's program listener reports the result. The fields
 * currentCV and disableEvent are shared by the listeners to keep these updates from undoing each
 * other.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityWriteCV extends Activity {

	private Activity activity;
	/**
	 * Index i holds bit i of the value, so index 0 weighs 1 and index 7 weighs 128.
	 */
	private CheckBox[] bitCheckBox = new CheckBox[8];
	private Spinner decoderSpinner;
	private Spinner itemSpinner;
	private ProgressBar progressBar;
	private TableRow errorRow;
	private TextView errorText;
	/**
	 * Item info for the CV being edited, or null. Its min and max narrow the allowed value only
	 * when they are >= 0.
	 */
	private DecoderRepository.ItemInfo currentCV = null;
	/**
	 * Set just before the item listener writes the CV number field. The field's watcher, which
	 * fires at once, sees it set, skips its own work and clears it. The item spinner reports a
	 * selection later, posted, and not at all for the row already selected, so the item listener
	 * instead skips the row that is already currentCV, the one that typing a CV number selected.
	 */
	private boolean disableEvent = false;

	public ActivityWriteCV() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.activity_prog);
		activity = this;
		ActivityError.setCurrentActivity(ActivityWriteCV.this);
		final EditText txtCV = findViewById(R.id.txtCVnum);
		final EditText txtCVval = findViewById(R.id.txtValCV);
		final Button btnProg = findViewById(R.id.btnProg);
		final Button btnCanc = findViewById(R.id.btnCanc);
		errorText = findViewById(R.id.textError);
		errorRow = findViewById(R.id.tableRowError);
		progressBar = findViewById(R.id.progressWait);

		decoderSpinner = findViewById(R.id.spinDecoder);
		itemSpinner = findViewById(R.id.spinDecItem);

		// chkB1 is the most significant bit, chkB8 the least significant one
		bitCheckBox[7] = findViewById(R.id.chkB1);
		bitCheckBox[6] = findViewById(R.id.chkB2);
		bitCheckBox[5] = findViewById(R.id.chkB3);
		bitCheckBox[4] = findViewById(R.id.chkB4);
		bitCheckBox[3] = findViewById(R.id.chkB5);
		bitCheckBox[2] = findViewById(R.id.chkB6);
		bitCheckBox[1] = findViewById(R.id.chkB7);
		bitCheckBox[0] = findViewById(R.id.chkB8);

		for (int i = 0; i < 8; i++) {
			bitCheckBox[i].setId(i);
			bitCheckBox[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the whole value from all eight boxes on each click. For example,
					// boxes 0 and 3 checked give 1 + 8 = 9. Setting the text runs the value
					// watcher, which checks the boxes again from the same number.
					int val = 0;
					for (int i = 0; i < 8; i++) {
						val += (bitCheckBox[i].isChecked() ? 1 : 0) << i;
					}
					txtCVval.setText("" + val);
				}
			});
		}

		final AppSettings pref = new AppSettings(this);
		final DecoderRepository repo = new DecoderRepository(this, pref.getLanguageCode());
		repo.fillDecoderSpinner(this, decoderSpinner);
		// The first fill uses whatever decoder fillDecoderSpinner left selected.
		repo.fillItemSpinner(this, itemSpinner, (int)decoderSpinner.getSelectedItemId());

		decoderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner's row id is used as the decoder id, as getSelectedItemId is used
				// elsewhere.
				repo.fillItemSpinner(activity, itemSpinner, (int)id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		itemSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				DecoderRepository.ItemInfo item = repo.getItemInfo((int) decoderSpinner.getSelectedItemId(), (int) id);
				// Skips the row that is already currentCV, so a CV number the user typed is not
				// overwritten by the selection it caused.
				if (item != currentCV) {
					currentCV = item;
					if (currentCV != null) {
						disableEvent = true;
						txtCV.setText("" + currentCV.cv);
						// A negative stored value is shown as 0.
						txtCVval.setText("" + (currentCV.value >= 0 ? currentCV.value : 0));
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		txtCV.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!disableEvent) {
					String cvStr = txtCV.getText().toString();
					if (cvStr != null && !cvStr.isEmpty())
					{
						// The CV number typed is mapped to a row position in the item spinner of
						// the selected decoder. That same position is then used to look up the
						// item and to select the row.
						int pos = repo.findItemIndex(
							(int) decoderSpinner.getSelectedItemId(),
							Integer.valueOf(txtCV.getText().toString())
						);
						currentCV = repo.getItemInfo(
							(int)decoderSpinner.getSelectedItemId(), pos
						);
						itemSpinner.setSelection(pos);
					}
				} else {
					// Clears the flag the item listener set, so the next edit by the user is
					// handled again.
					disableEvent = false;
				}
			}
		});

		// Whether the screen stays on follows the global TcsManager setting each time the screen
		// is created.
		if (TcsManager.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		errorRow.setVisibility(View.GONE);
		TcsProtocol session = TcsManager.getSession();
		if (session != null) {
			// A result of 0 means the write succeeded, and any other byte shows the write error.
			// The reply is posted to the UI thread because views may only be changed there.
			session.setProgramListener(new TcsProtocol.ProgramListener() {
				@Override
				public void onProgram(final byte result) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result != 0) {
								errorText.setText(getString(R.string.errorWriteCV));
								errorRow.setVisibility(View.VISIBLE);
							}
							// Undoes what the program button did before sending, whether or not
							// the write failed.
							btnProg.setEnabled(true);
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			});
		}

		txtCVval.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(txtCVval.getText().toString())) {
					int val = Integer.valueOf(txtCVval.getText().toString());
					String limits = "0 - 255";
					// The range text defaults to 0 - 255 and is replaced by the item's range only
					// when both bounds are set.
					if (currentCV != null && currentCV.min >= 0 && currentCV.max >= 0) {
						limits = currentCV.min + " - " + currentCV.max;
					}
					// The value is accepted when there is no current item. Otherwise it must be
					// within 0..255 and within each item bound that is >= 0. For example, with min
					// 1 and max 127, typing 200 is rejected.
					if (currentCV == null || !(currentCV.min >= 0 && val < currentCV.min || currentCV.max >= 0 && val > currentCV.max || val < 0 || val > 255)) {
						String str = Integer.toBinaryString(val & 0xFF);
						String diff = new String();
						if (str.length() < 8) {
							for (int i = 0; i < 8 - str.length(); i++) {
								diff += "0";
							}
						}
						// Each box takes bit i of the value, so 9 (00001001) checks boxes 0 and 3.
						// setChecked does not fire the boxes' click listeners, so this does not
						// loop back.
						for (int i = 0; i < 8; i++) {
							bitCheckBox[i].setChecked(((val >> i) & 1) == 1);
						}
					} else {
						// On a rejected value, the last character is dropped, which runs this
						// watcher again on the shorter text, and the range error is then shown.
						// For example, typing 6 after 25 gives 256, over 255, so the field returns
						// to 25.
						int pos = txtCVval.getText().length();
						txtCVval.setError(getString(R.string.errorNoValue));
						if (pos > 0) {
							txtCVval.getText().delete(pos - 1, pos);
						}
						txtCVval.setError(getString(R.string.errorValCVrange) + " "  + limits);
					}
				} else {
					for (int i = 0; i < 8; i++) {
						bitCheckBox[i].setChecked(false);
					}
				}
			}
		});

		btnCanc.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnProg.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorText.setText("");
				errorRow.setVisibility(View.GONE);

				// The checks run in order: missing CV number, missing value, CV outside 1..1024,
				// then value out of range. Only input that passes all four is sent.
				if (TextUtils.isEmpty(txtCV.getText().toString()))
				{
					errorText.setText(getString(R.string.errorNoCV));
					errorRow.setVisibility(View.VISIBLE);
				}
				else
				{
					if (TextUtils.isEmpty(txtCVval.getText().toString())) {
						txtCVval.setError(getString(R.string.errorNoValue));
					} else {
						int value = Integer.valueOf(txtCVval.getText().toString());
						int cv = Integer.valueOf(txtCV.getText().toString());
						if (cv < 1 || cv > 1024) {
							txtCV.setError(getString(R.string.errorCVrange));
						} else {
								String limits = "0 - 255";
								if (currentCV != null && currentCV.min >= 0 && currentCV.max >= 0) {
									limits = currentCV.min + " - " + currentCV.max;
								}
								// The range check applies only when an item is selected, and it
								// uses the same bounds as the value watcher.
								if (currentCV != null && (currentCV.min >= 0 && value < currentCV.min || currentCV.max >= 0 && value > currentCV.max || value < 0 || value > 255)) {
									txtCVval.setError(getString(R.string.errorValCVrange) + " " + limits);
							} else {
								// The button stays disabled and the progress bar visible until
								// onProgram arrives.
								btnProg.setEnabled(false);
								progressBar.setVisibility(View.VISIBLE);

								TcsProtocol session = TcsManager.getSession();
								if (session != null) {
									session.sendProgramCv(cv, value);
								}
							}
						}
					}
				}
			}
		});
	}
}
