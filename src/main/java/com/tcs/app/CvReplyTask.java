/*
 * Applies one CV read reply to CvTabFragment on the UI thread, and also drives the decoder address
 * read chain through the fragment's shared pendingStep and decoderAddress fields. While a chain
 * runs, each successful reply for the expected CV either sends the next read and returns early,
 * keeping the controls disabled, or finishes by rebuilding the programming-track row with the
 * assembled address and resetting pendingStep. A failed status aborts any chain and shows a
 * timeout error. A successful reply with no chain running just fills the value field.
 */
package com.tcs.app;

import app.core.Sensor;
import app.core.TcsManager;

import android.view.View;

class CvReplyTask implements Runnable
{
    final CvTabFragment fragment;
    /**
     * Zero means the read succeeded; any other value takes the failure branch.
     */
    final byte status;
    final short cvNumber;
    final int value;

    CvReplyTask(CvTabFragment fragment, byte status, short cvNumber, int value)
    {
        this.fragment = fragment;
        this.status = status;
        this.cvNumber = cvNumber;
        this.value = value;
    }

    @Override
    public void run()
    {
        Sensor railCom = null;

        // Address read sequence: CV29 decides between CV1 and the CV17/CV18 pair
        if (status == 0 && fragment.pendingStep > 0)
        {
            if (fragment.pendingStep == 29 && cvNumber == 29)
            {
                // Bit 5 of CV29 selects the long address. For example, CV29 = 38 gives 38 & 32 =
                // 32, so CV17 is read next, while CV29 = 6 gives 0, so CV1 is read next.
                if ( (value & 32) == 32)
                {
                    fragment.pendingStep = 17;
                }
                else
                {
                    fragment.pendingStep = 1;
                }

                TcsManager.getSession().sendReadCvAddr(fragment.pendingStep);
                return;
            }
            else if (fragment.pendingStep == 1 && cvNumber == 1)
            {
                fragment.decoderAddress = value;
            }
            else if (fragment.pendingStep == 17 && cvNumber == 17)
            {
                // The low six bits of CV17 become the high byte. For example, CV17 = 196 gives
                // (196 & 63) << 8 = 1024, and CV18 = 210 ORed in below gives 1234.
                fragment.decoderAddress = (value & 0b111111) << 8;
                fragment.pendingStep = 18;
                TcsManager.getSession().sendReadCvAddr(fragment.pendingStep);
                return;
            }
            else if (fragment.pendingStep == 18 && cvNumber == 18)
            {
                fragment.decoderAddress |= value;
            }
            else
            {
                // A reply for a CV other than the expected one re-enables the controls without
                // touching decoderAddress, and pendingStep keeps its value.
                fragment.setControlsEnabled(true);
                fragment.progressBar.setVisibility(View.GONE);

                fragment.valueField.refreshDrawableState();
                return;
            }

            railCom = Sensor.findSensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM);

            fragment.updateRailComTrains(railCom, fragment.decoderAddress);
            fragment.pendingStep = 0;
        }
        else if (status != 0)
        {
            // A failure clears the chain state so that the rebuilt row shows no train.
            fragment.pendingStep = 0;
            fragment.decoderAddress = 0;

            fragment.updateRailComTrains(null, 0);

            if (fragment.typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
            {
                fragment.errorText.setText(fragment.getString(R.string.errorCVtimeout_railcom));
            }
            else
            {
                fragment.errorText.setText(fragment.getString(R.string.errorCVtimeout));
            }

            fragment.errorRow.setVisibility(View.VISIBLE);
        }
        else
        {
            // Only the low 16 bits are shown, so a value of -1 appears as 65535.
            fragment.valueField.setText("" + (value & 0xFFFF));
        }

        // Intermediate chain steps returned above, so the controls come back only once a request
        // has fully finished.
        fragment.setControlsEnabled(true);
        fragment.progressBar.setVisibility(View.GONE);

        fragment.valueField.refreshDrawableState();
    }
}
