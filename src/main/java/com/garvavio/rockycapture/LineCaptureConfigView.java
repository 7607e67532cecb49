/*
 * Builds the line-capture settings panel and keeps its controls in step with the shared
 * MissionPlan. Each numeric setting has a seek bar paired with a text field. A change from either
 * side is checked by a MissionPlan setter or range test and mirrored to the other control. It then
 * triggers planRoutine, a redraw through the activity and a save, which for seek bars waits until
 * the drag ends. Boolean guard fields mark text the code writes itself so the matching TextWatcher
 * skips it, and seek bar listeners ignore changes not made by the user, so the two sides never
 * feed each other in a loop. updateUI copies the mission's current values into every control.
 */
package com.garvavio.rockycapture;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a View subclass: it inflates a layout into the public view field and wires listeners in the
 * constructor, so the caller must add view to its own hierarchy.
 */
public class LineCaptureConfigView {
    /**
     * Activity used for the custom keyboard, toasts, route redraws and the fragment manager, and
     * for the application context handed to every save.
     */
    CaptureActivity context;
    /**
     * Mission, flight manager and user are fetched from CaptureApplication when the object is
     * built, so this panel edits the same state the rest of the app reads.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();
    final SeekBar mPreciseBar;
    final EditText mTextPrecise;
    final Switch mSwitchAct;
    final SeekBar mSeekTurnRadius;
    final Switch mSwitchMode;
    final Switch mSwitchInterval;
    final EditText mTextTurnRadius;
    /**
     * Guard flags: each is set true just before code writes its text field, so the next
     * onTextChanged clears it and returns instead of parsing the value back into the mission.
     */
    private boolean mSetTurnRadius = false;
    private boolean mSetPrecise = false;
    final Switch mSwitchDir;
    final SeekBar mSeekPitch;
    final EditText mTextPitch;
    private boolean mSetPitch = false;
    final SeekBar mSeekSpeed;
    final EditText mTextSpeed;
    private boolean mSetSpeed = false;
    final SeekBar mHeightBar;
    final EditText mTextHeight;
    private boolean mSetHeight = false;
    final SeekBar mHorizonOverlapBar;
    final EditText mTextHovp;
    private boolean mSetHovp = false;
    final ReSpinner mSpinnerCam;
    /**
     * Assigned once in the constructor; callers read it to display the panel.
     */
    public View view = null;

    public LineCaptureConfigView(final CaptureActivity activity) {
        context = activity;

        // Inflated with a null parent, so layout params from a container are not applied until the
        // caller attaches it.
        view = LayoutInflater.from(context).inflate(R.layout.config_line_capture, null);
        mHeightBar = (SeekBar) view.findViewById(R.id.seekHeight);
        mTextHeight = (EditText) view.findViewById(R.id.textHeight);
        mHorizonOverlapBar = (SeekBar) view.findViewById(R.id.seekHovp);
        mTextHovp = (EditText) view.findViewById(R.id.textHovp);
        mSwitchDir = (Switch) view.findViewById(R.id.switchDir);
        mSeekPitch = (SeekBar) view.findViewById(R.id.seekPitch);
        mTextPitch = (EditText) view.findViewById(R.id.textPitch);
        mSpinnerCam = (ReSpinner) view.findViewById(R.id.spinnerCam);
        mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
        mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
        mSwitchMode = (Switch) view.findViewById(R.id.switchMode);
        mSwitchInterval = (Switch) view.findViewById(R.id.switchInterval);
        mSeekTurnRadius = (SeekBar) view.findViewById(R.id.seekTurnRadius);
        mTextTurnRadius = (EditText) view.findViewById(R.id.textTurnRadius);
        mPreciseBar = (SeekBar) view.findViewById(R.id.seekPrecise);
        mTextPrecise = (EditText) view.findViewById(R.id.textPrecise);

        // make them be not focusable but are still clickable
        mTextPrecise.setFocusable(false);
        mTextHeight.setFocusable(false);
        mTextSpeed.setFocusable(false);
        mTextHovp.setFocusable(false);
        mTextPitch.setFocusable(false);
        mTextTurnRadius.setFocusable(false);
        // Each field opens the activity's keyboard through initKeyboard when clicked. The text it
        // then produces arrives through the TextWatchers below.
        mTextHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextHeight);
            }
        });
        mTextSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextSpeed);
            }
        });
        mTextHovp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextHovp);
            }
        });
        mTextPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextPitch);
            }
        });
        mTextPrecise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextPrecise);
            }
        });
        mTextTurnRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextTurnRadius);
            }
        });

        // hide precise seekbar
        if (!mMission.hasDem()) {
            // With no DEM the whole precise row is removed from the layout. updateUI separately
            // disables these controls when getDemTile is empty.
            view.findViewById(R.id.layoutPrecise).setVisibility(View.GONE);
        }

        /** text view of precise **/
        mSetPrecise = true;
        // The constructor leaves mSetPrecise true, so the first text written into this field, for
        // example by updateUI, is skipped rather than applied.
        mTextPrecise.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetPrecise) {
                    mSetPrecise = false;
                } else {
                    // Float.parseFloat throws NumberFormatException on text that is not a number,
                    // including empty text.
                    float v;
                    try {
                        v = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (mMission.setDemPrecise(v)) {
                        // The bar takes the ceiling of the value, e.g. 2.1 gives progress 3. The
                        // call is not from the user, so the bar's listener returns early and
                        // writes no text back.
                        mPreciseBar.setProgress((int) (Math.ceil(v)));
                        mMission.planRoutine();
                        mMission.save(context.getApplicationContext());
                        context.drawRoutine(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Every accepted drag step replans and redraws but does not save. The save runs once in
        // onStopTrackingTouch.
        mSeekTurnRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (mMission.setTurnRadius(progress)) {
                    // Set before setText so the text watcher ignores this write instead of
                    // applying the same radius a second time.
                    mSetTurnRadius = true;
                    String name = String.format("%d", progress);
                    mTextTurnRadius.setText(name);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }
        });

        /** text view of turn radius **/
        mSetTurnRadius = true;
        mTextTurnRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetTurnRadius) {
                    mSetTurnRadius = false;
                } else {
                    // A typed radius such as 12.3 is passed to setTurnRadius as-is, while the bar
                    // shows ceil, i.e. 13.
                    float v;
                    try {
                        v = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (mMission.setTurnRadius(v)) {
                        mSeekTurnRadius.setProgress((int) (Math.ceil(v)));
                        mMission.planRoutine();
                        mMission.save(context.getApplicationContext());
                        context.drawRoutine(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same pattern as the turn radius bar: apply, mirror to text under the guard, replan and
        // redraw per step, save on release.
        mPreciseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (mMission.setDemPrecise(progress)) {
                    mSetPrecise = true;
                    String name = String.format("%d", progress);
                    mTextPrecise.setText(name);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }
        });

        /** text view of speed **/
        mSetSpeed = true;
        mTextSpeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int b, int c) {
                // Speed text is not passed through a setter result. It is accepted only when 0 < v
                // <= getMaxFlightSpeed.
                if (mSetSpeed) {
                    mSetSpeed = false;
                } else {
                    float v;
                    try {
                        v = Float.parseFloat(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (v > 0 && v <= mMission.getMaxFlightSpeed()) {
                        mMission.setFlightSpeed(v);
                        mMission.planRoutine();
                        mMission.save(context.getApplicationContext());
                        context.drawTextFlight();
                        // The bar works in tenths of a unit: 7.26 becomes floor(72.6 + 0.5) = 73.
                        mSeekSpeed.setProgress((int) (Math.floor(v * 10 + 0.5)));
                    } else {
                        // Out-of-range input restores the stored speed to one decimal. With a
                        // maximum of 15, typing 20 shows the previous speed again.
                        mSetSpeed = true;
                        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /** seek bar of speed **/
        mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress 0 would mean speed 0, so it is ignored and the mission keeps its last
                // speed.
                if (progress <= 0) {
                    return;
                }
                // e.g. progress 85 gives 8.5. Above the maximum the mission is clamped to the
                // maximum, but the text still shows v until the drag ends.
                float v = (progress) / 10.0f;
                if (v <= mMission.getMaxFlightSpeed()) {
                    mMission.setFlightSpeed(v);
                } else {
                    mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
                }
                mSetSpeed = true;
                String name = String.format("%.1f", v);
                mTextSpeed.setText(name);
                // Only the flight text is redrawn while dragging. planRoutine waits for
                // onStopTrackingTouch.
                context.drawTextFlight();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the route is replanned and saved, then updateSpeed rewrites bar and
                // text from the stored speed, which replaces any clamped value shown during the
                // drag.
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                updateSpeed();
            }
        });

        /** seek bar of height **/
        mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress above mMaxFlightHeight snaps the bar back to the limit and shows a
                // toast. That setProgress is not from the user, so this listener returns on it; the
                // limit itself is applied below.
                if (progress > mFlightManager.mMaxFlightHeight) {
                    int max_height = mFlightManager.mMaxFlightHeight;
                    mHeightBar.setProgress(max_height);
                    context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
                            mFlightManager.mMaxFlightHeight));
                    progress = max_height;
                }
                if (mMission.setFlightHeight(progress)) {
                    mSetHeight = true;
                    mTextHeight.setText(String.format("%d", progress));
                    mMission.planRoutine();
                    // updateSpeed re-reads getFlightSpeed after replanning, so the speed controls
                    // show whatever speed the mission holds after the height change.
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }
        });

        /** text box of height **/
        mSetHeight = true;
        mTextHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetHeight) {
                    mSetHeight = false;
                } else {
                    // Fractions are dropped: 45.7 becomes 45. The accepted range is 1 through
                    // mMaxFlightHeight. A value outside it, or one setFlightHeight rejects, writes
                    // the stored height back under the guard flag.
                    float v;
                    try {
                        v = Float.parseFloat(mTextHeight.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    int height = (int) v;

                    if (height >= 1 && height <= mFlightManager.mMaxFlightHeight) {
                        if (mMission.setFlightHeight(height)) {
                            mHeightBar.setProgress(height);
                            mMission.planRoutine();
                            updateSpeed();
                            context.drawRoutine(false);
                            mMission.save(context.getApplicationContext());
                        } else {
                            mSetHeight = true;
                            mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
                        }
                    } else {
                        // reset height
                        mSetHeight = true;
                        mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
                        // show warning
                        context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
                                mFlightManager.mMaxFlightHeight));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /** seek bar of Horizontal overlap (HOVP) **/
        mHorizonOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress is a whole percentage while the mission stores a fraction, e.g. 75
                // gives 0.75.
                if (mMission.setHorizonOverlap((float) progress / 100)) {
                    mSetHovp = true;
                    mTextHovp.setText(String.format("%d", progress));
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }
        });

        /** text view of HOVP **/
        mSetHovp = true;
        mTextHovp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetHovp) {
                    mSetHovp = false;
                } else {
                    float v;
                    try {
                        v = Float.parseFloat(mTextHovp.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Typed overlap is truncated before conversion: 62.9 becomes 62, i.e. 0.62.
                    int hovp = (int) v;
                    if (mMission.setHorizonOverlap((float) hovp / 100)) {
                        mHorizonOverlapBar.setProgress(hovp);
                        mMission.planRoutine();
                        updateSpeed();
                        context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
                    } else {
                        // A rejected value shows the stored overlap rounded to a whole percent.
                        hovp = (int) (mMission.getHorizonOverlap() * 100.0 + 0.5);
                        mSetHovp = true;
                        mTextHovp.setText(String.format("%d", hovp));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /** seek bar of camera pitch **/
        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Pitch from the bar is applied with no range check. Only the text path below
                // limits it.
                mSetPitch = true;
                mTextPitch.setText(String.format("%d", progress));
                mMission.setCameraPitch(progress);
                mMission.planRoutine();
                context.drawRoutine(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }
        });

        /** text view of camera pitch **/
        mSetPitch = true;
        mTextPitch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetPitch) {
                    mSetPitch = false;
                } else {
                    float v;
                    try {
                        v = Float.parseFloat(mTextPitch.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    int pitch = (int) v;

                    // Accepted pitch is 0 through 89. Input such as 90 or -5 restores the stored
                    // pitch instead.
                    if (pitch >= 0 && pitch < 90) {
                        mSeekPitch.setProgress(pitch);
                        mMission.setCameraPitch(pitch);
                        mMission.planRoutine();
                        context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
                    } else {
                        mSetPitch = true;
                        mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSwitchDir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a real change of direction replans, redraws and saves. Setting the switch
                // to the value the mission already holds does no work.
                int dir = isChecked ? 1 : 0;
                if(mMission.getCameraDirection() != dir) {
                    mMission.setCameraDirection(dir);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int mode = isChecked ? 1 : 0;
                // Interval mode calls planMission rather than planRoutine and does not redraw the
                // route.
                if (mMission.setIntervalMode(mode)) {
                    mMission.planMission();
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // The list holds cameraModels in array order followed by one custom entry at index
        // cameraModels.length. Built-in positions therefore equal their array index.
        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < MissionPlan.cameraModels.length; i++) {
            dataList.add(MissionPlan.cameraModels[i].name);
        }
        dataList.add(context.getString(R.string.custom_camera));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.custom_spiner_text_item, dataList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerCam.setAdapter(adapter);
        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made while the ReSpinner's isDropDownMenuShown is false, such as
                // setSelection from updateUI, return here without touching the mission. The flag
                // is cleared so the next programmatic selection is ignored too.
                if (mSpinnerCam.isDropDownMenuShown) {
                    mSpinnerCam.setDropDownMenuShown(false);
                } else {
                    return;
                }
                // A built-in model is applied by index, then replanned, redrawn, saved and
                // reflected in the speed controls.
                if (position < MissionPlan.cameraModels.length) {
                    mMission.setCameraModel(position);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                } else {
                    // When customizeCamera(false) returns false, the spinner is moved back to the
                    // stored camera and a toast is shown. Otherwise the custom camera dialog
                    // opens.
                    if (!mUser.customizeCamera(false)) {
                        // restore to previous camera
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ids below 255 are looked up in the built-in table through
                                // getCameraIndexById. Any other id maps to the custom entry at the
                                // end of the list.
                                int id = mMission.getCameraModel().id;
                                if (id < 255) {
                                    mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
                                } else {
                                    mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
                                }
                            }
                        });
                        context.showToast(context.getString(R.string.camera_priv_expired));
                    } else {
                        CustomCameraDialog dialog = new CustomCameraDialog();
                        dialog.show(context.getSupportFragmentManager(), "Custom camera");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int mode = isChecked ? 1 : 0;
                if (mMission.setCaptureMode(mode)) {
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
                // The interval switch is disabled whenever capture mode is checked, whether or not
                // setCaptureMode accepted the change.
                mSwitchInterval.setEnabled(!isChecked);
            }
        });

        // Looked up after the other listeners are wired. As a final field it must still be
        // assigned before the constructor returns.
        mSwitchAct = (Switch) view.findViewById(R.id.switchAct);
        mSwitchAct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int mode = isChecked ? 1 : 0;
                // setPointMode's result gates the replan, speed refresh, redraw and save, as with
                // the other switches.
                if (mMission.setPointMode(mode)) {
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });
    }

    /**
     * Rewrites both speed controls from the stored speed. The bar write is not from the user, so
     * its listener returns, and the guard flag stops the text watcher from applying the value
     * again.
     */
    private void updateSpeed() {
        float speed = mMission.getFlightSpeed();
        mSeekSpeed.setProgress((int) (Math.floor(speed * 10.0 + 0.5)));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", speed));
    }

    /**
     * Copies mission values into every control. Each setText sets its guard flag first, so its
     * watcher skips it.
     */
    public void updateUI() {
        // The spinner selection here is programmatic, so its listener returns early unless the
        // drop-down flag is set.
        int id = mMission.getCameraModel().id;
        if (id < 255) {
            mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
        } else {
            mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
        }
        mSwitchDir.setChecked(mMission.getCameraDirection() == 1);

        mSeekPitch.setProgress((int)mMission.getCameraPitch());
        mSetPitch = true;
        mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));

        // Speed is rounded to the nearest tenth for the bar, e.g. 4.96 gives floor(49.6 + 0.5) =
        // 50.
        mSeekSpeed.setProgress((int) (Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5)));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

        mHeightBar.setProgress((int)mMission.getFlightHeight());
        mSetHeight = true;
        mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));

        // Adding 0.5 rounds to the nearest percent, so a stored fraction slightly below 0.7 still
        // shows 70.
        mHorizonOverlapBar.setProgress((int) (mMission.getHorizonOverlap() * 100.0 + 0.5));
        mSetHovp = true;
        mTextHovp.setText(String.format("%d", (int) (mMission.getHorizonOverlap() * 100.0 + 0.5)));

        mSwitchMode.setChecked(mMission.getCaptureMode() == 1);
        mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);

        // The bar uses the ceiling while the text uses %.0f rounding, e.g. 2.4 gives progress 3
        // but text "2".
        mPreciseBar.setProgress((int) Math.ceil(mMission.getDemPrecise()));
        mSetPrecise = true;
        mTextPrecise.setText(String.format("%.0f", mMission.getDemPrecise()));
        // Precise controls are enabled only when the mission has DEM tile data, whatever the row's
        // visibility.
        if (mMission.getDemTile().isEmpty()) {
            mPreciseBar.setEnabled(false);
            mTextPrecise.setEnabled(false);
        } else {
            mPreciseBar.setEnabled(true);
            mTextPrecise.setEnabled(true);
        }
        // Both turn radius controls use the ceiling, so 7.2 shows as 8.
        mSetTurnRadius = true;
        mTextTurnRadius.setText(String.format("%d", (int) Math.ceil(mMission.getTurnRadius())));
        mSeekTurnRadius.setProgress((int) Math.ceil(mMission.getTurnRadius()));
        // Only a change in checked state reaches the listener, which itself acts only if
        // setPointMode accepts the mode.
        mSwitchAct.setChecked(mMission.getPointMode() == 1 ? true : false);
    }


}
