/*
 * Builds the settings panel for a vertical orbit mission and keeps its controls and the shared
 * MissionPlan in step. The constructor inflates the layout, finds each control and attaches
 * listeners. Seek bars and switches write straight into the mission, replan, redraw and save. Each
 * read-only text field opens the activity's keyboard, and its watcher parses the typed value,
 * checks it and either applies it or puts the stored value back. The mSet* flags let a
 * programmatic setText pass through the matching watcher without being applied again, and updateUI
 * copies the whole mission state back into the controls.
 */
package com.garvavio.rockycapture;

import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;

import java.util.ArrayList;
import java.util.List;

public class VerticalOrbitConfigView {

    /**
     * One-shot guard flags, one per text field. Code sets a flag to true just before calling
     * setText on its field, and the field's watcher clears it and returns at once. The text then
     * changes without being parsed and pushed back into the mission, and the watcher does not end
     * up replanning from its own write.
     */
    private boolean mSetSpeed = false;
    private boolean mSetVovp = false;
    private boolean mSetMinHeight = false;
    private boolean mSetMaxHeight = false;
    private boolean mSetPitch = false;
    private boolean mSetDir = false;
    private boolean mSetShot = false;
    private boolean mSetRadius = false;
    /**
     * Root of the inflated panel. It is public so the owning activity can place it in its layout.
     */
    public  View    view = null;

    /**
     * Shared singletons from the application: every listener reads and writes this one mission
     * plan. mUser decides whether a custom camera may be used.
     */
    MissionPlan      mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    PhotoMetricUser  mUser = CaptureApplication.getUserInstance();

    /**
     * Owning activity. It supplies the on-screen keyboard, the route and text redraws, toasts and
     * the fragment manager for the custom camera dialog.
     */
    CaptureActivity context;

    final SeekBar   mVerticalOverlapBar;
    final EditText  mTextVovp;
    final SeekBar   mMinHeightBar;
    final SeekBar   mMaxHeightBar;
    final EditText  mTextMinHeight;
    final EditText  mTextMaxHeight;
    final ReSpinner mSpinnerCam;
    final SeekBar   mSeekSpeed;
    final EditText  mTextSpeed;
    final Switch mSwitchMode;

    final SeekBar   mSeekPitch;
    final EditText  mTextPitch;
    final Switch mSwitchInterval;

    final SeekBar  mFlightDirBar;
    final EditText mTextDir;

    final SeekBar  mShotBar;
    final EditText mTextShot;

    final SeekBar   mSeekRadius;
    final EditText  mTextRadius;

    final Switch mSwitchAct;

    /**
     * The activity must be ready to inflate views and to show dialogs, since every listener
     * registered here calls back into it.
     */
    public VerticalOrbitConfigView(CaptureActivity cxt) {
        context = cxt;

        view = LayoutInflater.from(context).inflate(R.layout.config_vertical_orbit, null);
        mVerticalOverlapBar = (SeekBar) view.findViewById(R.id.seekVovp);
        mTextVovp = (EditText) view.findViewById(R.id.textVovp);
        mMinHeightBar = (SeekBar) view.findViewById(R.id.seekMinHeight);
        mMaxHeightBar = (SeekBar) view.findViewById(R.id.seekMaxHeight);
        mTextMinHeight = (EditText) view.findViewById(R.id.textMinHeight);
        mTextMaxHeight = (EditText) view.findViewById(R.id.textMaxHeight);
        mSpinnerCam = (ReSpinner)view.findViewById(R.id.spinnerCam);
        mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
        mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
        mSwitchMode = (Switch) view.findViewById(R.id.switchMode);
        mSeekPitch = (SeekBar) view.findViewById(R.id.seekPitch);
        mTextPitch = (EditText) view.findViewById(R.id.textPitch);
        mSwitchInterval = (Switch) view.findViewById(R.id.switchInterval);

        mFlightDirBar = (SeekBar)view.findViewById(R.id.seekDir);
        mTextDir = (EditText)view.findViewById(R.id.textDir);

        mShotBar = (SeekBar)view.findViewById(R.id.seekShot);
        mTextShot = (EditText)view.findViewById(R.id.textShot);

        mSeekRadius = (SeekBar)view.findViewById(R.id.seekRadius);
        mTextRadius = (EditText)view.findViewById(R.id.textRadius);

        // The value fields cannot take focus, so the system keyboard never opens for them. Each
        // click listener below hands its field to context.initKeyboard instead, and that becomes
        // the only way to type a value.
        mTextSpeed.setFocusable(false); mTextVovp.setFocusable(false);
        mTextMinHeight.setFocusable(false); mTextMaxHeight.setFocusable(false);
        mTextPitch.setFocusable(false); mTextDir.setFocusable(false);
        mTextShot.setFocusable(false);  mTextRadius.setFocusable(false);

        mTextSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextSpeed);
            }
        });

        mTextRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextRadius);
            }
        });

        mTextVovp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextVovp);
            }
        });

        mTextMinHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextMinHeight);
            }
        });

        mTextMaxHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextMaxHeight);
            }
        });

        mTextDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextDir);
            }
        });

        mTextShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextShot);
            }
        });

        mTextPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.initKeyboard(mTextPitch);
            }
        });

        // Set before the watcher is attached, so the first text change after registration is
        // skipped rather than parsed as user input.
        mSetSpeed = true;
        mTextSpeed.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
                    int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                // A set flag means this change came from our own setText, so it is cleared and
                // ignored.
                if(mSetSpeed == true){mSetSpeed = false; return;}
                float speed;
                try { speed = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
                // Accepted speeds lie in (0, max flight speed]. Anything else restores the stored
                // speed with one decimal, setting the guard first so the restore is not parsed
                // again.
                if( speed > 0 && speed <= mMission.getMaxFlightSpeed() )
                {
                    mMission.setFlightSpeed(speed);
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawTextFlight();
                    // The bar holds tenths of the speed, rounded half up: 4.27 gives floor(42.7 +
                    // 0.5) = 43.
                    mSeekSpeed.setProgress((int)Math.floor(speed*10+0.5));
                }
                else
                {
                    mSetSpeed = true;
                    mTextSpeed.setText(String.format("%.1f",mMission.getFlightSpeed()));
                }
            }
        });

        // Progress is tenths of the speed: 125 means 12.5. Progress 0 is ignored, so the speed
        // never becomes zero.
        mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if(fromUser)
                {
                    if(progress <= 0) return;
                    float speed = ((float)progress)/10;
                    // A value above the maximum is clamped in the mission, but the text still
                    // shows the bar's value until tracking stops. With a maximum of 10, progress
                    // 125 stores 10 while the text briefly reads 12.5.
                    if( speed <= mMission.getMaxFlightSpeed() )
                    {
                        mMission.setFlightSpeed(speed);
                    }
                    else
                    {
                        mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
                    }
                    mSetSpeed = true;
                    String result = String.format("%.1f",speed);
                    mTextSpeed.setText(result);
                    // Only the flight text is redrawn while dragging. Replanning and saving wait
                    // for onStopTrackingTouch so the route is not rebuilt on every tick.
                    context.drawTextFlight();
                }
            }

            public void onStartTrackingTouch(
                    SeekBar arg0) {
            }

            public void onStopTrackingTouch(
                    SeekBar arg0) {
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                // Rewrites the bar and text from the stored speed, which replaces any clamped
                // display (12.5 becomes 10.0).
                updateSpeed();
            }
        });

        // Shot field guard, set before the watcher is attached for the same reason as the speed
        // guard.
        mSetShot = true;
        mTextShot.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
                    int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                if(mSetShot == true){mSetShot = false; return;}
                // The typed value is truncated to an int, so 12.9 becomes 12. Only positive values
                // are accepted, and zero or a negative number restores the mission's camera
                // direction.
                int shot;
                try { shot = (int)Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
                if( shot > 0 )
                {
                    mMission.setCameraDirection(shot);
                    mMission.planRoutine();
                    // Replanning can leave the mission with a different speed, so the speed
                    // controls are refreshed from it right after planRoutine.
                    updateSpeed();
                    mShotBar.setProgress(shot);
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
                else
                {
                    mSetShot = true;
                    String result = String.format("%d", mMission.getCameraDirection());
                    mTextShot.setText(result);
                }
            }
        });

        // The bar value goes straight into setCameraDirection. The route is replanned and redrawn
        // on every move, but the mission is saved only when tracking stops.
        mShotBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if(fromUser)
                {
                    int shot = seekBar.getProgress();
                    // Progress 0 is skipped, which keeps the bar's rule the same as the text
                    // field's positive-only rule.
                    if(shot > 0){
                        mMission.setCameraDirection(shot);
                        mMission.planRoutine();
                        updateSpeed();
                        context.drawRoutine(false);
                        mSetShot = true;
                        mTextShot.setText(String.format("%d",shot));
                    }
                }
            }

            public void onStartTrackingTouch(
                    SeekBar arg0) {
            }

            public void onStopTrackingTouch(
                    SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // The radius is kept in the orbit center's altitude field. Progress is offset by one so
        // the smallest value is 1: progress 0 stores 1 and progress 39 stores 40.
        mSeekRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    Point3D p = mMission.getOrbitCenter();
                    p.altitude = progress + 1;
                    // The changed point is written back through setOrbitCenter rather than
                    // depending on the getter having handed out a live reference.
                    mMission.setOrbitCenter(p);

                    mSetRadius = true;
                    mTextRadius.setText(String.format("%d",(int)p.altitude));
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }

            public void onStartTrackingTouch(SeekBar arg0) {

            }

            public void onStopTrackingTouch(SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // Radius field guard, set before its watcher is attached.
        mSetRadius = true;
        mTextRadius.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s,
                                      int start, int before,
                                      int count) {
                if(mSetRadius == true){mSetRadius = false; return;}
                // Parses the field itself rather than s. Values below 1 restore the stored radius,
                // and accepted ones move the bar to r - 1, so typing 40 sets progress 39.
                int r;
                try { r = (int)Float.parseFloat(mTextRadius.getText().toString()); } catch (NumberFormatException e) { return; }
                Point3D p = mMission.getOrbitCenter();
                if(r < 1)
                {
                    mSetRadius = true;
                    mTextRadius.setText(String.format("%d", (int) p.altitude));
                }
                else
                {
                    p.altitude = r;
                    mMission.setOrbitCenter(p);
                    mSeekRadius.setProgress(r - 1);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // setVerticalOverlap returns whether the value was accepted. Only an accepted value
        // updates the text and triggers a replan, so a rejected drag leaves the mission untouched.
        mVerticalOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if(fromUser)
                {
                    if(mMission.setVerticalOverlap(progress))
                    {
                        mSetVovp = true;
                        mTextVovp.setText(String.format("%d",progress));
                        mMission.planRoutine();
                        context.drawRoutine(false);
                    }
                }
            }

            public void onStartTrackingTouch(
                    SeekBar arg0) {
            }

            public void onStopTrackingTouch(
                    SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // Vertical overlap field guard, set before its watcher is attached.
        mSetVovp = true;
        mTextVovp.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
                    int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                if(mSetVovp == true){mSetVovp = false; return;}
                int vovp;
                try { vovp = (int)Float.parseFloat(mTextVovp.getText().toString()); } catch (NumberFormatException e) { return; }

                // Range checking is left to setVerticalOverlap. When it is rejected, the mission's
                // current overlap, truncated to an int, is written back behind the guard.
                if(mMission.setVerticalOverlap(vovp))
                {
                    // Progress maps one to one onto the overlap, so typing 70 moves the bar to 70.
                    mVerticalOverlapBar.setProgress(vovp);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
                else
                {
                    vovp = (int)mMission.getVerticalOverlap();
                    mSetVovp = true;
                    mTextVovp.setText(String.format("%d",vovp));
                }
            }
        });

        // Both height bars use an offset of 2, so progress 0 means 2 and progress 13 means 15.
        // setMinBuildingHeight may reject a value, and the text changes only when it is accepted.
        mMinHeightBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            int minHei = progress + 2;
                            if (mMission.setMinBuildingHeight(minHei)) {
                                mSetMinHeight = true;
                                mTextMinHeight.setText(String.format("%d", minHei));
                                mMission.planRoutine();
                                context.drawRoutine(false);
                            }
                        }
                    }

                    public void onStartTrackingTouch(
                            SeekBar arg0) {
                    }

                    public void onStopTrackingTouch(
                            SeekBar arg0) {
                        mMission.save(context.getApplicationContext());
                    }
                });

        // Minimum height field guard, set before its watcher is attached.
        mSetMinHeight = true;
        mTextMinHeight.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
            int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                if(mSetMinHeight == true){mSetMinHeight = false; return;}

                int minHei;
                try { minHei = (int)Float.parseFloat(mTextMinHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                // An accepted height moves the bar back by the offset: typing 15 gives progress
                // 13. A rejected one restores the stored minimum, formatted with no decimals.
                if(mMission.setMinBuildingHeight(minHei))
                {
                    mMinHeightBar.setProgress(minHei-2);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
                else
                {
                    mSetMinHeight = true;
                    mTextMinHeight.setText(String.format("%.0f",mMission.getMinBuildingHeight()));
                }
            }
        });

        // Same offset-of-2 mapping as the minimum bar, checked by setMaxBuildingHeight instead.
        mMaxHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser) {
                if (fromUser) {
                    int maxHei = progress + 2;
                    if (mMission.setMaxBuildingHeight(maxHei)) {
                        mSetMaxHeight = true;
                        mTextMaxHeight.setText(String.format("%d", maxHei));
                        mMission.planRoutine();
                        context.drawRoutine(false);
                    }
                }
            }

            public void onStartTrackingTouch(
                    SeekBar arg0) {
            }

            public void onStopTrackingTouch(
                    SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // Maximum height field guard, set before its watcher is attached.
        mSetMaxHeight = true;
        mTextMaxHeight.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
                    int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                if(mSetMaxHeight == true){mSetMaxHeight = false; return;}

                int maxHei;
                try { maxHei = (int)Float.parseFloat(mTextMaxHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                // Mirrors the minimum height watcher: an accepted value sets the bar to maxHei -
                // 2, and a rejected one restores the stored maximum.
                if(mMission.setMaxBuildingHeight(maxHei))
                {
                    mMaxHeightBar.setProgress(maxHei-2);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
                else
                {
                    mSetMaxHeight = true;
                    mTextMaxHeight.setText(String.format("%.0f",mMission.getMaxBuildingHeight()));
                }
            }
        });

        // Direction progress is used unchanged, in degrees. The guard is set before setText, so
        // the text update is not applied to the mission a second time.
        mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser) {
                if (!fromUser) return;
                mSetDir = true;
                mTextDir.setText(String.format("%d",progress));
                mMission.setFlightDirection(progress);
                mMission.planRoutine();
                context.drawRoutine(false);
            }

            public void onStartTrackingTouch(
                    SeekBar arg0) {
            }

            public void onStopTrackingTouch(
                    SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // Direction field guard, set before its watcher is attached.
        mSetDir = true;
        mTextDir.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(
                    android.text.Editable s) {

            }

            public void beforeTextChanged(
                    CharSequence s,
                    int start, int count,
                    int after) {

            }

            public void onTextChanged(
                    CharSequence s,
                    int start, int before,
                    int count) {
                if(mSetDir == true){mSetDir = false; return;}

                int dir;
                try { dir = (int)Float.parseFloat(mTextDir.getText().toString()); } catch (NumberFormatException e) { return; }
                // Typed directions must lie in [0, 360). 360 or -5 restores the stored direction,
                // truncated to an int.
                if( dir < 0 || dir >= 360 )
                {
                    mSetDir = true;
                    mTextDir.setText(String.format("%d",(int)mMission.getFlightDirection()));
                }
                else
                {
                    mFlightDirBar.setProgress(dir);
                    mMission.setFlightDirection(dir);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // Pitch progress is shifted by -30, so the bar runs from -30 upward: progress 0 means -30
        // and progress 45 means 15.
        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    mSetPitch = true;
                    mTextPitch.setText(String.format("%d", progress - 30));
                    mMission.setCameraPitch(progress - 30);
                    mMission.planRoutine();
                    // Pitch changes can change the planned speed, so the speed controls are reread
                    // after replanning.
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }

            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onStopTrackingTouch(SeekBar arg0) {
                mMission.save(context.getApplicationContext());
            }
        });

        // Pitch field guard, set before its watcher is attached.
        mSetPitch = true;
        mTextPitch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s,
                                      int start, int before,
                                      int count) {
                if(mSetPitch == true)
                {
                    mSetPitch = false;
                    return;
                }

                int p;
                try { p = (int)Float.parseFloat(mTextPitch.getText().toString()); } catch (NumberFormatException e) { return; }

                // Typed pitch must lie in [-30, 60). An accepted value moves the bar to p + 30, so
                // typing -10 gives progress 20.
                if( p < -30 || p >= 60 )
                {
                    mSetPitch = true;
                    mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
                }
                else{
                    mSeekPitch.setProgress(p + 30);
                    mMission.setCameraPitch(p);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // An accepted interval mode is followed by planMission, not planRoutine, and nothing is
        // redrawn here.
        mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if(mMission.setIntervalMode(isChecked ? 1 : 0))
                {
                    mMission.planMission();
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // Spinner entries are the preset camera names in cameraModels order, followed by one
        // custom entry. Position i below cameraModels.length is therefore preset i, and position
        // cameraModels.length is the custom camera.
        List<String> list = new ArrayList<String>();
        CameraModel cams[] = MissionPlan.cameraModels;
        for (int i = 0; i < cams.length; i++)
            list.add(cams[i].name);
        list.add(context.getString(R.string.custom_camera));

        ArrayAdapter<String> spAdapter= new ArrayAdapter<String> (context, R.layout.custom_spiner_text_item, list);
        spAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerCam.setAdapter(spAdapter);
        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Only selections made through an opened drop-down are acted on, and the flag is
                // reset at once. A setSelection from code, such as updateUI, therefore never
                // changes the camera or replans.
                if(mSpinnerCam.isDropDownMenuShown == false) return;
                mSpinnerCam.setDropDownMenuShown(false);

                if(position < MissionPlan.cameraModels.length)
                {
                    mMission.setCameraModel(position);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
                else
                {
                    // When customizeCamera(false) refuses the custom entry, the spinner goes back
                    // to the mission's current camera and a toast is shown. Otherwise the custom
                    // camera dialog opens.
                    if( mUser.customizeCamera(false) == false )
                    {
                        context.runOnUiThread(new Runnable(){
                            public void run() {
                                int id = mMission.getCameraModel().id;
                                // Camera ids below 255 are looked up as presets by id, and any
                                // other id is shown as the custom entry at index
                                // cameraModels.length.
                                if(id < 255)
                                    mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id),true);
                                else  mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
                            }
                        });
                        context.showToast(context.getString(R.string.camera_priv_expired));
                    }
                    else
                    {
                        CustomCameraDialog custDlg = new CustomCameraDialog();
                        custDlg.show(context.getSupportFragmentManager(), "Custom camera");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if(mMission.setCaptureMode(isChecked ? 1 : 0))
                {
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
                // The interval switch is enabled only while capture mode is off. This runs whether
                // or not setCaptureMode accepted the change.
                mSwitchInterval.setEnabled( !isChecked );
            }
        });

        // Found here, after the other listeners, because it is the last field to be assigned.
        mSwitchAct = (Switch) view.findViewById(R.id.switchAct);
        mSwitchAct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                int mode = isChecked ? 1 : 0;
                // An accepted point mode replans, refreshes the speed controls, redraws and saves.
                // A rejected one changes nothing else.
                if(mMission.setPointMode(mode))
                {
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });
    }

    /**
     * Copies the mission's current speed into the bar (in tenths, rounded half up, so 3.46 gives
     * 35) and into the text with one decimal. The guard is set first so the watcher does not parse
     * this value back.
     */
    private void updateSpeed(){
        float speed = mMission.getFlightSpeed();
        mSeekSpeed.setProgress((int)Math.floor(speed*10.0+0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f",speed));
    }

    /**
     * Pushes every stored mission value into the controls, for use after the mission has changed
     * elsewhere. Spinner selection does not replan, because of the drop-down guard in the spinner
     * listener. The bar offsets match the listeners: heights minus 2, pitch plus 30, radius minus
     * 1.
     */
    public void updateUI()
    {
        int id  = mMission.getCameraModel().id;
        // Update camera spinner
        if(id < 255)
            mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id),true);
        else  mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);

        // Heights are truncated to ints before the offset, so a stored 15.8 shows as 15 with
        // progress 13.
        mMinHeightBar.setProgress((int)mMission.getMinBuildingHeight()-2);
        mSetMinHeight = true;
        mTextMinHeight.setText(String.format("%d",(int)mMission.getMinBuildingHeight()));
        mMaxHeightBar.setProgress((int)mMission.getMaxBuildingHeight()-2);
        mSetMaxHeight = true;
        mTextMaxHeight.setText(String.format("%d",(int)mMission.getMaxBuildingHeight()));

        mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

        mVerticalOverlapBar.setProgress((int)mMission.getVerticalOverlap());
        mSetVovp = true;
        mTextVovp.setText(String.format("%d",(int)mMission.getVerticalOverlap()));
        mSwitchMode.setChecked(mMission.getCaptureMode() == 1);

        mSeekPitch.setProgress((int) mMission.getCameraPitch() + 30);
        mSetPitch = true;
        mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));

        mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);

        mFlightDirBar.setProgress((int)mMission.getFlightDirection());
        mSetDir = true;
        mTextDir.setText(String.format("%d",(int)mMission.getFlightDirection()));

        mSetShot = true;
        mTextShot.setText(String.format("%d",(int)mMission.getCameraDirection()));
        mShotBar.setProgress(mMission.getCameraDirection());

        Point3D p =  mMission.getOrbitCenter();
        // The radius is rounded rather than truncated: an altitude of 39.6 shows as 40 with
        // progress 39.
        mSetRadius = true;
        mTextRadius.setText(String.format("%d",(int)Math.floor(p.altitude + 0.5)));
        mSeekRadius.setProgress( (int)Math.floor(p.altitude + 0.5) - 1);

        mSwitchAct.setChecked(mMission.getPointMode() == 1);
    }
}
