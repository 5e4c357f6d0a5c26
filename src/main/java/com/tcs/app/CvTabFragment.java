/*
 * Reads and writes decoder CVs, either on the programming track or on the main track through the
 * train picked in a spinner. The button handlers validate the form and send requests through
 * TcsManager.getSession(). Replies come back through the listeners that onResume registers and are
 * posted to the UI thread, with writes going to onWriteDone and reads to CvReplyTask, which also
 * runs the CV29/CV1/CV17/CV18 address chain using pendingStep and decoderAddress. The decoder and
 * item spinners, the CV number field, the value field and eight bit checkboxes update one another
 * through listeners, and ignoreItemSelect stops the item spinner and CV field from echoing each
 * other. updateRailComTrains rebuilds the programming-track train row from a read address or from
 * the RailCom sensor.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.Sensor;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.HelpPopup;
import app.ui.TrainAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class CvTabFragment extends Fragment
{
    private EditText cvNumberField;

    /**
     * Package-private so that CvReplyTask can put the read value here.
     */
    EditText valueField;

    private Button programButton;
    private Button readButton;
    private Activity activity;

    TextView errorText;
    TableRow errorRow;
    private TableRow trainRow;
    private TableRow railComProgRow;
    private LinearLayout railComProgLayout;
    private LinearLayout dccDisabledWarning;
    private LinearLayout railComWarning;

    ProgressBar progressBar;

    private Spinner trainSpinner;

    private Spinner decoderSpinner;
    private Spinner decoderItemSpinner;

    /**
     * Index i holds bit i, with weight 1 << i; onCreateView maps chkB8 to index 0 through chkB1 to
     * index 7.
     */
    private final CheckBox[] bitCheckBoxes = new CheckBox[8];

    private DecoderRepository cvTable;
    /**
     * The item whose min and max bounds onProgramClick checks against; it is null when no item
     * matches.
     */
    private DecoderRepository.ItemInfo selectedCvEntry = null;

    /**
     * One-shot flag, set before one side changes the other and cleared by whichever listener fires
     * next, so the item spinner and the CV field do not keep re-triggering each other.
     */
    private boolean ignoreItemSelect = false;

	/**
	 * True from onResume until the first item selection. That first selection fills only the CV number
	 * and leaves the value field as it is.
	 */
	private boolean firstLoad = false;

    /**
     * One-shot address handed in from outside. onResume copies a positive value into decoderAddress and clears
     * it, so it is used once.
     */
    public static int selectedAddress = 0;

    /**
     * Zero when no address chain is running; otherwise the CV number whose reply is expected next
     * (29, 1, 17 or 18).
     */
    int pendingStep = 0;
    /**
     * The address shown in the programming-track row; each refresh passes it to
     * updateRailComTrains, so it outlives single reads.
     */
    int decoderAddress = 0;

    /**
     * Selects the main track (write_type_normalrail) or the programming track
     * (write_type_prograil); several methods branch on it.
     */
    RadioGroup typeGroup = null;

    /**
     * Disabled while a request is pending and re-enabled by onWriteDone or CvReplyTask; typeGroup
     * and trainSpinner are left untouched.
     */
    final void setControlsEnabled(boolean enable)
    {
        cvNumberField.setEnabled(enable);
        valueField.setEnabled(enable);
        programButton.setEnabled(enable);
        readButton.setEnabled(enable);

        decoderSpinner.setEnabled(enable);
        decoderItemSpinner.setEnabled(enable);

        for (CheckBox chk : bitCheckBoxes) chk.setEnabled(enable);
    }

    private void setupHelpButton(Activity activity, Button btnHelp)
    {
        // No listener is set when the layout has no help button.
        if (btnHelp == null) return;

       btnHelp.setOnClickListener(v -> showHelpPopup(activity, v));
    }

    private void showHelpPopup(Activity activity, View anchor)
    {
        HelpPopup help = new HelpPopup(activity, getString(R.string.help_readWriteCV), anchor, Gravity.START);
    }

    /**
     * Rebuilds the value from the boxes by weight, for example boxes 0 and 3 checked give 1 + 8 =
     * 9. Setting the text then fires updateBitCheckBoxes, which re-checks the same boxes.
     */
    private void onBitsChanged(View v)
    {
        int lVal = 0;

        for (int i = 0; i < 8; i++)
        {
            int iVal = bitCheckBoxes[i].isChecked() ? 1 : 0;
            lVal += iVal << i;
        }

        valueField.setText("" + lVal);
    }

    private void onTypeChanged(RadioGroup group, int id)
    {
        updateButtons();
    }

    /**
     * Validates the form and sends one write; the reply arrives through postWriteDone. The checks
     * run in this order: CV present, value present, CV in 0..1024, CV1 refused on the main track,
     * value inside 0..255 and the selected item's range, a train chosen for the main track.
     */
    private void onProgramClick(View v)
    {
        errorText.setText("");
        errorRow.setVisibility(View.GONE);

        if (TextUtils.isEmpty(cvNumberField.getText().toString()))
        {
            errorText.setText(getString(R.string.errorNoCV));
            errorRow.setVisibility(View.VISIBLE);
            return;
        }

        if (TextUtils.isEmpty(valueField.getText().toString()))
        {
            valueField.setError(getString(R.string.errorNoValue));
            return;
        }

        int iValue = Integer.parseInt(valueField.getText().toString());
        int nCV = Integer.parseInt(cvNumberField.getText().toString());

        // Outside 0..1024, for example CV 1025, the request is refused before any value checks.
        if (nCV < 0 || nCV > 1024)
        {
            cvNumberField.setError(getString(R.string.errorCVrange));
            return;
        }

        if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
        {
            if (nCV == 1)
            {
                cvNumberField.setError(getString(R.string.errorNormalRailCV));
                return;
            }
        }

        DecoderRepository.ItemInfo item = selectedCvEntry;
        // This text is shown when no item is selected or the item has no bounds.
        String sRange = "0 - 255";

        if (item != null && item.min >= 0 && item.max >= 0)
        {
            sRange = item.min + " - " + item.max;
        }

        // A negative min or max leaves that side unbounded by the item, but 0..255 always applies.
        // For example, an item with bounds 1..127 rejects 200 with "1 - 127", while 300 with no
        // item is rejected with "0 - 255".
        if (
                (item != null && ((item.min >= 0 && iValue < item.min) || (item.max >= 0 && iValue > item.max))) ||
                (iValue < 0 || iValue > 255)
          )
        {
            valueField.setError(getString(R.string.errorValCVrange) + " " + sRange);
            return;
        }

        if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
        {
           Locomotive selLoco = (Locomotive) trainSpinner.getSelectedItem();

           if (selLoco == null)
           {
               errorText.setText(R.string.errorNoTrainCV);
               errorRow.setVisibility(View.VISIBLE);
               return;
           }
        }

        valueField.setError(null);
        cvNumberField.setError(null);

        // Without a session the form is still validated, but nothing is sent and the controls stay
        // enabled.
        if (TcsManager.getSession() != null)
        {
            setControlsEnabled(false);

            progressBar.setVisibility(View.VISIBLE);

            if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
            {
                Locomotive selLoco = (Locomotive) trainSpinner.getSelectedItem();

                if (selLoco != null)
                {
                    TcsManager.getSession().sendProgramTrainCv(selLoco, nCV, iValue);
                }
            }
            else if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_prograil)
            {
                TcsManager.getSession().sendProgramCv(nCV, iValue);
            }
        }
    }

    /**
     * Validates like onProgramClick but needs no value; it clears the value field so the reply
     * posted by CvReplyTask fills it.
     */
    private void onReadClick(View v)
    {
        errorText.setText("");
        errorRow.setVisibility(View.GONE);

        if (TextUtils.isEmpty(cvNumberField.getText().toString()))
        {
            errorText.setText(getString(R.string.errorNoCV));
            errorRow.setVisibility(View.VISIBLE);
            return;
        }

        int nCV = Integer.parseInt(cvNumberField.getText().toString());

        if (nCV < 0 || nCV > 1024)
        {
            cvNumberField.setError(getString(R.string.errorCVrange));
            return;
        }

        if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
        {
            Locomotive selLoco = (Locomotive) trainSpinner.getSelectedItem();
            if (selLoco == null)
            {
                errorText.setText(R.string.errorNoTrainCV);
                errorRow.setVisibility(View.VISIBLE);
                return;
            }
        }

        valueField.setText("");

        setControlsEnabled(false);

        valueField.setError(null);
        cvNumberField.setError(null);

        progressBar.setVisibility(View.VISIBLE);

        if (TcsManager.getSession() != null)
        {
            if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
            {
                Locomotive selLoco = (Locomotive) trainSpinner.getSelectedItem();

                if (selLoco != null)
                {
                    TcsManager.getSession().sendReadCv(selLoco, nCV);
                }
            }
            else if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_prograil)
            {
                // On the programming track the read goes through the train that matches the
                // address reported by an active RailCom sensor. If the sensor, its active flag,
                // its address extra or a matching train is missing, it falls back to a plain read
                // of nCV.
                boolean bReadAlt = true;

                Sensor railCom = Sensor.findSensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM);

                if (railCom != null && railCom.getActive())
                {
                    Sensor.SensorExtra xtra = railCom.findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR);

                    if (xtra != null)
                    {
                        Locomotive loco = TcsManager.getTrain(xtra.getValue());
                        if (loco != null)
                        {
                            TcsManager.getSession().sendReadCv(loco, nCV);
                            bReadAlt = false;
                        }
                    }
                }

                if (bReadAlt)
                {
                    // pendingStep is left as it is, so unless an address chain is running, the
                    // reply takes CvReplyTask's plain value branch.
                    TcsManager.getSession().sendReadCvAddr(nCV);
                }
            }
        }
    }

    /**
     * Any nonzero status counts as a failed write; in both cases the controls are re-enabled and
     * the progress bar is hidden.
     */
    private void onWriteDone(byte status)
    {
        if (status != 0)
        {
            errorText.setText(getString(R.string.errorWriteCV));
            errorRow.setVisibility(View.VISIBLE);
        }

        setControlsEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    private void postWriteDone(byte status)
    {
        // runOnUiThread runs the code at once when already on the UI thread and otherwise queues
        // it, because the reply touches views.
        activity.runOnUiThread(() -> onWriteDone(status));
    }

    private void onCvReply(byte status, short cvNumber, int value)
    {
        // Each reply gets its own CvReplyTask, holding a snapshot of the status, CV number and
        // value.
        activity.runOnUiThread(new CvReplyTask(this, status, cvNumber, value));
    }

    /**
     * Starts the address read chain at CV29. CvReplyTask continues with CV1 or CV17/CV18 and then
     * rebuilds the row with the address found. decoderAddress is cleared so an earlier address is not
     * reused.
     */
    private void onResetAddressClick(TrainItemView row, PopupWindow menu, View v)
    {
        errorText.setText("");
        errorRow.setVisibility(View.GONE);

        // Without a session nothing is read and the controls stay enabled.
        if (TcsManager.getSession() != null)
        {
            setControlsEnabled(false);

            decoderAddress = 0;
            pendingStep = 29;
            TcsManager.getSession().sendReadCvAddr(pendingStep);
            // The waiting row is replaced once CvReplyTask finishes the chain and calls
            // updateRailComTrains.
            row.setWait(true);
        }
        menu.dismiss();
    }

    /**
     * Shows the pop-up for the programming-track row just below the row view. When the train is
     * known, the two add buttons are hidden, and each button action dismisses the menu.
     */
    private void showTrainMenu(Locomotive loco, int addr, TrainItemView row, View v)
    {
        PopupWindow menu = new PopupWindow(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.popup_prog_rail, null);

        Button btnAdd = view.findViewById(R.id.btnAddTrainFast);
        Button btnAddTemplate = view.findViewById(R.id.btnAddTrainFastTemplate);
        Button btnAddAddr = view.findViewById(R.id.btnChangeAddress);
        Button btnAddrUp = view.findViewById(R.id.btnUpdateAddress);

        // All four icons are 30 dp square, converted to pixels.
        int size = (int) (new AppSettings(requireActivity()).dpToPx(30));

        Drawable imgNewDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.plus);
        imgNewDrawable.setBounds(0, 0, size, size);
        btnAdd.setCompoundDrawables(imgNewDrawable, null, null, null);

        Drawable imgNewATDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.plus);
        imgNewATDrawable.setBounds(0, 0, size, size);
        btnAddTemplate.setCompoundDrawables(imgNewATDrawable, null, null, null);

        Drawable imgSelDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.train_prog);
        imgSelDrawable.setBounds(0, 0, size, size);
        btnAddAddr.setCompoundDrawables(imgSelDrawable, null, null, null);

        Drawable imgUpdateDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.train_read_cv);
        imgUpdateDrawable.setBounds(0, 0, size, size);
        btnAddrUp.setCompoundDrawables(imgUpdateDrawable, null, null, null);

        if (loco != null)
        {
            btnAdd.setVisibility(View.GONE);
            btnAddTemplate.setVisibility(View.GONE);
        }

        menu.setContentView(view);
        menu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setOutsideTouchable(true);
        menu.setFocusable(true);
        menu.setBackgroundDrawable(new BitmapDrawable());

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        // Centres the pop-up under the anchor, for example an anchor at x = 100 that is 200 wide
        // with an 80-wide pop-up gives 100 + 100 - 40 = 160.
        int centeredX = loc[0] + (v.getMeasuredWidth() / 2) - (view.getMeasuredWidth() / 2);
        int y = loc[1] + v.getMeasuredHeight();

        menu.showAtLocation(v, Gravity.NO_GRAVITY, centeredX, y);

        btnAdd.setOnClickListener(vw -> openNewTrain(addr, menu, vw));
        btnAddTemplate.setOnClickListener(vw -> openTemplates(addr, menu, vw));
        btnAddAddr.setOnClickListener(vw -> openTrainAddress(addr, loco, menu, vw));
        btnAddrUp.setOnClickListener(vw ->  onResetAddressClick(row, menu, vw));
    }

    private void openNewTrain(int addr, PopupWindow menu, View vw)
    {
        // The started activity gets the row's address as "selAddress".
        Intent intent = new Intent(activity.getBaseContext(), ActivityNewTrain.class);
        Bundle b = new Bundle();
        b.putInt("selAddress", addr);
        intent.putExtras(b);

        activity.startActivity(intent);
        menu.dismiss();
    }

    private void openTemplates(int addr, PopupWindow menu, View vw)
    {
        Intent intent = new Intent(activity.getBaseContext(), ActivityTrainTemplates.class);
        Bundle b = new Bundle();
        b.putInt("selAddress", addr);
        intent.putExtras(b);

        activity.startActivity(intent);
        menu.dismiss();
    }

    private void openTrainAddress(int addr, Locomotive loco, PopupWindow menu, View vw)
    {
        errorText.setText("");
        errorRow.setVisibility(View.GONE);

        Intent intent = new Intent(activity.getBaseContext(), ActivityTrainAddress.class);
        Bundle b = new Bundle();
        b.putInt("selAddress", addr);

        // The train ID is added only when the row holds a known train.
        if (loco != null) b.putInt("trainID", loco.getLocoId());

        intent.putExtras(b);

        activity.startActivity(intent);
        menu.dismiss();
    }

    private void selectDecoderItem(int index)
    {
        // Called through post, so the selection happens after the current text change has
        // finished.
        decoderItemSpinner.setSelection(index);
    }

    /**
     * Rebuilds the single row of the programming-track section; address comes from a CV
     * read. A device without RailCom shows a train only when address > 0. A device with RailCom
     * falls back to the active sensor's address when address is 0. The row is hidden when DCC is
     * disabled and shown only from device version 10300 on.
     */
    final void updateRailComTrains(Sensor sensor, int address)
    {
        // In proxy mode the whole section is hidden, and the warning and row are left as they are.
        if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isProxyMode())
        {
            railComProgRow.setVisibility(View.GONE);
            railComProgLayout.setVisibility(View.GONE);

            return;
        }

        if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isTestMode())
        {
            // The RailCom warning is shown only outside test mode.
            railComWarning.setVisibility(View.GONE);
        }
        else
        {
            railComWarning.setVisibility(View.VISIBLE);
        }

        if (railComProgRow != null && TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().getHardwareVersion() >= 10300)
        {
            railComProgRow.setVisibility(View.VISIBLE);
            railComProgLayout.setVisibility(View.VISIBLE);

            if (railComProgLayout != null)
            {
                railComProgLayout.removeAllViews();

                Locomotive loco = null;
                TrainItemView trainRow = null;

                // In test mode a row needs an active sensor; otherwise it needs address > 0. For
                // example, in test mode with address 0 and an active sensor whose address extra is
                // 3, the train for address 3 is shown, while a nonzero address passed in takes
                // priority over the sensor.
                if ((TcsManager.getSelectedDevice().isTestMode() && sensor != null && sensor.getActive()) || (!TcsManager.getSelectedDevice().isTestMode() && address > 0))
                {
                    if (TcsManager.getSelectedDevice().isTestMode() && sensor != null && sensor.getActive())
                    {
                        Sensor.SensorExtra xtraAddr = sensor.findExtra(Sensor.SensorExtra.SensorExtraType.SENSOR_XTRA_TYPE_ADDR);

                        if (address == 0 && xtraAddr != null && xtraAddr.getValue() > 0)
                        {
                                address = xtraAddr.getValue();
                        }
                    }

                    if (address > 0) loco = TcsManager.getTrain(address);

                    if (loco != null)
                    {
                        trainRow = new TrainItemView(getContext(), loco, loco.getName(), loco.getNumber(), loco.getLocoType());
                        trainRow.setChecked(true);
                        trainRow.setClicableOnly(true);

                        if (loco.getImage() != null)
                        {
                            trainRow.setImage(BitmapFactory.decodeByteArray(loco.getImage(), 0, loco.getImage().length));
                        }
                    }
                    else
                    {
                        // Placeholder row only; the menu still treats the address as unknown
                        Locomotive unknownLoco = new Locomotive(getString(R.string.UnknownTrain), address);
                        trainRow = new TrainItemView(getContext(), unknownLoco, unknownLoco.getName(), unknownLoco.getNumber(), Locomotive.LocoType.STEAM);
                        trainRow.setChecked(true);
                        trainRow.setClicableOnly(true);
                    }
                }
                else
                {
                    // An empty clickable row is shown instead, and decoderAddress is cleared so
                    // later refreshes do not bring back an old address; with no context, no row is
                    // added.
                    if (getContext() != null)
                    {
                        decoderAddress = 0;

                        trainRow = new TrainItemView(getContext(), "");
                        trainRow.setClicableOnly(true);
                    }
                }

                if (trainRow != null)
                {
                    // The lambda needs effectively final copies, because address may have been
                    // reassigned above.
                    final Locomotive finalLoco = loco;
                    final int finalAddr = address;
                    final TrainItemView finalRow = trainRow;

                    trainRow.setOnClickListener(v -> showTrainMenu(finalLoco, finalAddr, finalRow, v));
                }

                if (trainRow != null) railComProgLayout.addView(trainRow);
            }
        }
    }

    private void updateButtons()
    {
        // User and guest modes disable both buttons and return early, so trainRow visibility is
        // not updated.
        if (TcsManager.isUserMode() || TcsManager.isGuestMode())
        {
            programButton.setEnabled(false);
            readButton.setEnabled(false);
            return;
        }

        if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isProxyMode())
        {
            dccDisabledWarning.setVisibility(View.VISIBLE);

            // A device in proxy mode can't use the programming track, so both buttons are disabled
            // there.
            if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_prograil)
            {
                readButton.setEnabled(false);
                programButton.setEnabled(false);
            }
            else
            {
                readButton.setEnabled(true);
                programButton.setEnabled(true);
            }
        }
        else
        {
            dccDisabledWarning.setVisibility(View.GONE);
            // Outside proxy mode only readButton is enabled here; programButton keeps its current
            // state.
            readButton.setEnabled(true);
        }

        // The train picker is needed only for main-track requests.
        if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_prograil)
        {
            trainRow.setVisibility(View.GONE);
        }
        else if (typeGroup.getCheckedRadioButtonId() == R.id.write_type_normalrail)
        {
            trainRow.setVisibility(View.VISIBLE);
        }
    }

    private void onCvNumberChanged()
    {
        // A text change made by the item spinner listener is consumed here so that it does not
        // re-select the item.
        if (ignoreItemSelect)
        {
            ignoreItemSelect = false;
            return;
        }

        if (!cvNumberField.getText().toString().isEmpty())
        {
            // The flag is set so that the item spinner's own selection callback ignores this
            // programmatic change.
            ignoreItemSelect = true;
            // Finds the item for the typed CV within the currently selected decoder.
            int index = cvTable.findItemIndex((int) decoderSpinner.getSelectedItemId(), Integer.parseInt(cvNumberField.getText().toString()));
            decoderItemSpinner.post(() -> selectDecoderItem(index));

            selectedCvEntry = cvTable.getItemInfo((int) decoderSpinner.getSelectedItemId(), index);
        }
    }

    private void updateBitCheckBoxes()
    {
        if (!TextUtils.isEmpty(valueField.getText().toString()))
        {
            // Only the low 8 bits are shown, for example 300 gives 300 & 255 = 44, which checks
            // bits 2, 3 and 5.
            int iVal = Integer.parseInt(valueField.getText().toString());
            int lVal = iVal & 0xFF;

            String sVal = Integer.toBinaryString(lVal);

            if (sVal.length() < 8)
            {
                for (int i = 0; i < 8 - sVal.length(); i++)
                {
                }
            }

            for (int i = 0; i < 8; i++)
            {
                bitCheckBoxes[i].setChecked( ((iVal >> i) & 1) == 1);
            }
        }
        else
        {
            for (CheckBox chk : bitCheckBoxes) chk.setChecked(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before any item selection fires, so that the first selection after resuming keeps
        // the current value.
        firstLoad = true;

        // The one-shot address replaces decoderAddress only when positive and is then cleared so
        // it is used once.
        if (selectedAddress > 0)
        {
            decoderAddress = selectedAddress;
            selectedAddress = 0;
        }

        updateButtons();

        TcsProtocol session = TcsManager.getSession();
        if (session != null)
        {
            // Replies are routed to this fragment; both listeners post their work to the UI
            // thread.
            session.setProgramListener(this::postWriteDone);
            session.setCvListener(this::onCvReply);
        }

        TcsController ctrl = AppState.getController();

        if (ctrl != null)
        {
            // RailCom changes refresh the programming-track row. onControlChanged looks the sensor
            // up again, while onControlUpdate reacts only to RailCom sensor 0.
            ctrl.setControlListener(new TcsController.ControlListener() {
                @Override
                public void onControlChanged() {
                    Sensor railCom = Sensor.findSensor(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM);
                    activity.runOnUiThread(() -> refreshTrains(railCom));
                }

                @Override
                public void onControlUpdate(Sensor sensor, boolean state) {
                    if (sensor != null && sensor.getType() == Sensor.SensorType.SENSOR_TYPE_RAILCOM && sensor.getSensorId() == 0)
                    {
                        activity.runOnUiThread(() -> refreshIfRailComSupported(sensor));
                    }
                }

                private void refreshIfRailComSupported(Sensor railCom)
                {
                    // The row is rebuilt with decoderAddress, so an address read from the CVs stays
                    // shown.
                    if (TcsManager.getSelectedDevice().isTestMode()) updateRailComTrains(railCom, decoderAddress);
                }

                private void refreshTrains(Sensor railCom)
                {
                    updateRailComTrains(railCom, decoderAddress);
                }
            });
        }

        Sensor railCom = null;

        // In test mode the row is rebuilt only when the RailCom sensor is found; other devices are
        // rebuilt with a null sensor.
        if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isTestMode())
        {
            railCom = Sensor.findSensorByCode(0, Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCode());
            if (railCom != null) updateRailComTrains(railCom, decoderAddress);
        }
        else if (TcsManager.getSelectedDevice() != null)
        {
            updateRailComTrains(railCom, decoderAddress);
        }

        if (TcsManager.getSession() != null)
        {
            // Requests the state of RailCom sensor 0 from the device.
            TcsManager.getSession().sendSensorRead(Sensor.SensorType.SENSOR_TYPE_RAILCOM.getCodeByte(), (short) 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View frag = inflater.inflate(R.layout.activity_cv_tab, container, false);
        // Kept in a field for runOnUiThread and for starting activities from the pop-up.
        activity = requireActivity();

        ActivityError.setCurrentActivity(activity);

        cvNumberField = frag.findViewById(R.id.txtCVnum);
        valueField = frag.findViewById(R.id.txtValCV);
        programButton = frag.findViewById(R.id.btnProg);
        readButton = frag.findViewById(R.id.btnRead);
        errorText = frag.findViewById(R.id.textError);
        errorRow = frag.findViewById(R.id.tableRowError);
        trainRow = frag.findViewById(R.id.tableRowTrain);
        progressBar = frag.findViewById(R.id.progressWait);
        trainSpinner = frag.findViewById(R.id.spinTrain);
        decoderSpinner = frag.findViewById(R.id.spinDecoder);
        decoderItemSpinner = frag.findViewById(R.id.spinDecItem);
        typeGroup = frag.findViewById(R.id.rgType);

        railComProgRow = frag.findViewById(R.id.tableRowProgRail);
        railComProgLayout = frag.findViewById(R.id.layoutProgRail);
        dccDisabledWarning = frag.findViewById(R.id.layoutDccProgDisabledWarning);
        railComWarning = frag.findViewById(R.id.layoutRailComWarning);

        // Hardware older than 10300 hides the track type selector, so the type can't be changed.
        if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().getHardwareVersion() < 10300)
        {
            typeGroup.setVisibility(View.GONE);
            typeGroup.setEnabled(false);
        }

        if (TcsManager.isUserMode() || TcsManager.isGuestMode())
        {
            programButton.setEnabled(false);
            readButton.setEnabled(false);
        }

        Button btnHelp = frag.findViewById(R.id.btnHelp);
        setupHelpButton(activity, btnHelp);

        // The boxes are filled in reverse order, so chkB1 is the most significant bit (index 7).
        bitCheckBoxes[7] = frag.findViewById(R.id.chkB1);
        bitCheckBoxes[6] = frag.findViewById(R.id.chkB2);
        bitCheckBoxes[5] = frag.findViewById(R.id.chkB3);
        bitCheckBoxes[4] = frag.findViewById(R.id.chkB4);
        bitCheckBoxes[3] = frag.findViewById(R.id.chkB5);
        bitCheckBoxes[2] = frag.findViewById(R.id.chkB6);
        bitCheckBoxes[1] = frag.findViewById(R.id.chkB7);
        bitCheckBoxes[0] = frag.findViewById(R.id.chkB8);

        for (int n = 0; n < 8; n++)
        {
            // The layout IDs are replaced with the bit index 0..7.
            bitCheckBoxes[n].setId(n);
            bitCheckBoxes[n].setOnClickListener(v -> onBitsChanged(v));
        }

        AppSettings settings = new AppSettings(getContext());

        typeGroup.setOnCheckedChangeListener((g, id) -> onTypeChanged(g, id));

        List<Locomotive> listLocos = TcsManager.getTrains();

        if (listLocos != null)
        {
            TrainAdapter adapter = new TrainAdapter(getContext(), R.layout.list_trains_set, listLocos);
            trainSpinner.setAdapter(adapter);
        }

        // The decoder spinner is filled first, so that the item spinner can be filled for the
        // selected decoder.
        cvTable = new DecoderRepository(getContext(), settings.getLanguageCode());

        cvTable.fillDecoderSpinner(getContext(), decoderSpinner);
        cvTable.fillItemSpinner(getContext(), decoderItemSpinner, (int) decoderSpinner.getSelectedItemId());

        decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Changing the decoder refills its items, which in turn fires the item listener
                // below.
                cvTable.fillItemSpinner(activity, decoderItemSpinner, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        decoderItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Consumes the flag set by onCvNumberChanged, so that a typed CV does not
                // overwrite the value field.
                if (ignoreItemSelect)
                {
                    ignoreItemSelect = false;
                    return;
                }

                // The item's CV number goes into the CV field with the flag set, so
                // onCvNumberChanged does not re-select the item. Except on the first selection
                // after onResume, the value field gets the item's value, or 0 when that value is
                // negative.
                selectedCvEntry = cvTable.getItemInfo((int) decoderSpinner.getSelectedItemId(), (int) id);

                if (selectedCvEntry != null)
                {
                    ignoreItemSelect = true;
                    cvNumberField.setText("" + selectedCvEntry.cv);

					if (!firstLoad)
					{
						if (selectedCvEntry.value >= 0)
						{
							valueField.setText("" + selectedCvEntry.value);
						}
						else
						{
							valueField.setText("" + 0);
						}
					}
					else
					{
						firstLoad = false;
					}
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        cvNumberField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                onCvNumberChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });

        errorRow.setVisibility(View.GONE);

        // Typing a value re-checks the boxes; clicking a box sets this text in turn.
        valueField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable e)
            {
                updateBitCheckBoxes();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        programButton.setOnClickListener(v -> onProgramClick(v));
        readButton.setOnClickListener(v -> onReadClick(v));

        // The buttons are refreshed again in onResume, because the mode and device can change
        // between visits.
        updateButtons();

        return frag;
    }
}
