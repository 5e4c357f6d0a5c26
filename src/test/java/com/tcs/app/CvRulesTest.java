/*
 * Checks CvTabFragment's input rules on their own, with the tab hosted in a plain FragmentActivity
 * and no station link. The bit boxes and the value field update each other, and an out-of-range CV
 * number or CV1 on the main track is refused with an error on the CV field. Every check runs right
 * after its setText or click, with no looper idling, so these rules act synchronously.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the CV tab rests on: bits and value in step, the CV range and the main-track refusal. */
@RunWith(RobolectricTestRunner.class)
public class CvRulesTest {

    @Test
    public void bitsFollowValueAndRangesAreChecked() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        CvTabFragment tab = new CvTabFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        EditText cv = a.findViewById(R.id.txtCVnum);
        EditText value = a.findViewById(R.id.txtValCV);
        CheckBox msb = a.findViewById(7); // the tab renumbers the boxes by bit: chkB1 is bit 7
        CheckBox lsb = a.findViewById(0);

        // 129 is 0b10000001, so both the top and the bottom box are ticked.
        value.setText("129");
        assertTrue(msb.isChecked());
        assertTrue(lsb.isChecked());
        value.setText("300"); // only the low 8 bits show: 44 = 0b00101100
        assertFalse(msb.isChecked());
        assertFalse(lsb.isChecked());

        // Starting from 0, ticking bit 7 and then bit 0 gives 128 + 1 = 129.
        value.setText("0");
        msb.performClick();
        lsb.performClick();
        assertEquals("129", value.getText().toString());

        // 1025 is refused by the range check when the button is tapped.
        cv.setText("1025");
        a.findViewById(R.id.btnProg).performClick();
        assertEquals(a.getString(R.string.errorCVrange), cv.getError().toString());

        cv.setText("1");
        ((RadioGroup) a.findViewById(R.id.rgType)).check(R.id.write_type_normalrail);
        a.findViewById(R.id.btnProg).performClick();
        assertEquals(a.getString(R.string.errorNormalRailCV), cv.getError().toString());
    }
}
