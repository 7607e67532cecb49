/*
 * Builds a dialog that shows and edits the drone settings held in the shared CaptureFlightManager:
 * heights, radius, battery thresholds, return-home options, the lost-link action, the home point
 * and compass calibration. Input flows one way, from seek bars, switches, the spinner and a custom
 * numeric keypad straight into manager setters. Values flow back only through updateUI, which runs
 * when a capture_upate_dorne_param broadcast arrives. A receiver registered in onCreateDialog and
 * removed in onDestroyView carries those broadcasts along with compass status updates. Each seek
 * bar turns its zero-based progress into a real value with a fixed offset and step, and updateUI
 * applies the inverse.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.FlightRecorder;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Must be hosted by a CaptureActivity, because onCreateDialog casts getActivity() to that type and
 * any other host throws ClassCastException.
 */
public class DroneConfigDialog extends DialogFragment {

    private Spinner mSpinnerLostAction;
    private EditText textMaxFlightHeight;
    private TextView textMaxFlightRadius;
    private TextView textLowBattery;
    private TextView textSeriousLowBattery;
    private EditText textGoHomeHeight;
    private TextView textVersion;
    private TextView textHomeStatus;
    private TextView textCompass;
    private Switch switchCollisionAvoid;
    private Switch switchSmartRTH;
    private Switch switchFlightRadiusLimitation;
    private SeekBar seekMaxFlightHeight;
    private SeekBar seekMaxFlightRadius;
    private SeekBar seekGoHomeHeight;
    private SeekBar seekLowBattery;
    private SeekBar seekSeriousLowBattery;
    /**
     * Set in onCreateDialog and null before then, so the keypad and every button handler assume
     * the dialog has already been created.
     */
    private CaptureActivity context;
    /**
     * Taken from CaptureApplication when the fragment is constructed. Every setter and every value
     * shown by updateUI goes through this one shared instance.
     */
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    /**
     * Holds the keypad dialog most recently built by initKeyboard. The keypad's OK button
     * dismisses whatever this field holds at the moment it is clicked.
     */
    private AlertDialog dlgKeyboard;
    /**
     * Created and registered in onCreateDialog and unregistered in onDestroyView. The two calls
     * must stay paired.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Set once the view is torn down, so updateUI can return before it touches widgets that belong
     * to a destroyed view.
     */
    private boolean isDestroyed = false;

    /**
     * Receives the raw keypad text when OK is pressed, and only when at least one character was
     * typed. Implementers parse the text themselves.
     */
    interface Callback {
        void onInput(final String result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The concrete type is needed because the handlers below use showToast, mCurrentLocation
        // and getSupportFragmentManager from this activity.
        context = (CaptureActivity) getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.drone_config, null);
        seekMaxFlightHeight = view.findViewById(R.id.seekMaxHeight);
        seekMaxFlightRadius = view.findViewById(R.id.seekMaxRadius);
        seekGoHomeHeight = view.findViewById(R.id.seekHomeHight);
        seekLowBattery = view.findViewById(R.id.seekLowBattery);
        seekSeriousLowBattery = view.findViewById(R.id.seekSeriousLowBattery);
        switchCollisionAvoid = view.findViewById(R.id.switchCollisionAvoid);
        switchFlightRadiusLimitation = view.findViewById(R.id.switchFlightRadiusLimit);
        textMaxFlightHeight = view.findViewById(R.id.textMaxHeightValue);
        textMaxFlightRadius = view.findViewById(R.id.textMaxRadiusValue);
        textGoHomeHeight = view.findViewById(R.id.textHomeHeightValue);
        textLowBattery = view.findViewById(R.id.textLowBatteryValue);
        textSeriousLowBattery = view.findViewById(R.id.textSeriousLowBatteryValue);
        textVersion = view.findViewById(R.id.textVersionValue);
        textHomeStatus = view.findViewById(R.id.textHomeStatus);
        textCompass = view.findViewById(R.id.textCompass);

        mSpinnerLostAction = view.findViewById(R.id.spinnerLostAction);
        // Order matters here. The position index goes straight to setLostAction, and updateUI uses
        // mConLostAction as an index, so 0 is hover, 1 is land and 2 is go home, and the manager's
        // codes must follow this order.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.finish_hover));
        list.add(getString(R.string.land_here));
        list.add(getString(R.string.finish_go_home));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.takeoff_spiner_text_item, list);
        dataAdapter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerLostAction.setAdapter(dataAdapter);
        mFlightManager.lockConfigLock();
        mSpinnerLostAction.setSelection(mFlightManager.mConLostAction);
        mFlightManager.unlockConfigLock();
        mSpinnerLostAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also calls this on its first layout and when setSelection changes the
                // selection, so the manager can receive a position without any user tap.
                mFlightManager.setLostAction(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        switchSmartRTH = view.findViewById(R.id.switchSmartRTH);
        switchSmartRTH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When updateUI calls setChecked with a different state, this listener fires and
                // writes the manager's own value back through setSmartRTH.
                mFlightManager.setSmartRTH(isChecked);
            }
        });
        // Made non-focusable so a tap reaches the click listener and opens the custom keypad
        // instead of the system soft keyboard. textGoHomeHeight is set up the same way below.
        textMaxFlightHeight.setFocusable(false);
        textMaxFlightHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initKeyboard(new Callback() {
                    @Override
                    public void onInput(final String result) {
                        // Only whole numbers reach the setter. Text such as "12.5" or a lone "-"
                        // makes parseInt throw, and that input is dropped silently. "-30" parses
                        // and is passed on as -30 with no range check here.
                        try {
                            int h = Integer.parseInt(result);
                            mFlightManager.setMaxFlightHeight(h);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        // Progress 0..48 maps to 20 + progress*10 metres, which is 20..500 m in 10 m steps. For
        // example, progress 10 gives 120 m.
        seekMaxFlightHeight.setMax(48);
        seekMaxFlightHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs both for user drags and for programmatic setProgress, so it only updates
                // the label. The manager is written in onStopTrackingTouch.
                textMaxFlightHeight.setText(String.format("%dm", 20 + i * 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs only when a touch drag ends, so positions set by updateUI are never sent
                // back to the manager from here.
                int h = 20 + seekBar.getProgress() * 10;
                mFlightManager.setMaxFlightHeight(h);
            }
        });
        textGoHomeHeight.setFocusable(false);
        textGoHomeHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initKeyboard(new Callback() {
                    @Override
                    public void onInput(final String result) {
                        try {
                            int h = Integer.parseInt(result);
                            // Follows the same whole-number rule as the max height keypad: text
                            // that does not parse is ignored.
                            mFlightManager.setGoHomeHeight(h);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        switchFlightRadiusLimitation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlightManager.setMaxFlightRadiusLimitation(isChecked);
            }
        });
        // Progress 0..80 maps to progress*100 metres, which is 0..8000 m. For example, progress 15
        // gives 1500 m.
        seekMaxFlightRadius.setMax(80);
        seekMaxFlightRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textMaxFlightRadius.setText(String.format("%dm", i * 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int r = seekBar.getProgress() * 100;
                mFlightManager.setmMaxFlightRadius(r);
            }
        });
        // Uses the same 20..500 m, 10 m step mapping as max height. The label has no "m" suffix,
        // which matches the text updateUI writes.
        seekGoHomeHeight.setMax(48);
        seekGoHomeHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textGoHomeHeight.setText(String.format("%d", 20 + i * 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int h = 20 + seekBar.getProgress() * 10;
                mFlightManager.setGoHomeHeight(h);
            }
        });
        // Progress 0..35 maps to 15..50 percent. For example, progress 5 shows 20%.
        seekLowBattery.setMax(35);
        seekLowBattery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textLowBattery.setText(String.format("%d%%", 15 + i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int t = 15 + seekBar.getProgress();
                mFlightManager.setLowBatteryThreshold(t);
            }
        });
        // Progress 0..35 maps to 10..45 percent. The offset is 10 here, not 15, and updateUI
        // subtracts the same 10.
        seekSeriousLowBattery.setMax(35);
        seekSeriousLowBattery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textSeriousLowBattery.setText(String.format("%d%%", 10 + i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int t = 10 + seekBar.getProgress();
                mFlightManager.setSeriousLowBatteryThreshold(t);
            }
        });
        switchCollisionAvoid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlightManager.setCollisionAvoid(isChecked);
            }
        });
        // textHomeStatus is rewritten only by updateUI, so the home point fetched here appears
        // after the next parameter broadcast.
        view.findViewById(R.id.btnGet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlightManager.getHomePoint();
            }
        });
        view.findViewById(R.id.btnHomeAricraft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlightRecorder.FlightStatus flightStatus = mFlightManager.getFlightStatus();
                // Refuses when the aircraft's reported position fails AMapUtil.checkGpsCoordinate,
                // so the confirmation dialog never opens without a usable position.
                if (!AMapUtil.checkGpsCoordinate(flightStatus.latitude, flightStatus.longitude)) {
                    context.showToast(context.getString(R.string.no_drone_location));
                    return;
                }
                ActionConfirmDialog actionConfirmDialog = new ActionConfirmDialog();
                // The home point is set only after the user completes the slide confirmation. The
                // callback's DJIError argument is not inspected.
                actionConfirmDialog.setParam(context.getString(R.string.sure_to_set_home_point),
                        context.getString(R.string.slide_to_home), new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                mFlightManager.setHomePoint();
                            }
                        });
                actionConfirmDialog.show(getActivity().getSupportFragmentManager(), "Home point");
            }
        });
        view.findViewById(R.id.btnHomeRC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check runs first so the coordinate check never reads from a missing
                // location.
                if (context.mCurrentLocation == null
                        || !AMapUtil.checkGpsCoordinate(context.mCurrentLocation.getLatitude(), context.mCurrentLocation.getLongitude())) {
                    context.showToast(context.getString(R.string.no_rc_location));
                    return;
                }
                ActionConfirmDialog actionConfirmDialog = new ActionConfirmDialog();
                actionConfirmDialog.setParam(context.getString(R.string.sure_to_set_home_point_as_rc),
                        context.getString(R.string.slide_to_home), new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        // The coordinates are read from mCurrentLocation when the confirmation
                        // completes, not when the button was pressed.
                        mFlightManager.setHomePoint(context.mCurrentLocation.getLatitude(), context.mCurrentLocation.getLongitude());
                    }
                });
                actionConfirmDialog.show(getActivity().getSupportFragmentManager(), "Home point");

            }
        });
        view.findViewById(R.id.btnCompass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calibration dialog opens only when startCompassCalibrate returns true.
                if (mFlightManager.startCompassCalibrate()) {
                    CalibrateDialog dlgCalibrate = new CalibrateDialog();
                    dlgCalibrate.show(context.getSupportFragmentManager(), "Compass calibrate");
                }
            }
        });
        // Sets the initial compass label. Calibrating (yellow) takes precedence over error (red);
        // otherwise the label shows a green OK. The receiver below applies the same precedence to
        // later updates.
        if (mFlightManager.compassCalibrating) {
            textCompass.setTextColor(0xFFFFFF00);
            textCompass.setText(context.getString(R.string.compass_calibrating));
        } else {
            if (mFlightManager.compassError) {
                textCompass.setTextColor(0xFFFF0000);
                textCompass.setText("Error");
            } else {
                textCompass.setTextColor(0xFF00FF00);
                textCompass.setText("OK");
            }
        }
        IntentFilter filter = new IntentFilter();
        // Action strings are matched exactly as spelled, including capture_upate_dorne_param, so
        // senders must use identical text.
        filter.addAction("capture_upate_dorne_param");
        filter.addAction("capture_update_compass_status");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("capture_upate_dorne_param".equals(action)) {
                    updateUI();
                } else if ("capture_update_compass_status".equals(action)) {
                    // A missing compass_status extra defaults to true, so the label shows Error. A
                    // missing compass_calibrating extra defaults to false.
                    boolean compassError = intent.getBooleanExtra("compass_status", true);
                    boolean calibrating = intent.getBooleanExtra("compass_calibrating", false);
                    if (calibrating) {
                        textCompass.setTextColor(0xFFFFFF00);
                        // Here context is the receiver's own parameter, which shadows the activity
                        // field.
                        textCompass.setText(context.getString(R.string.compass_calibrating));
                    } else {
                        if (compassError) {
                            textCompass.setTextColor(0xFFFF0000);
                            textCompass.setText("Error");
                        } else {
                            textCompass.setTextColor(0xFF00FF00);
                            textCompass.setText("OK");
                        }
                    }
                }
            }
        };
        // Registered on the activity rather than the fragment, which is why onDestroyView
        // unregisters it through the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mReceiver, filter);

        // The view is wrapped in a plain AlertDialog with no buttons, so each setting is applied
        // by its own control as it changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        builder.setTitle(R.string.drone_config_title);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Runs before the isDestroyed flag is set. Unregistering a receiver a second time makes
        // Android throw IllegalArgumentException.
        context.unregisterReceiver(mReceiver);
        super.onDestroyView();
        isDestroyed = true;
    }

    /**
     * Copies the manager's current settings into every control and label. Bar positions use the
     * inverse of the listener mappings with integer division: a go-home height of 125 m lands on
     * progress 10 (the 120 m mark) while its label still reads 125. SeekBar clamps values that
     * fall outside a bar's range.
     */
    public void updateUI() {
        if (isDestroyed) return;

        FlightRecorder.FlightStatus flightStatus = mFlightManager.getFlightStatus();

        // Every read of the manager's config fields sits between lockConfigLock and
        // unlockConfigLock. Any new field shown here belongs inside that span.
        mFlightManager.lockConfigLock();

        // When the position changes, setProgress triggers onProgressChanged, which rewrites the
        // label from the bar. Whichever of setProgress and setText runs last decides the final
        // label, and for in-range values the two agree.
        seekSeriousLowBattery.setProgress(mFlightManager.mSeriousLowBatteryThreshold - 10);
        textSeriousLowBattery.setText(String.format("%d%%", mFlightManager.mSeriousLowBatteryThreshold));
        textLowBattery.setText(String.format("%d%%", mFlightManager.mLowBatteryThreshold));
        seekLowBattery.setProgress(mFlightManager.mLowBatteryThreshold - 15);
        textGoHomeHeight.setText(String.format("%d", mFlightManager.mGoHomeHeight));
        seekGoHomeHeight.setProgress(mFlightManager.mGoHomeHeight / 10 - 2);
        textMaxFlightRadius.setText(String.format("%dm", mFlightManager.mMaxFlightRadius));
        // Radius progress is mMaxFlightRadius / 100, so 1550 m gives progress 15.
        seekMaxFlightRadius.setProgress(mFlightManager.mMaxFlightRadius / 100);
        textMaxFlightHeight.setText(String.format("%dm", mFlightManager.mMaxFlightHeight));
        seekMaxFlightHeight.setProgress(mFlightManager.mMaxFlightHeight / 10 - 2);
        // These switch and spinner setters fire their change listeners when the state differs,
        // which passes the values back into the manager's setters while the config lock is still
        // held.
        switchCollisionAvoid.setChecked(mFlightManager.mCollisionAvoid);
        switchSmartRTH.setChecked(mFlightManager.mSmartRTH);
        mSpinnerLostAction.setSelection(mFlightManager.mConLostAction);
        switchFlightRadiusLimitation.setChecked(mFlightManager.mMaxFlightRadiusLimitation);
        // Home shows a green OK only when the recorded home coordinates pass checkGpsCoordinate;
        // otherwise it shows N/A in red.
        if (AMapUtil.checkGpsCoordinate(flightStatus.homeLatitude, flightStatus.homeLongitude)) {
            textHomeStatus.setTextColor(0xFF00FF00);
            textHomeStatus.setText("OK");
        } else {
            textHomeStatus.setTextColor(0xFFFF0000);
            textHomeStatus.setText("N/A");
        }
        textVersion.setText(mFlightManager.mHardwarePackageVersion);

        mFlightManager.unlockConfigLock();
    }

    /**
     * Builds and shows a numeric keypad dialog and passes its text to callback when OK is pressed.
     * If the dialog is closed any other way, callback is never called.
     */
    public void initKeyboard(final Callback callback) {
        // Runs before inflation so the keypad layout and the dp2px sizes below use the density
        // that AutoSize sets.
        AutoSize.autoConvertDensityOfGlobal(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.capture_keyboard, null);
        final EditText textInput = (EditText) view.findViewById(R.id.textInput);
        Button button1 = (Button) view.findViewById(R.id.button1);
        Button button2 = (Button) view.findViewById(R.id.button2);
        Button button3 = (Button) view.findViewById(R.id.button3);
        Button button4 = (Button) view.findViewById(R.id.button4);
        Button button5 = (Button) view.findViewById(R.id.button5);
        Button button6 = (Button) view.findViewById(R.id.button6);
        Button button7 = (Button) view.findViewById(R.id.button7);
        Button button8 = (Button) view.findViewById(R.id.button8);
        Button button9 = (Button) view.findViewById(R.id.button9);
        Button button0 = (Button) view.findViewById(R.id.button0);
        Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
        Button buttonBack = (Button) view.findViewById(R.id.buttonBack);
        Button buttonClear = (Button) view.findViewById(R.id.buttonClear);
        Button buttonDot = (Button) view.findViewById(R.id.buttonDot);
        Button buttonSign = (Button) view.findViewById(R.id.buttonSign);
        // Each digit button, 0 to 9, appends its own character to the end of the text.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('1');
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('2');
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('3');
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('4');
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('5');
            }
        });
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('6');
            }
        });
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('7');
            }
        });
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('8');
            }
        });
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('9');
            }
        });
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.append('0');
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                // Empty input closes the keypad without calling callback.
                if (e.length() > 0)
                    callback.onInput(e.toString());
                dlgKeyboard.dismiss();
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                // Works as backspace: it removes the last character and does nothing when the text
                // is empty.
                if (e.length() > 0)
                    e.delete(e.length() - 1, e.length());
            }
        });
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                e.clear();
            }
        });
        buttonSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                // Toggles a leading minus: "12" becomes "-12" and "-12" becomes "12". On empty
                // text nothing happens, so a sign cannot be typed first.
                if (e.length() > 0) {
                    char c = e.charAt(0);
                    if (c == '-')
                        e.delete(0, 1);
                    else
                        e.insert(0, "-");
                }
            }
        });
        buttonDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable e = textInput.getText();
                // Adds a dot only to non-empty text that has none yet: "12" becomes "12.", and a
                // second press changes nothing. The callers' parseInt then rejects such text.
                if (e.length() > 0) {
                    for (int i = 0; i < e.length(); i++) {
                        char c = e.charAt(i);
                        if (c == '.')
                            return;
                    }
                    e.insert(e.length(), ".");
                }
            }
        });
        // Non-focusable so only the keypad buttons can edit it, and cleared so every opening
        // starts empty.
        textInput.setFocusable(false);
        textInput.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        dlgKeyboard = builder.create();
        dlgKeyboard.show();

        // Sizes the window to 160 by 250 dp, converted to pixels, after show() has been called on
        // the dialog.
        int width = AutoSizeUtils.dp2px(context, 160f);
        int height = AutoSizeUtils.dp2px(context, 250f);
        WindowManager.LayoutParams params = dlgKeyboard.getWindow().getAttributes();
        params.width = width;
        params.height = height;
        dlgKeyboard.getWindow().setAttributes(params);
    }
}
