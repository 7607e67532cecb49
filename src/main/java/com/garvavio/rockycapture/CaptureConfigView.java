/*
 * Binds the capture-settings panel, inflated from config_capture, to the shared MissionPlan so
 * that the controls and the mission's values match. Most numeric settings have a SeekBar and an
 * EditText. A change from either one is checked by a MissionPlan setter, mirrored into the other
 * control, replanned with planRoutine and redrawn through the CaptureActivity. Bar changes are
 * saved when the drag ends, and text changes are saved at once. Each text field has a boolean
 * guard flag that is raised before the code writes the text, so the field's watcher skips that
 * write instead of treating it as user input. updateUI pushes the whole mission back into every
 * control, and the camera spinner calls it after a model change.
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
import android.widget.Spinner;
import android.widget.Switch;

import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

public class CaptureConfigView {
    public View view = null;
    CaptureActivity context = null;

    /**
     * All three are read once, when this view is built, from CaptureApplication's static getters.
     * Every listener below then reads and writes these same instances.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    /**
     * mUser is used only to check whether the custom-camera entry may be opened.
     */
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();

    /**
     * Each SeekBar is followed by the EditText that mirrors it. The text fields hold whole percent
     * for the overlaps and the extent, and one decimal for speed.
     */
    final SeekBar mHeightBar;
    final EditText mTextHeight;
    final SeekBar mHorizonOverlapBar;
    final EditText mTextHovp;
    final SeekBar mVerticalOverlapBar;
    final EditText mTextVovp;
    final SeekBar mFlightDirBar;
    final EditText mTextDir;
    final Spinner mSpinnerDir;
    final SeekBar mSeekPitch;
    final EditText mTextPitch;
    final ReSpinner mSpinnerCam;
    final SeekBar mSeekSpeed;
    final EditText mTextSpeed;
    final Switch mSwitchMode;
    final Switch mSwitchInterval;
    final SeekBar mSeekExtent;
    final EditText mTextExtent;
    final SeekBar mPreciseBar;
    final EditText mTextPrecise;

    public CaptureConfigView(CaptureActivity context)
    {
        this.context = context;
        // The layout is inflated without a parent, so the caller must attach this.view somewhere
        // for the panel to appear.
        this.view = LayoutInflater.from(context).inflate(
                R.layout.config_capture, null);

        mHeightBar = this.view.findViewById(R.id.seekHeight);
        mTextHeight = this.view.findViewById(R.id.textHeight);
        mHorizonOverlapBar = this.view.findViewById(R.id.seekHovp);
        mTextHovp = this.view.findViewById(R.id.textHovp);
        mVerticalOverlapBar = this.view.findViewById(R.id.seekVovp);
        mTextVovp = this.view.findViewById(R.id.textVovp);
        mFlightDirBar = this.view.findViewById(R.id.seekDir);
        mTextDir = this.view.findViewById(R.id.textDir);
        mSpinnerDir = this.view.findViewById(R.id.spinnerDir);
        mSeekPitch = this.view.findViewById(R.id.seekPitch);
        mTextPitch = this.view.findViewById(R.id.textPitch);
        mSpinnerCam = this.view.findViewById(R.id.spinnerCam);
        mSeekSpeed = this.view.findViewById(R.id.seekSpeed);
        mTextSpeed = this.view.findViewById(R.id.textSpeed);
        mSwitchMode = this.view.findViewById(R.id.switchMode);
        mSwitchInterval = this.view.findViewById(R.id.switchInterval);
        mSeekExtent = this.view.findViewById(R.id.seekExtent);
        mTextExtent = this.view.findViewById(R.id.textExtent);
        mPreciseBar = this.view.findViewById(R.id.seekPrecise);
        mTextPrecise = this.view.findViewById(R.id.textPrecise);

        // The system can't focus these fields, so they can't be edited directly. Each click
        // listener below hands its own field to context.initKeyboard, and edits arrive through
        // that path and the text watchers.
        mTextPrecise.setFocusable(false);
        mTextHeight.setFocusable(false);
        mTextSpeed.setFocusable(false);
        mTextHovp.setFocusable(false);
        mTextVovp.setFocusable(false);
        mTextDir.setFocusable(false);
        mTextPitch.setFocusable(false);
        mTextExtent.setFocusable(false);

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

        mTextVovp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextVovp);
            }
        });

        mTextDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextDir);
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

        mTextExtent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(mTextExtent);
            }
        });

        // Without a DEM, the precision row is hidden entirely. updateUI separately disables its
        // controls when getDemTile() is empty.
        if (!mMission.hasDem()) {
            this.view.findViewById(R.id.layoutPrecise).setVisibility(View.GONE);
        }

        // The guard fields are declared further down with "= false", but field initializers run
        // before the constructor body. This true value therefore holds, and the first text change
        // after the watcher is registered is skipped.
        mSetExtent = true;

        mTextExtent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is the guard for programmatic writes. It is cleared here, so only the
                // single change that follows a raised flag is skipped.
                if (mSetExtent) {
                    mSetExtent = false;
                    return;
                }

                String text = s.toString();
                double extent;
                // The field holds percent, and MissionPlan takes a fraction, so "85" becomes 0.85.
                // Text that isn't a number, such as an empty field mid-edit, is ignored and the
                // mission is left unchanged.
                try { extent = Double.parseDouble(text) / 100; } catch (NumberFormatException e) { return; }
                // The mission decides whether the value is acceptable. When it refuses, nothing is
                // replanned and the text is not reverted.
                boolean ret = mMission.setCameraExtent(extent);
                if (ret) {
                    // This rounds half up to whole percent, so "84.9" gives 0.849 and then a
                    // progress of (int)(84.9 + 0.5) = 85. setProgress here is not from the user,
                    // so the bar's own listener returns at once.
                    mSeekExtent.setProgress((int) (extent * 100 + 0.5));
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekExtent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the watchers and updateUI stop here, which
                // keeps bar and text from feeding each other in a loop.
                if (!fromUser) return;
                boolean ret = mMission.setCameraExtent(progress / 100.0);
                if (ret) {
                    // The flag is raised before setText, so the extent watcher skips this echo
                    // instead of parsing it and saving on every step of a drag.
                    mSetExtent = true;
                    String text = String.format("%d", progress);
                    mTextExtent.setText(text);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While dragging, the mission is only replanned and redrawn. It is written to
                // storage once, when the finger lifts.
                mMission.save(context.getApplicationContext());
            }
        });

        mSetPrecise = true;

        mTextPrecise.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetPrecise) {
                    mSetPrecise = false;
                    return;
                }

                String text = s.toString();
                float precise;
                // Precision is passed to setDemPrecise as typed, with no percent scaling, unlike
                // the extent.
                try { precise = Float.parseFloat(text); } catch (NumberFormatException e) { return; }
                boolean ret = mMission.setDemPrecise(precise);
                if (ret) {
                    // The bar takes the ceiling of the typed value, so 2.3 moves it to 3.
                    mPreciseBar.setProgress((int) Math.ceil(precise));
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPreciseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // The integer progress becomes the precision directly, and only the text echo and
                // the replanning depend on the mission accepting it.
                boolean ret = mMission.setDemPrecise(progress);
                if (ret) {
                    mSetPrecise = true;
                    String text = String.format("%d", progress);
                    mTextPrecise.setText(text);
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

                String text = s.toString();
                float speed;
                try { speed = Float.parseFloat(text); } catch (NumberFormatException e) { return; }
                // Speed must be above zero and at most the mission's maximum. This check is done
                // here because setFlightSpeed's result is not used.
                if (speed > 0.0 && speed <= mMission.getMaxFlightSpeed()) {
                    mMission.setFlightSpeed(speed);
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawTextFlight();
                    // The bar works in tenths, so 5.46 is stored as floor(54.6 + 0.5) = 55.
                    mSeekSpeed.setProgress((int) Math.floor(speed * 10 + 0.5));
                } else {
                    // An out-of-range entry is overwritten with the current speed to one decimal,
                    // and the guard is raised first so that this rewrite is not parsed again.
                    mSetSpeed = true;
                    mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Progress 0 would mean a speed of zero, which the text path also refuses, so it
                // is dropped before any change is made.
                if (progress <= 0) return;

                // Progress counts tenths, so 55 means 5.5. A value above the maximum is capped in
                // the mission.
                float speed = progress / 10.f;
                if (speed <= mMission.getMaxFlightSpeed()) {
                    mMission.setFlightSpeed(speed);
                } else {
                    mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
                }

                mSetSpeed = true;
                String text = String.format("%.1f", speed);
                mTextSpeed.setText(text);
                // During the drag only the flight text is redrawn, and replanning waits for the
                // release.
                context.drawTextFlight();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the route is replanned and saved, and updateSpeed then resets bar and
                // text from the speed the mission actually holds.
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                updateSpeed();
            }
        });

        mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // This caps the drag at the flight manager's height limit and warns with a toast
                // that includes that limit.
                if (progress > mFlightManager.mMaxFlightHeight) {
                    progress = mFlightManager.mMaxFlightHeight;
                    // This nested setProgress comes back into this method with fromUser false, so
                    // it returns straight away.
                    mHeightBar.setProgress(progress);
                    context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
                            mFlightManager.mMaxFlightHeight));
                }
                // The text and the route change only if setFlightHeight accepts the value.
                boolean ret = mMission.setFlightHeight(progress);
                if (ret) {
                    mSetHeight = true;
                    String text = String.format("%d", progress);
                    mTextHeight.setText(text);
                    mMission.planRoutine();
                    // updateSpeed comes after planRoutine so that the speed controls show whatever
                    // speed the mission holds after the new plan.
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

                int height;
                // The text is parsed as a float and cut to an int, so "12.9" becomes 12.
                try { height = (int)Float.parseFloat(mTextHeight.getText().toString()); } catch (NumberFormatException e) { return; }
                // The accepted range is 1 to mMaxFlightHeight inclusive, checked before
                // setFlightHeight is even called.
                if (height >= 1 && height <= mFlightManager.mMaxFlightHeight) {
                    boolean ret = mMission.setFlightHeight(height);
                    if (ret) {
                        mHeightBar.setProgress(height);
                        mMission.planRoutine();
                        updateSpeed();
                        context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
                    } else {
                        // When the mission rejects an in-range height, the text silently returns
                        // to the stored height and no toast is shown.
                        mSetHeight = true;
                        int val = (int)mMission.getFlightHeight();
                        mTextHeight.setText(String.format("%d", val));
                    }
                } else {
                    // An out-of-range height is reverted to the stored value and reported with the
                    // same limit toast the bar uses.
                    mSetHeight = true;
                    int val = (int)mMission.getFlightHeight();
                    mTextHeight.setText(String.format("%d", val));
                    context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
                            mFlightManager.mMaxFlightHeight));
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

                // Progress is whole percent, so 70 is passed as 0.7f. The mission may refuse it,
                // and then the text is left as it was.
                boolean ret = mMission.setHorizonOverlap(progress / 100.f);
                if (ret) {
                    mSetHovp = true;
                    String text = String.format("%d", progress);
                    mTextHovp.setText(text);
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

                int hovp;
                // Text is cut to whole percent before scaling, so "70.6" is stored as 0.70.
                try { hovp = (int)Float.parseFloat(mTextHovp.getText().toString()); } catch (NumberFormatException e) { return; }
                boolean ret = mMission.setHorizonOverlap(hovp / 100.f);
                if (ret) {
                    mHorizonOverlapBar.setProgress(hovp);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                } else {
                    // Reverting rounds half up, so a stored 0.7 that is slightly below 0.7 as a
                    // float comes back as 70.
                    hovp = (int)(mMission.getHorizonOverlap() * 100.0 + 0.5);
                    mSetHovp = true;
                    mTextHovp.setText(String.format("%d", hovp));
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

                boolean ret = mMission.setVerticalOverlap(progress / 100.f);
                if (ret) {
                    mSetVovp = true;
                    String text = String.format("%d", progress);
                    mTextVovp.setText(text);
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

                int vovp;
                try { vovp = (int)Float.parseFloat(mTextVovp.getText().toString()); } catch (NumberFormatException e) { return; }
                boolean ret = mMission.setVerticalOverlap(vovp / 100.f);
                if (ret) {
                    mVerticalOverlapBar.setProgress(vovp);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                } else {
                    // The rejected value is replaced by the stored vertical overlap, using the
                    // same half-up rounding as the horizontal case.
                    vovp = (int)(mMission.getVerticalOverlap() * 100.0 + 0.5);
                    mSetVovp = true;
                    mTextVovp.setText(String.format("%d", vovp));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress the bar can reach is applied without a range check or a return
                // value, and the text is updated first under its guard.
                if (!fromUser) return;
                mSetDir = true;
                String text = String.format("%d", progress);
                mTextDir.setText(text);
                mMission.setFlightDirection(progress);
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

        mSetDir = true;

        mTextDir.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSetDir) {
                    mSetDir = false;
                    return;
                }

                int dir;
                try { dir = (int)Float.parseFloat(mTextDir.getText().toString()); } catch (NumberFormatException e) { return; }
                // Only 0 to 359 is accepted. Anything else, such as 360, brings back the stored
                // direction cut to an int.
                if (dir >= 0 && dir < 360) {
                    mFlightDirBar.setProgress(dir);
                    mMission.setFlightDirection(dir);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                } else {
                    dir = (int)mMission.getFlightDirection();
                    mSetDir = true;
                    mTextDir.setText(String.format("%d", dir));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pitch from the bar is applied directly, with no range check here, while the text
                // path accepts only 0 to 59.
                if (!fromUser) return;

                mSetPitch = true;
                String text = String.format("%d", progress);
                mTextPitch.setText(text);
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
                // A pitch of 60 or more, or a negative one, is rejected, and the text shows the
                // stored pitch again.
                if (pitch >= 0 && pitch < 60) {
                    mSeekPitch.setProgress(pitch);
                    mMission.setCameraPitch(pitch);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                } else {
                    mSetPitch = true;
                    pitch = (int) mMission.getCameraPitch();
                    mTextPitch.setText(String.format("%d", pitch));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The list index is the value passed to setCameraDirection, so these six entries must stay
        // in the order the mission expects.
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.parallel_flight));
        list.add(context.getString(R.string.perpend_flight));
        list.add(context.getString(R.string.cross_flight));
        list.add(context.getString(R.string.five_lens_flight));
        list.add(context.getString(R.string.five_lens_rotate_flight));
        list.add(context.getString(R.string.five_lens_cross_flight));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                context,
                R.layout.custom_spiner_text_item,
                list);

        arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerDir.setAdapter(arrayAdapter);

        mSpinnerDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner has no guard flag, so a selection made by code, such as the one in
                // updateUI, also comes through here. Whether anything is replanned depends only on
                // setCameraDirection's result.
                boolean ret = mMission.setCameraDirection(position);
                if (ret) {
                    mMission.planRoutine();
                    // After an accepted direction change, the flight manager is switched to mode 1
                    // before the route is redrawn.
                    mFlightManager.setCurrentMode(1);
                    context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch maps to 1 when checked and 0 when not. An accepted change calls
                // planMission rather than planRoutine and causes no redraw.
                boolean ret = mMission.setIntervalMode(isChecked ? 1 : 0);
                if (ret) {
                    mMission.planMission();
                    mMission.save(context.getApplicationContext());
                }
            }
        });

        List<String> item = new ArrayList<>();

        // Spinner positions 0 to length − 1 map one-to-one to MissionPlan.cameraModels indices.
        for (int i = 0; i < MissionPlan.cameraModels.length; i++) {
            item.add(MissionPlan.cameraModels[i].name);
        }
        // The custom entry always sits at position cameraModels.length. Both the revert below and
        // updateUI depend on this.
        item.add(context.getString(R.string.custom_camera));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                R.layout.custom_spiner_text_item,
                item);

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerCam.setAdapter(adapter);

        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The handler acts only while mSpinnerCam reports its drop-down as shown, and it
                // clears that state first. Otherwise the selection has no effect here.
                if (mSpinnerCam.isDropDownMenuShown) {
                    mSpinnerCam.setDropDownMenuShown(false);
                    if (position < MissionPlan.cameraModels.length) {
                        mMission.setCameraModel(position);
                        mMission.planRoutine();
                        // After a built-in camera is chosen, every control is reloaded from the
                        // mission, not just the spinner.
                        updateUI();
                        context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
                    } else {
                        // If customizeCamera(false) returns false, the custom entry is refused.
                        // The spinner then goes back to the current camera and a toast is shown.
                        if (!mUser.customizeCamera(false)) {
                            // The revert uses the same mapping as updateUI: an id below 255 is a
                            // built-in model found by getCameraIndexById, and anything else
                            // selects the custom entry.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                            // When customizing is allowed, the camera is not changed here. The
                            // dialog is shown through the activity's support fragment manager.
                            CustomCameraDialog dialog = new CustomCameraDialog();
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
                // Checked means capture mode 1. The route is replanned, saved and redrawn only if
                // the mission accepts the change.
                boolean ret = mMission.setCaptureMode(isChecked ? 1 : 0);
                if (ret) {
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }

                // The interval switch is disabled whenever capture mode is on, whether or not the
                // mission accepted the change.
                mSwitchInterval.setEnabled(!isChecked);
            }
        });
    }

    // Set before a programmatic text update so the matching text watcher ignores it
    private boolean mSetExtent = false;
    private boolean mSetPrecise = false;
    private boolean mSetSpeed = false;
    /**
     * Reloads both speed controls from the mission. The height, overlap and speed-drag paths call
     * it after the mission changes. The flag is raised just before setText, because setProgress is
     * not from the user and the bar ignores it anyway.
     */
    private void updateSpeed() {
        float speed = mMission.getFlightSpeed();
        // This is the same rounding into tenths as elsewhere: 7.25 becomes floor(72.5 + 0.5) = 73.
        mSeekSpeed.setProgress((int) Math.floor(speed * 10.0 + 0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", speed));
    }

    /**
     * There is one guard flag per text field. Each is raised only immediately before that field's
     * setText.
     */
    private boolean mSetHeight = false;
    private boolean mSetHovp = false;
    private boolean mSetVovp = false;
    private boolean mSetDir = false;
    private boolean mSetPitch = false;

    /**
     * Loads every control from the current mission. Each numeric setText here raises its m*Set
     * flag first, so its watcher skips it instead of parsing it like user input.
     */
    public void updateUI() {
        // Ids below 255 are built-in models mapped to their spinner index. Any other id selects
        // the trailing custom entry.
        int id = mMission.getCameraModel().id;
        if (id < 255) {
            mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
        } else {
            mSpinnerCam.setSelection(MissionPlan.cameraModels.length);
        }

        // The saved direction index selects the matching entry in the six-item flight list.
        mSpinnerDir.setSelection(mMission.getCameraDirection());
        mSeekPitch.setProgress((int) mMission.getCameraPitch());
        mSetPitch = true;
        mTextPitch.setText(String.format("%d", (int) mMission.getCameraPitch()));

        // Speed goes into the bar in tenths, and the text shows one decimal, so 5.46 gives 55 and
        // "5.5".
        mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

        // Height and direction are cut to ints for both bar and text, so a stored 120.7 shows as
        // 120.
        mHeightBar.setProgress((int) mMission.getFlightHeight());
        mSetHeight = true;
        mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
        // Overlaps are shown as whole percent rounded half up, the same as the text watchers'
        // revert.
        mHorizonOverlapBar.setProgress((int) (mMission.getHorizonOverlap() * 100.0 + 0.5));
        mSetHovp = true;
        mTextHovp.setText(String.format("%d", (int)(mMission.getHorizonOverlap() * 100.0 + 0.5)));
        mVerticalOverlapBar.setProgress((int) (mMission.getVerticalOverlap() * 100.0 + 0.5));
        mSetVovp = true;
        mTextVovp.setText(String.format("%d", (int)(mMission.getVerticalOverlap() * 100.0 + 0.5)));
        mFlightDirBar.setProgress((int) mMission.getFlightDirection());
        mSetDir = true;
        mTextDir.setText(String.format("%d", (int)mMission.getFlightDirection()));
        // setChecked runs the switch listeners when the state changes, so loading the mission can
        // call setCaptureMode and setIntervalMode again.
        mSwitchMode.setChecked(mMission.getCaptureMode() == 1);

        mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);

        // The bar takes the ceiling but the text is formatted with "%.0f", which rounds half up,
        // so a precision of 2.3 gives a bar at 3 and the text "2".
        mPreciseBar.setProgress((int) Math.ceil(mMission.getDemPrecise()));
        mSetPrecise = true;
        mTextPrecise.setText(String.format("%.0f", mMission.getDemPrecise()));
        // The precision controls are enabled only when the mission has a DEM tile.
        if (mMission.getDemTile().isEmpty()) {
            mPreciseBar.setEnabled(false);
            mTextPrecise.setEnabled(false);
        } else {
            mPreciseBar.setEnabled(true);
            mTextPrecise.setEnabled(true);
        }

        double extent = mMission.getCameraExtent();
        // As in the text watcher, this step rounds to whole percent. For example, 0.849 shows
        // as 85.
        mSeekExtent.setProgress((int) (extent * 100 + 0.5));
        mSetExtent = true;
        // The text gets the same rounded percent as the bar, under the extent guard, so both show
        // the same whole number.
        mTextExtent.setText(String.format("%d", (int)((extent * 100 + 0.5))));
    }
}
