/*
 * Builds the facade-capture settings panel and keeps its sliders, text fields, switches and camera
 * spinner in step with the shared mission plan. The constructor inflates the layout, looks up
 * every widget and attaches a listener to each one. A change from any control writes the value
 * into the mission, then usually replans the routine, redraws it through the activity and saves
 * the mission. Each slider has a paired text field, and a one-shot boolean per pair stops a
 * programmatic setText from being handled again as user input. updateUI pushes the mission's
 * current values back into every control.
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

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds widget references for one inflated panel; all state it edits lives in the mission plan,
 * flight manager and user objects it gets from CaptureApplication.
 */
public class FacadeCaptureConfigView {

    /**
     * Each mSetX flag is set just before code changes the matching text field. The field's
     * TextWatcher then sees the flag, clears it and returns, so only typed input reaches the
     * mission.
     */
    private boolean mSetSpeed = false;      // air speed

    private boolean mSetHeight = false;     // flight height
    private boolean mSetHovp = false;       // horizon overlap
    private boolean mSetVovp = false;       // vertical overlap
    private boolean mSetMinHeight = false;  // min building height
    private boolean mSetMaxHeight = false;  // max building height
    private boolean mSetPitch = false;      // camera pitch
    private boolean mSetSlope = false;      // facade slope

    /**
     * Root of the inflated layout; the activity is expected to place it in its own view hierarchy.
     */
    public View view = null;

    /**
     * Owning activity; used for the keyboard, toasts, routine and flight-text drawing, string
     * resources and the fragment manager.
     */
    CaptureActivity context;

    /**
     * Shared instances from CaptureApplication, so every edit here changes the same mission and
     * user objects that other screens read.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();

    final SeekBar  mHeightBar;
    final EditText mTextHeight;
    final SeekBar  mHorizonOverlapBar;
    final EditText mTextHovp;
    final SeekBar  mVerticalOverlapBar;
    final EditText mTextVovp;
    final Switch   mSwitchDir;      // camera direction
    final SeekBar  mMinHeightBar;
    final SeekBar  mMaxHeightBar;
    final EditText mTextMinHeight;
    final EditText mTextMaxHeight;
    final ReSpinner mSpinnerCam;
    final SeekBar mSeekSpeed;
    final EditText mTextSpeed;
    final Switch   mSwitchMode;
    final SeekBar  mSeekPitch;
    final EditText mTextPitch;
    final Switch   mSwitchInterval;

    final SeekBar  mSeekSlope;
    final EditText mTextSlope;

    /**
     * Builds all wiring in one pass; the widgets only reflect the mission after updateUI is
     * called.
     */
    public FacadeCaptureConfigView(CaptureActivity context) {
        this.context = context;

        ////////////////////////////////////////////////////  init configuration view /////////////////////////////////
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the layout is not attached here and its root layout
        // parameters are left unresolved until it is added.
        this.view = inflater.inflate(R.layout.config_facade_capture, null);

        mHeightBar = (SeekBar)view.findViewById(R.id.seekHeight);
        mTextHeight = (EditText)view.findViewById(R.id.textHeight);
        mHorizonOverlapBar = (SeekBar)view.findViewById(R.id.seekHovp);
        mTextHovp = (EditText)view.findViewById(R.id.textHovp);
        mVerticalOverlapBar = (SeekBar)view.findViewById(R.id.seekVovp);
        mTextVovp = (EditText)view.findViewById(R.id.textVovp);
        mSwitchDir = (Switch)view.findViewById(R.id.switchDir);
        mMinHeightBar = (SeekBar)view.findViewById(R.id.seekMinHeight);
        mMaxHeightBar = (SeekBar)view.findViewById(R.id.seekMaxHeight);
        mTextMinHeight = (EditText)view.findViewById(R.id.textMinHeight);
        mTextMaxHeight = (EditText)view.findViewById(R.id.textMaxHeight);
        mSpinnerCam = (ReSpinner)view.findViewById(R.id.spinnerCam);
        mSeekSpeed = (SeekBar)view.findViewById(R.id.seekSpeed);
        mTextSpeed = (EditText)view.findViewById(R.id.textSpeed);
        mSwitchMode = (Switch)view.findViewById(R.id.switchMode);
        mSeekPitch = (SeekBar)view.findViewById(R.id.seekPitch);
        mTextPitch = (EditText)view.findViewById(R.id.textPitch);
        mSwitchInterval = (Switch)view.findViewById(R.id.switchInterval);

        mSeekSlope = (SeekBar)view.findViewById(R.id.seekSlope);
        mTextSlope = (EditText)view.findViewById(R.id.textSlope);

        ////////////////////////////////////////////////////// init configuration parameters /////////////////////////////
        mTextHeight.setFocusable(false);
        mTextSpeed.setFocusable(false);
        mTextHovp.setFocusable(false);
        mTextVovp.setFocusable(false);
        mTextMinHeight.setFocusable(false);
        mTextMaxHeight.setFocusable(false);
        mTextPitch.setFocusable(false);
        mTextSlope.setFocusable(false);

        // The text fields were made non-focusable above, so a tap does not open the system
        // keyboard; it goes to context.initKeyboard with the field to edit.
        mTextHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextHeight);
            }
        });

        mTextSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextSpeed);
            }
        });

        mTextHovp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextHovp);
            }
        });

        mTextVovp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextVovp);
            }
        });

        mTextMinHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextMinHeight);
            }
        });

        mTextMaxHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextMaxHeight);
            }
        });

        mTextPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextPitch);
            }
        });

        mTextSlope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacadeCaptureConfigView.this.context.initKeyboard(mTextSlope);
            }
        });

        // Starts true so the first text change after the listener is attached is skipped, which is
        // the one updateUI makes when it fills the field.
        mSetSlope = true;
        mTextSlope.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Consumes the one-shot flag set before a programmatic setText, so echoes from the
                // slider or from a revert are not parsed again.
                if (mSetSlope) {
                    mSetSlope = false;
                    return;
                }

                float slope;
                try { slope = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
                // Only angles strictly between -90 and 90 are taken; anything else rewrites the
                // field with the mission's stored slope, under the flag so the rewrite is not
                // parsed.
                if (slope <= -90 || slope >= 90)
                {
                    mSetSlope = true;
                    mTextSlope.setText(String.format("%.0f", mMission.getFacadeSlope()));
                    return;
                }

                // The bar is updated and the routine replanned only if the mission accepts the
                // slope.
                if (mMission.setFacadeSlope(slope))
                {
                    // The slope bar holds the angle offset by 90, so a slope of -20 sits at
                    // progress 70.
                    mSeekSlope.setProgress((int)(slope + 90));
                    mMission.save(context.getApplicationContext());

                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser) {
                // Calls to setProgress from this class report fromUser false, so syncing the bar
                // from text or updateUI does not loop back here.
                if (!fromUser) {
                    return;
                }

                mSetSlope = true;
                // Example: progress 120 gives a slope of 30 degrees, written to the text field
                // under the flag.
                int slope = offset - 90;
                mTextSlope.setText(String.format("%d", slope));

                // While dragging, the result of setFacadeSlope is ignored and the routine is
                // redrawn anyway; saving waits for the drag to end.
                mMission.setFacadeSlope(slope);
                mMission.planRoutine();
                context.drawRoutine(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the final position again and saves only if the mission accepts that slope,
                // so a rejected angle is not stored.
                float slope = seekBar.getProgress() - 90;
                if (mMission.setFacadeSlope(slope)) {
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
            }
        });

        // Same first-change skip as the slope field.
        mSetSpeed = true;
        mTextSpeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetSpeed) {
                    mSetSpeed = false;
                    return;
                }

                float speed;
                try { speed = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
                // Speeds must be above 0 and no more than the mission's maximum; otherwise the
                // field reverts to the stored speed with one decimal.
                if (speed <= 0 || speed > mMission.getMaxFlightSpeed())  {
                    mSetSpeed = true;
                    mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
                    return;
                }

                // Typed speeds replan and save at once but only redraw the flight text, not the
                // routine.
                mMission.setFlightSpeed(speed);
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                context.drawTextFlight();

                // The speed bar works in tenths; adding 0.5 before floor rounds, so 5.26 becomes
                // progress 53.
                mSeekSpeed.setProgress((int) (Math.floor(speed*10 + 0.5)));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Progress 0 would mean zero speed, so it is ignored and the mission keeps its
                // previous speed.
                if (progress <= 0) {
                    return;
                }

                // Example: progress 75 gives 7.5; if that exceeds the maximum, the mission is
                // given the maximum instead.
                float speed = (float)progress/10;
                if (speed <= mMission.getMaxFlightSpeed())
                    mMission.setFlightSpeed(speed);
                else
                    mMission.setFlightSpeed(mMission.getMaxFlightSpeed());

                mSetSpeed = true;
                // Shows the raw slider speed, which can be above the value stored when it was
                // clamped; updateSpeed on release rewrites the field from the mission.
                mTextSpeed.setText(String.format("%.1f", speed));

                context.drawTextFlight();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Replanning and saving wait until the drag ends, so moving the bar only changes
                // the stored speed and flight text.
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());

                // Resyncs bar and text from the mission after replanning, so both show the speed
                // the mission actually holds.
                updateSpeed();
            }
        });

        mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Progress is the flight height in meters; past the flight manager's limit the bar
                // is pushed back to the limit and a toast shows it.
                if (offset > mFlightManager.mMaxFlightHeight) {
                    // set back to max height
                    offset = mFlightManager.mMaxFlightHeight;
                    // This programmatic setProgress returns early in this same listener because
                    // fromUser is false.
                    mHeightBar.setProgress(offset);

                    // show alert
                    String warning = String.format(context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight);
                    context.showToast(warning);
                }
                if (offset <= mFlightManager.mMaxFlightHeight) {
                    // At or below the limit the height is applied directly, the text is set under the
                    // flag, and the routine is replanned.
                    mMission.setFlightHeight(offset);
                    mSetHeight = true;
                    mTextHeight.setText(String.format("%d",(int)offset));

                    mMission.planRoutine();

                    // Refreshes the speed controls, since replanning after a height change may
                    // leave a different speed in the mission.
                    updateSpeed();

                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Height is saved only when the drag ends, not on every progress step.
                mMission.save(context.getApplicationContext());
            }
        });

        mSetHeight = true;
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

                // The text is read as a float and cut to whole meters, so 12.7 becomes 12.
                int height;
                try { height = (int) Float.parseFloat(mTextHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                // Heights below 1 or above the flight manager's limit revert to the stored height
                // and show the same warning toast as the slider.
                if (height < 1 || height > mFlightManager.mMaxFlightHeight) {
                    height = (int) mMission.getFlightHeight();
                    mSetHeight = true;
                    mTextHeight.setText(String.format("%d", (int)height));

                    String warning = String.format(context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight);
                    context.showToast(warning);
                    return;
                }

                // All follow-up steps run only if the mission accepts the height; a rejected value
                // leaves the typed text as it is.
                if (mMission.setFlightHeight(height)) {
                    mHeightBar.setProgress((int)height);

                    mMission.planRoutine();

                    updateSpeed();

                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mHorizonOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Overlap is a fraction with the bar in percent, so progress 80 becomes 0.8.
                float hovp = (float)progress/100;
                // The text and routine change only when the mission accepts the overlap; the bar
                // itself stays wherever the user dragged it.
                if (mMission.setHorizonOverlap(hovp)) {
                    mSetHovp = true;
                    mTextHovp.setText(String.format("%d",progress));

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

        // Same first-change skip as the other fields.
        mSetHovp = true;
        mTextHovp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetHovp) {
                    mSetHovp = false;
                    return;
                }

                // The percentage is truncated to a whole number before dividing, so 75.9 is tried
                // as 0.75.
                int progress;
                try { progress = (int) Float.parseFloat(mTextHovp.getText().toString()); } catch (NumberFormatException e) { return; }
                if (mMission.setHorizonOverlap((float)progress/100)) {
                    mHorizonOverlapBar.setProgress(progress);

                    mMission.planRoutine();

                    updateSpeed();

                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
                else {
                    // On rejection the field shows the stored overlap as a whole percent,
                    // rounded half up, under the flag.
                    progress = (int)(mMission.getHorizonOverlap() * 100.0 + 0.5);
                    mSetHovp = true;
                    mTextHovp.setText(String.format("%d", progress));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mVerticalOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Same percent-to-fraction rule as the horizontal overlap, applied to the vertical
                // overlap.
                float vovp = (float)progress/100;
                if (mMission.setVerticalOverlap(vovp)) {
                    mSetVovp = true;
                    mTextVovp.setText(String.format("%d",(int)progress));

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

        mSetVovp = true;
        mTextVovp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetVovp) {
                    mSetVovp = false;
                    return;
                }

                // Parsed and truncated the same way as the horizontal overlap text.
                int progress;
                try { progress = (int) Float.parseFloat(mTextVovp.getText().toString()); } catch (NumberFormatException e) { return; }

                if (mMission.setVerticalOverlap((float)progress/100)) {
                    mVerticalOverlapBar.setProgress(progress);

                    mMission.planRoutine();

                    updateSpeed();

                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
                else {
                    // Reverts a rejected value to the stored vertical overlap in whole percent.
                    progress = (int)(mMission.getVerticalOverlap() * 100.0 + 0.5);
                    mSetVovp = true;
                    mTextVovp.setText(String.format("%d", progress));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mMinHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                int height = offset + 2;       // the slider starts from a building height of 2m
                // The text and routine change only if the mission accepts the height; saving waits
                // for the drag to end.
                if (mMission.setMinBuildingHeight(height)) {
                    mSetMinHeight = true;
                    mTextMinHeight.setText(String.format("%d", height));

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

        mSetMinHeight = true;
        mTextMinHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetMinHeight) {
                    mSetMinHeight = false;
                    return;
                }

                // Whole meters are passed on; if accepted, the bar is set to the height minus the
                // 2 m offset, so 20 m sits at progress 18.
                int height;
                try { height = (int) Float.parseFloat(mTextMinHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                if (mMission.setMinBuildingHeight(height)) {
                    mMinHeightBar.setProgress(height - 2);      // the slider starts from 2m
                    mMission.planRoutine();
                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
                else {
                    // A rejected height is replaced by the stored minimum with no decimals, under
                    // the flag.
                    mSetMinHeight = true;
                    mTextMinHeight.setText(String.format("%.0f", mMission.getMinBuildingHeight()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mMaxHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Same 2 m offset as the minimum bar: progress 38 means a 40 m maximum building
                // height.
                int height = offset + 2;
                if (mMission.setMaxBuildingHeight(height)) {
                    mSetMaxHeight = true;
                    mTextMaxHeight.setText(String.format("%d", height));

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

        mSetMaxHeight = true;
        mTextMaxHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetMaxHeight) {
                    mSetMaxHeight = false;
                    return;
                }

                // Typed maximum heights go through the same accept, move bar, replan and save path
                // as the minimum.
                int height;
                try { height = (int) Float.parseFloat(mTextMaxHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                if (mMission.setMaxBuildingHeight(height)) {
                    mMaxHeightBar.setProgress(height - 2);      // the slider starts from 2m
                    mMission.planRoutine();
                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
                else {
                    mSetMaxHeight = true;
                    // Reverts to the stored maximum building height when the mission rejects the
                    // typed value.
                    mTextMaxHeight.setText(String.format("%.0f", mMission.getMaxBuildingHeight()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                mSetPitch = true;
                // The pitch bar is offset by 30, so progress 0 is -30 degrees and progress 75 is
                // 45 degrees.
                int pitch = offset - 30;
                mTextPitch.setText(String.format("%d", pitch));

                // The return value of setCameraPitch is not checked here, unlike the height and
                // overlap setters.
                mMission.setCameraPitch(pitch);

                mMission.planRoutine();

                updateSpeed();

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

        mSetPitch = true;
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

                int pitch;
                try { pitch = (int) Float.parseFloat(mTextPitch.getText().toString()); } catch (NumberFormatException e) { return; }
                // Accepts -30 up to but not including 60; outside that the field reverts to the
                // stored pitch.
                if (pitch < -30 || pitch >= 60) {
                    mSetPitch = true;
                    mTextPitch.setText(String.format("%d",(int)mMission.getCameraPitch()));
                    return;
                }

                // The bar is moved first; its listener ignores this because fromUser is false.
                mSeekPitch.setProgress(pitch + 30);
                mMission.setCameraPitch(pitch);
                mMission.planRoutine();
                updateSpeed();
                context.drawRoutine(false);

                mMission.save(context.getApplicationContext());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSwitchDir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only acts when the state really differs from the mission, so setChecked in
                // updateUI with the current value does not replan or save.
                if (mMission.getCameraDirection() != (isChecked ? 1 : 0)) {
                    mMission.setCameraDirection(isChecked ? 1 : 0);
                    mMission.planRoutine();
                    context.drawRoutine(false);

                    mMission.save(context.getApplicationContext());
                }
            }
        });

        mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Interval mode changes call planMission rather than planRoutine and do not
                // redraw.
                if (mMission.setIntervalMode(isChecked ? 1 : 0)) {
                    mMission.planMission();
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        // init spinner for camera selection
        List<String> nameList = new ArrayList<String>();

        // Spinner entries follow MissionPlan.cameraModels in order, so an entry's position matches
        // its index in that array.
        CameraModel[] cameras = MissionPlan.cameraModels;
        for (int i = 0; i < cameras.length; i++) {
            nameList.add(cameras[i].name);
        }

        // The custom-camera entry is added last, at position cameraModels.length.
        nameList.add(context.getString(R.string.custom_camera));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_spiner_text_item, nameList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

        mSpinnerCam.setAdapter(adapter);

        // Listener for camera choices; programmatic selections from updateUI or a revert arrive
        // here too but are filtered out below.
        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // OnItemSelectedListener is also invoked for programmatic selections.
                // Only react when the user picked the item from the dropdown menu.
                if (mSpinnerCam.isDropDownMenuShown) {
                    // Clears the flag so a later programmatic selection is not mistaken for a user
                    // pick.
                    mSpinnerCam.setDropDownMenuShown(false);

                    // Positions below the model count select a built-in camera by index; the last
                    // position is the custom entry.
                    if (position < MissionPlan.cameraModels.length) {
                        // set back to non-custom camera.
                        mMission.setCameraModel(position);

                        mMission.planRoutine();

                        // The speed shown may change after replanning for a new camera, so bar and
                        // text are refreshed.
                        updateSpeed();

                        context.drawRoutine(false);

                        mMission.save(context.getApplicationContext());
                    }
                    else {
                        // Check if customize camera privilege available
                        if (!mUser.customizeCamera(false)) {
                            // set back to previous camera model.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Puts the spinner back on the mission's current camera: ids
                                    // below 0xFF are mapped to their list index, any other id
                                    // selects the custom entry.
                                    int cameraId = mMission.getCameraModel().id;
                                    if (cameraId < 0xFF) {
                                        mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cameraId), true);
                                    }
                                    else {
                                        mSpinnerCam.setSelection(MissionPlan.cameraModels.length,true);
                                    }
                                }
                            });

                            // Shown right after the revert is posted, telling the user why the
                            // custom entry was not kept.
                            context.showToast(context.getString(R.string.camera_priv_expired));
                        } else {
                            // Popup dialog to input parameters
                            CustomCameraDialog dialog = new CustomCameraDialog();
                            // With the privilege granted, the custom camera parameters are entered
                            // in a separate dialog fragment.
                            dialog.show(context.getSupportFragmentManager(), "Custom camera");
                        }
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
                // The routine is replanned, saved and redrawn only when the mission accepts the
                // mode change.
                if (mMission.setCaptureMode(isChecked ? 1 : 0)) {
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());

                    context.drawRoutine(false);
                }

                // The interval switch is enabled only while the mode switch is off, whether or not
                // the mission accepted the change.
                if (isChecked) {
                    mSwitchInterval.setEnabled(false);
                }
                else {
                    mSwitchInterval.setEnabled(true);
                }


            }
        });

    }

    /**
     * Copies the mission's stored flight speed into the speed bar and text; called after any
     * replan that can affect speed.
     */
    private void updateSpeed( ) {
        float value = mMission.getFlightSpeed();

        // Rounds to tenths for the bar: 6.04 gives 60.9, floored to progress 60.
        mSeekSpeed.setProgress((int)(Math.floor(value*10.0 + 0.5)));

        // Raising the flag first keeps the speed watcher from parsing this text and saving again.
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", value));
    }

    /**
     * Writes every mission setting into the controls; call it after the mission changes elsewhere
     * so the panel matches.
     */
    public void updateUI() {
        // Set view to current configuration

        int cameraId = mMission.getCameraModel().id;
        // Same id-to-position rule as the revert above: ids below 0xFF map through
        // getCameraIndexById, others pick the custom entry.
        if (cameraId < 0xFF) {
            mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cameraId),true);
        }
        else {
            mSpinnerCam.setSelection(MissionPlan.cameraModels.length,true);
        }

        // Switch listeners do fire on setChecked; the direction listener ignores unchanged values,
        // while the mode switch also resets the interval switch's enabled state.
        mSwitchDir.setChecked(mMission.getCameraDirection()==1);
        // Building heights go back onto the bars with the 2 m offset removed, and into the text as
        // whole meters.
        mMinHeightBar.setProgress((int)mMission.getMinBuildingHeight() - 2);       // start from 2m
        mSetMinHeight = true;
        mTextMinHeight.setText(String.format("%d", (int)mMission.getMinBuildingHeight()));
        mMaxHeightBar.setProgress((int)mMission.getMaxBuildingHeight() - 2);       // start from 2m
        mSetMaxHeight = true;
        mTextMaxHeight.setText(String.format("%d", (int)mMission.getMaxBuildingHeight()));
        // Each setText here raises its flag first, so the watchers skip these programmatic changes.
        mSeekSpeed.setProgress((int)(Math.floor(mMission.getFlightSpeed()*10.0 + 0.5)));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
        mHeightBar.setProgress((int)mMission.getFlightHeight());
        mSetHeight = true;
        mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
        // Overlaps are rounded to whole percent, so 0.795 shows as 80 on both bar and text.
        mHorizonOverlapBar.setProgress((int)(mMission.getHorizonOverlap() * 100.0 + 0.5));
        mSetHovp = true;
        mTextHovp.setText(String.format("%d", (int)(mMission.getHorizonOverlap() * 100.0 + 0.5)));
        mVerticalOverlapBar.setProgress((int)(mMission.getVerticalOverlap() * 100.0 + 0.5));
        mSetVovp = true;
        mTextVovp.setText(String.format("%d", (int)(mMission.getVerticalOverlap() * 100.0 + 0.5)));
        mSwitchMode.setChecked(mMission.getCaptureMode() == 1);

        // Pitch is truncated to whole degrees and placed on the bar with the 30 offset.
        mSeekPitch.setProgress((int)mMission.getCameraPitch() + 30);
        mSetPitch = true;
        mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));

        mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);

        // Slope text uses no decimals and the bar gets the whole-degree slope plus 90.
        mSetSlope = true;
        mTextSlope.setText(String.format("%.0f", mMission.getFacadeSlope()));
        mSeekSlope.setProgress((int)mMission.getFacadeSlope() + 90);
    }

}
