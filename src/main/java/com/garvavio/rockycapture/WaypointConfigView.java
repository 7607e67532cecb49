/*
 * Builds the popup panel that edits one waypoint of the current mission route: its altitude,
 * heading, camera pitch and on-arrival action, plus delete, close and previous/next controls. Each
 * numeric value has a seek bar and a text field kept in step. A user change on either one writes
 * the waypoint field, redraws the route through the activity and saves the shared mission. The
 * three mSet flags mark text changes made by code, so the matching TextWatcher skips them instead
 * of parsing back what was just written. A broadcast receiver, registered only while the view is
 * attached, lets other code ask the panel to refresh.
 */
package com.garvavio.rockycapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyWayPoint;

import java.util.ArrayList;
import java.util.List;

public class WaypointConfigView {

    /**
     * Owning activity; listeners call back into it to open its keyboard, redraw the route, select
     * map markers and close the popup.
     */
    CaptureActivity context = null;
    public View     view    = null;
    /**
     * Mission and flight manager come from application-wide instances, so every edit here changes
     * the mission the rest of the app sees, and each edit is persisted with save.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager =  CaptureApplication.getFlightManagerInstance();
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();
    /**
     * Each flag is set just before code calls setText on the matching field. The next
     * onTextChanged for that field sees it, clears it and returns without parsing.
     */
    private boolean mSetDir = false;
    private boolean mSetHeight = false;
    private boolean mSetPitch = false;
    final TextView mTextIndex;
    final SeekBar mSeekHeight;
    final EditText mTextHeight;
    final SeekBar mSeekPitch;
    final EditText mTextPitch;
    final ReSpinner mSpinnerAction;
    final SeekBar mSeekDir;
    final EditText mTextDir;
    final CheckBox mCheckDir;
    final CheckBox mCheckHeight;
    final CheckBox mCheckPitch;
    /**
     * Waypoint being edited. setPoint replaces it, and every listener reads it at event time, so
     * the listeners follow the replacement. Its position is found with indexOf in the routine of
     * the current flight mode.
     */
    RockyWayPoint mPoint;
    private BroadcastReceiver mReceiver = null;

    public WaypointConfigView(final CaptureActivity activity, RockyWayPoint point) {
        context = activity;
        mPoint = point;
        LayoutInflater inflater =  LayoutInflater.from(activity);
        view  = inflater.inflate(R.layout.waypoint_info, null);
        mTextIndex = view.findViewById(R.id.textIndex);
        mSeekHeight = view.findViewById(R.id.seekHeight);
        mTextHeight = view.findViewById(R.id.textHeight);
        mSeekPitch = view.findViewById(R.id.seekPitch);
        mTextPitch = view.findViewById(R.id.textPitch);
        mSpinnerAction = view.findViewById(R.id.spinnerAction);

        mSeekDir = view.findViewById(R.id.seekDir);
        mTextDir = view.findViewById(R.id.textDir);

        mCheckDir = view.findViewById(R.id.checkDir);
        mCheckHeight = view.findViewById(R.id.checkHeight);
        mCheckPitch = view.findViewById(R.id.checkPitch);

        // The fields cannot take focus, so tapping them does not bring up the system keyboard. The
        // click listeners below open the activity's own keyboard instead.
        mTextHeight.setFocusable(false);
        mTextDir.setFocusable(false);
        mTextPitch.setFocusable(false);

        mTextHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is offered only when the waypoint keeps its own height rather than
                // the routine default. The pitch and direction fields follow the same rule.
                if (!mPoint.getUsingRoutineHeight())
                    context.initKeyboard(mTextHeight);
            }
        });

        mTextPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPoint.getUsingRoutinePitch())
                    context.initKeyboard(mTextPitch);
            }
        });

        mTextDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mPoint.getUsingRoutineDirection())
                    context.initKeyboard(mTextDir);
            }
        });


        // Tapping the label next to the checkbox toggles it. The new state is the opposite of the
        // box, written straight to the waypoint, and enabling it copies in the mission flight
        // height. updateUI then ticks the box, and the box listener returns because the waypoint
        // already matches.
        view.findViewById(R.id.textCheckHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !mCheckHeight.isChecked();
                mPoint.setUsingRoutineHeight(isChecked);
                if (isChecked) {
                    mPoint.altitude = mMission.getFlightHeight();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });


        view.findViewById(R.id.textCheckDir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !mCheckDir.isChecked();
                mPoint.setUsingRoutineDirection(isChecked);
                if (isChecked) {
                    mPoint.direction = mMission.getFlightDirection();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });

        view.findViewById(R.id.textCheckPitch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !mCheckPitch.isChecked();
                mPoint.setUsingRoutinePitch(isChecked);
                if (isChecked) {
                    mPoint.pitch = mMission.getCameraPitch();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });


        // The early return stops a second save when updateUI or a label handler sets the box to a
        // state the waypoint already has.
        mCheckHeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mPoint.getUsingRoutineHeight() == isChecked)
                    return;

                mPoint.setUsingRoutineHeight(isChecked);
                if (isChecked) {
                    mPoint.altitude = mMission.getFlightHeight();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });


        mCheckDir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mPoint.getUsingRoutineDirection() == isChecked)
                    return;
                mPoint.setUsingRoutineDirection(isChecked);
                if (isChecked) {
                    mPoint.direction = mMission.getFlightDirection();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });


        mCheckPitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mPoint.getUsingRoutinePitch() == isChecked)
                    return;
                mPoint.setUsingRoutinePitch(isChecked);
                if (isChecked) {
                    mPoint.pitch = mMission.getCameraPitch();
                }

                mMission.save(activity.getApplicationContext());
                updateUI();
            }
        });

        //##############################################################################################################
        // direction
        mSeekDir.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // 当停止拖动滚动时调用这个方法。
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving happens once, when the drag ends. onProgressChanged only updates the
                // point and redraws on every step.
                mMission.save(context.getApplicationContext());
            }

            // 当开始拖动滚动时调用这个方法。
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 滚动过程中一直调用这个方法。
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    // 该改变并非由用户（人）触发的
                    return;
                }
                // The bar works in tenths of a degree, so progress 1234 gives direction 123.4.
                float value = progress * 0.1f;

                mPoint.direction = value;
                String ret = String.format("%.1f", value);
                // The flag is set before setText so the direction watcher ignores this echo of the
                // bar's own value.
                mSetDir = true;
                mTextDir.setText(ret);

                context.drawRoutine(false);
            }
        });

        mTextDir.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skip exactly one change made by code, then clear the flag so the next user edit
                // is handled.
                if (mSetDir) {
                    mSetDir = false;
                    return;
                }

                String text = s.toString();
                float value = Float.parseFloat(text);

                mPoint.direction = value;
                // The value is converted back to tenths for the bar, so 45.6 becomes progress 456.
                // Progress set from code reports fromUser false, so the bar listener does not
                // write back to the text.
                mSeekDir.setProgress((int)(value * 10));

                mMission.save(context.getApplicationContext());
                context.drawRoutine(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //##############################################################################################################
        // altitude
        mSeekHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // 当停止拖动滚动时调用这个方法。
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            // 当开始拖动滚动时调用这个方法。
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 滚动过程中一直调用这个方法。
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    // 该改变并非由用户（人）触发的
                    return;
                }

                // On the height bar one step is one unit of altitude, not a tenth as on the
                // direction and pitch bars.
                mPoint.altitude = progress;
                mSetHeight = true;
                mTextHeight.setText(String.format("%d", progress));

                context.drawRoutine(false);
            }
        });


        mTextHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mSetHeight) {
                    mSetHeight = false;
                    return;
                }

                String text = mTextHeight.getText().toString();
                float value = Float.parseFloat(text);
                // Decimal text is truncated toward zero, so "35.9" stores altitude 35 and puts the
                // bar at 35.
                int height = (int)value;

                mPoint.altitude = height;
                mSeekHeight.setProgress(height);
                context.drawRoutine(false);
                mMission.save(context.getApplicationContext());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //##############################################################################################################
        // pitch

        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // 当停止拖动滚动时调用这个方法。
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            // 当开始拖动滚动时调用这个方法。
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 滚动过程中一直调用这个方法。
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (!fromUser) {
                    // 该改变并非由用户（人）触发的
                    return;
                }

                // Tenths again: progress 255 gives pitch 25.5, shown as "25.5".
                float value = progress * 0.1f;
                String ret = String.format("%.1f", value);
                mSetPitch = true;
                mTextPitch.setText(ret);
                mPoint.pitch = value;

                context.drawRoutine(false);
            }
        });

        mTextPitch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mSetPitch) {
                    mSetPitch = false;
                    return;
                }

                String text = mTextPitch.getText().toString();
                float value = Float.parseFloat(text);
                // A typed pitch outside -90 to 30 inclusive is rejected; NaN fails both
                // comparisons and is rejected too. The text is reset to the mission camera pitch
                // as a whole number and flagged so the reset is not parsed again, and the waypoint
                // keeps its old pitch. For example, 45 is replaced while -90 is accepted.
                if (!(value >= -90 && value <= 30)) {
                    mSetPitch = true;
                    mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
                    return;
                }

                mSeekPitch.setProgress((int)(value * 10));
                mPoint.pitch = value;
                context.drawRoutine(false);
                mMission.save(context.getApplicationContext());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //##############################################################################################################
        // action
        List ActionsList=new ArrayList();
        // Spinner position 0 is "none" and position 1 is "take one photo". onItemSelected turns
        // the position into an action code.
        ActionsList.add(activity.getString(R.string.action_none));
        ActionsList.add(activity.getString(R.string.action_take_one_photo));

        ArrayAdapter<String> adapterActions = new ArrayAdapter<String>(context, R.layout.custom_spiner_text_item,  ActionsList);
        adapterActions.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerAction.setAdapter(adapterActions);
        mSpinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only selections made while the ReSpinner reports its drop-down as open are
                // applied. The flag is cleared here, so selections set from code in updateUI
                // change and save nothing.
                if (mSpinnerAction.isDropDownMenuShown) {
                    mSpinnerAction.setDropDownMenuShown(false);

                    // Position 0 stores action code 0 and position 1 stores code 8; updateUI maps
                    // these same codes back to positions.
                    switch (i) {
                        case 0:
                            mPoint.action = 0;
                            break;
                        case 1:
                            mPoint.action = 8;
                            break;
                        case 2:
                            mPoint.action = 64;
                            break;
                        case 3:
                            mPoint.action = 128;
                            break;
                    }

                    mMission.save(context.getApplicationContext());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button dele = (Button)view.findViewById(R.id.btnDelete);
        // While a flight is executing or the mission is not editable, the delete button is hidden.
        // INVISIBLE keeps its space in the layout.
        if (mFlightManager.mExecuting || !mMission.getEditable()) {
            dele.setVisibility(View.INVISIBLE);
        }

        dele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<RockyWayPoint> routine = mMission.getRoutine(mFlightManager.getCurrentMode());
                // The mission removes by index, so the point's index is looked up in the routine
                // of the current mode. removeTargetPoint reports whether anything was removed.
                int i = routine.indexOf(mPoint);

                boolean isDeleted = mMission.removeTargetPoint(i);
                // Save and redraw happen only on success. The selection is cleared and the panel
                // closes either way.
                if (isDeleted) {
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(true);
                }

                context.selectMarker(-1);
                context.closePopupWindow();
            }
        });

        Button close = (Button)view.findViewById(R.id.btnClose);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.closePopupWindow();
                context.selectMarker(-1);
            }
        });

        ImageView btnPrev = (ImageView) view.findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<RockyWayPoint> routine = mMission.getRoutine(mFlightManager.getCurrentMode());
                int i = routine.indexOf(mPoint);
                // Prev stops at the first waypoint. selectMarker receives the zero-based index of
                // the point now shown.
                if (i > 0) {
                    setPoint(routine.get(i-1));
                    context.selectMarker(i-1);
                }
            }
        });

        ImageView btnNext = (ImageView) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<RockyWayPoint> routine = mMission.getRoutine(mFlightManager.getCurrentMode());
                int i = routine.indexOf(mPoint);
                // Next stops at the last waypoint: with 5 points, index 4 is not below 4, so
                // nothing moves. If the current point is not in this routine, indexOf gives -1, so
                // Next shows index 0 and Prev does nothing.
                if (i < (int)routine.size() -1) {
                    setPoint(routine.get(i+1));
                    context.selectMarker(i+1);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        // Senders must use this exact action string, and onReceive checks it again before
        // refreshing.
        filter.addAction("capture_update_waypoint_config");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("capture_update_waypoint_config".equals(intent.getAction())){
                    updateUI();
                }
            }
        };

        // The receiver is held only while the panel is on screen, so a closed panel and its
        // activity are not kept alive by it.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
                // other apps cannot deliver to it. Older releases use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(mReceiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Each detach unregisters what the matching attach registered. The two must stay
                // paired, because unregistering a receiver that is not registered throws
                // IllegalArgumentException.
                context.unregisterReceiver(mReceiver);
            }
        });
    }

    /**
     * Switches the panel to another waypoint and refreshes every control from it.
     */
    public void setPoint(RockyWayPoint point) {
        mPoint = point;
        updateUI();
    }

    /**
     * Pushes the waypoint's values into every control. The index is shown 1-based, so the first
     * point reads "1", and a point missing from the routine reads "0".
     */
    public void updateUI() {
        ArrayList<RockyWayPoint> routine = mMission.getRoutine(mFlightManager.getCurrentMode());
        int i = routine.indexOf(mPoint);

        mTextIndex.setText(String.format("%d", i+1));

        // Each flag is raised before the setText that follows it, so the watchers do not treat
        // these writes as user edits. setProgress from code reports fromUser false, so the bar
        // listeners ignore it too.
        mSetPitch = true;
        mSeekPitch .setProgress((int)(mPoint.pitch* 10));
        mTextPitch.setText(String.format("%.1f", mPoint.pitch));

        mSetHeight = true;
        mSeekHeight.setProgress((int)(mPoint.altitude));
        mTextHeight.setText(String.format("%d", (int)(mPoint.altitude)));

        mSetDir = true;
        mSeekDir.setProgress((int)(mPoint.direction * 10));
        mTextDir.setText(String.format("%.1f", mPoint.direction));


        boolean isChecked = mPoint.getUsingRoutineHeight();
        // setChecked fires the box listener only when the state changes, and that listener returns
        // because the waypoint already holds the value. While the routine default is used, the bar
        // and field are disabled.
        mCheckHeight.setChecked(isChecked);
        mSeekHeight.setEnabled(!isChecked);
        mTextHeight.setEnabled(!isChecked);

        isChecked = mPoint.getUsingRoutineDirection();
        mCheckDir.setChecked(isChecked);
        mSeekDir.setEnabled(!isChecked);
        mTextDir.setEnabled(!isChecked);

        isChecked = mPoint.getUsingRoutinePitch();
        mCheckPitch.setChecked(isChecked);
        mSeekPitch.setEnabled(!isChecked);
        mTextPitch.setEnabled(!isChecked);

        // Only action codes 0 and 8 map to a spinner position. Any other code leaves the spinner
        // on whatever it showed before.
        if (mPoint.action == 0) {
            mSpinnerAction.setSelection(0);
        }
        else if (mPoint.action == 8){
            mSpinnerAction.setSelection(1);
        }
    }

}
