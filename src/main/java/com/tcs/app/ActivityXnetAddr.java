/*
 * Converts between a TCS address plus a turnout number 1..4 and an XpressNet address, where XNET =
 * TCS * 4 + turnout. Editing the TCS field or picking a turnout recomputes the XNET field. Editing
 * the XNET field recomputes the TCS field and checks the matching radio button. The fields
 * tcsAddr, xnetAddr and radioTurn hold the last values. The syncing flags stop the writes made by
 * syncAddresses from starting the opposite conversion.
 */
package com.tcs.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityXnetAddr extends AppCompatActivity
{
	private EditText editTCS, editXNET;
	private RadioGroup radioTurnout;
	/**
	 * A radioTurn of 0 means no turnout has been picked yet, so TCS edits leave the XNET field
	 * unchanged.
	 */
	private int tcsAddr = 0, xnetAddr = 0, radioTurn = 0;
	/**
	 * syncingFromTcs marks a change from the TCS field or the radio group, and syncingFromXnet a
	 * change from the XNET field. While either is set, the watchers ignore the edits syncAddresses makes itself.
	 * Both are cleared when syncAddresses ends.
	 */
	private boolean syncingFromTcs = false,
			syncingFromXnet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_xnet_addr);

		Button btnClose = (Button)findViewById(R.id.btnClose);

		radioTurnout = (RadioGroup)findViewById(R.id.turnout_number);
		editTCS = (EditText)findViewById(R.id.editTCSAddress);
		editXNET = (EditText)findViewById(R.id.editXNETAddress);

		// These texts are set before the watchers are added, so they start no conversion.
		editTCS.setText("0");
		editXNET.setText("0");

		// Make sure that EditText is focusable
		editTCS.setFocusableInTouchMode(true);
		editXNET.setFocusableInTouchMode(true);
		editTCS.setFocusable(true);
		editXNET .setFocusable(true);

		editTCS.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String edit = editTCS.getText().toString();
				// An empty field is ignored, so clearing it leaves the other field as it was. Text
				// that does not parse counts as 0.
				if (!syncingFromTcs && !syncingFromXnet && !edit.isEmpty()) {
					xnetAddr = 0;
					syncingFromTcs = true;
					try {
						tcsAddr = Integer.valueOf(edit);
					} catch (NumberFormatException e) {
						tcsAddr = 0;
					}
					syncAddresses();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editXNET.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String edit = editXNET.getText().toString();
				if (!syncingFromTcs && !syncingFromXnet && !edit.isEmpty()) {
					tcsAddr = 0;
					syncingFromXnet = true;
					try {
						xnetAddr = Integer.valueOf(edit);
					} catch (NumberFormatException e) {
						xnetAddr = 0;
					}
					syncAddresses();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		radioTurnout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Only syncingFromXnet is checked here. When syncAddresses checks a radio button
				// from the XNET side, this listener fires inside that call and must not convert
				// back.
				if (!syncingFromXnet) {
					xnetAddr = 0;
					syncingFromTcs = true;
					if (checkedId == R.id.turnout_1) {
						radioTurn = 1;
					} else if (checkedId == R.id.turnout_2) {
						radioTurn = 2;
					} else if (checkedId == R.id.turnout_3) {
						radioTurn = 3;
					} else if (checkedId == R.id.turnout_4) {
						radioTurn = 4;
					}
					syncAddresses();
				}
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityXnetAddr.this.finish();
			}
		});
	}

	// XpressNet address = TCS address * 4 + turnout number (1..4)
	private void syncAddresses()
	{
		// For example, TCS 5 with turnout 3 gives 5 * 4 + 3 = 23.
		if (syncingFromTcs) {
			if (radioTurn > 0) {
				xnetAddr = (tcsAddr * 4) + radioTurn;
				editXNET.setText("" + xnetAddr);
			}
		} else if (syncingFromXnet) {
			// For example, 23 / 4 = 5.75, so r is 75, giving TCS 5 and turnout 3. For 24, 24 / 4 =
			// 6.0, so r is 0, giving TCS 5 and turnout 4. Quarter fractions are exact in a double,
			// so the == tests hold. An address of 0 or below changes nothing.
			if (xnetAddr > 0) {
				double quotient = (double) xnetAddr / 4;
				int wholePart = (int) Math.floor(quotient);
				double r = (quotient - wholePart) * 100;
				tcsAddr = wholePart;
				if (r == 0) {
					tcsAddr = wholePart - 1;
				}
				if (r == 25) {
					radioTurn = 1;
					radioTurnout.check(R.id.turnout_1);
				} else if (r == 50) {
					radioTurn = 2;
					radioTurnout.check(R.id.turnout_2);
				} else if (r == 75) {
					radioTurn = 3;
					radioTurnout.check(R.id.turnout_3);
				} else if (r == 0) {
					radioTurn = 4;
					radioTurnout.check(R.id.turnout_4);
				}
				// This runs the TCS watcher, which ignores the change while syncingFromXnet is
				// still set.
				editTCS.setText("" + tcsAddr);
			}
		}
		syncingFromTcs = false;
		syncingFromXnet = false;
	}
}
