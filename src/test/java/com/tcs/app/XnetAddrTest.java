/*
 * Drives ActivityXnetAddr through its two text fields and its turnout radio group, and checks that
 * each side is recomputed from the other.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A26: the XpressNet address calculator, both ways. */
@RunWith(RobolectricTestRunner.class)
public class XnetAddrTest {

    @Test
    public void tcsAddressAndTurnoutGiveXnetAddressAndBack() {
        ActivityXnetAddr a = Robolectric.setupActivity(ActivityXnetAddr.class);
        EditText tcs = a.findViewById(R.id.editTCSAddress);
        EditText xnet = a.findViewById(R.id.editXNETAddress);
        RadioGroup turnout = a.findViewById(R.id.turnout_number);

        tcs.setText("5");
        assertEquals("0", xnet.getText().toString()); // nothing until a turnout is chosen
        turnout.check(R.id.turnout_3);
        // 5 × 4 + 3 = 23: the XpressNet address is four times the TCS address plus the turnout
        // number.
        assertEquals("23", xnet.getText().toString());

        xnet.setText("24"); // a multiple of 4 is turnout 4 of the previous address
        assertEquals("5", tcs.getText().toString());
        assertEquals(R.id.turnout_4, turnout.getCheckedRadioButtonId());
        // 9 = 2 × 4 + 1, which gives TCS address 2 and turnout 1.
        xnet.setText("9");
        assertEquals("2", tcs.getText().toString());
        assertEquals(R.id.turnout_1, turnout.getCheckedRadioButtonId());
    }
}
