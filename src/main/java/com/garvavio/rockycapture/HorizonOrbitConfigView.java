/*
 * Builds the panel that edits the shared mission plan for a horizon orbit capture: flight height,
 * the two overlaps, flight direction, camera pitch, speed, shot position, camera extent, camera
 * model and three mode switches. Most numeric settings have a seek bar paired with a text field
 * that takes no focus and opens the activity's own keyboard. An edit to either control writes the
 * value into the mission, replans the routine, redraws it through the activity and copies the
 * value into the partner control. The text watchers and bar listeners would otherwise feed each
 * other, so each pair uses a boolean mSet* flag that is raised just before a setText from code and
 * cleared by the next watcher call, while the bar handlers ignore changes the user did not make.
 * Bars save the mission when a drag ends, text edits save at once, and updateUI copies every
 * stored value back into the controls.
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
 * Holds one inflated panel. The CaptureActivity passed in supplies the keyboard, toasts, redraws
 * and fragment manager that the listeners use.
 */
public class HorizonOrbitConfigView {
	
    /**
     * Root of the inflated config_horizon_orbit layout. It is inflated with no parent, so it is
     * attached to no view until a caller adds it.
     */
    public View view = null;
    CaptureActivity context;
    /**
     * Mission and flight manager are the application-wide instances, read by the field
     * initializers before the constructor body runs, so every change made here goes straight into
     * the shared plan.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    
    final SeekBar mHeightBar;
    final EditText mTextHeight;
    final SeekBar mHorizonOverlapBar;
    final EditText mTextHovp;
    final SeekBar mVerticalOverlapBar;
    final EditText mTextVovp;
    final SeekBar mFlightDirBar;
    final EditText mTextDir;
    final SeekBar mSeekPitch;
    final EditText mTextPitch;
    final ReSpinner mSpinnerCam;
    final SeekBar mSeekSpeed;
    final EditText mTextSpeed;
    final Switch mSwitchAct;
    final Switch mSwitchMode;
    final Switch mSwitchInterval;
    final SeekBar mShotBar;
    final EditText mTextShot;
    final SeekBar mSeekExtent;
    final EditText mTextExtent;
    
    /**
     * Echo flags, one per text field. True means the field's next onTextChanged comes from this
     * class's own setText, so the watcher clears the flag and skips that call instead of parsing,
     * applying and saving the value again.
     */
    private boolean mSetSpeed = false;
    private boolean mSetHeight = false;
    private boolean mSetHovp = false;
    private boolean mSetVovp = false;
    private boolean mSetDir = false;
    private boolean mSetPitch = false;
    private boolean mSetShot = false;
    private boolean mSetExtent = false;
    
    /**
     * Consulted through customizeCamera(false) when the custom camera entry is picked. A false
     * result puts the spinner back on the current camera.
     */
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();
    
    /**
     * Looks up every control and attaches its listener. No mission values are written into the
     * controls here; updateUI does that.
     */
    public HorizonOrbitConfigView(CaptureActivity parentContext) {
    	context = parentContext;
		LayoutInflater inflator = LayoutInflater.from(context);
		view = inflator.inflate(R.layout.config_horizon_orbit, null);
		
		mHeightBar = (SeekBar)view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText)view.findViewById(R.id.textHeight);
		mHorizonOverlapBar = (SeekBar)view.findViewById(R.id.seekHovp);
		mTextHovp = (EditText)view.findViewById(R.id.textHovp);
		mVerticalOverlapBar = (SeekBar)view.findViewById(R.id.seekVovp);
		mTextVovp = (EditText)view.findViewById(R.id.textVovp);
		mFlightDirBar = (SeekBar)view.findViewById(R.id.seekDir);
		mTextDir = (EditText)view.findViewById(R.id.textDir);
		mSeekPitch = (SeekBar)view.findViewById(R.id.seekPitch);
		mTextPitch = (EditText)view.findViewById(R.id.textPitch);
		mSpinnerCam = (ReSpinner)view.findViewById(R.id.spinnerCam);
		mSeekSpeed = (SeekBar)view.findViewById(R.id.seekSpeed);
		mTextSpeed = (EditText)view.findViewById(R.id.textSpeed);
		mSwitchMode = (Switch)view.findViewById(R.id.switchMode);
		mSwitchInterval = (Switch)view.findViewById(R.id.switchInterval);
		mShotBar = (SeekBar)view.findViewById(R.id.seekShot);
		mTextShot = (EditText)view.findViewById(R.id.textShot);
		mSeekExtent = (SeekBar)view.findViewById(R.id.seekExtent);
		mTextExtent = (EditText)view.findViewById(R.id.textExtent);
		
		// The text fields don't take focus from a touch. Each click listener below instead hands
		// its field to the activity's initKeyboard for entry.
		mTextHeight.setFocusable(false);
		mTextSpeed.setFocusable(false);
		mTextHovp.setFocusable(false);
		mTextVovp.setFocusable(false);
		mTextDir.setFocusable(false);
		mTextPitch.setFocusable(false);
		mTextShot.setFocusable(false);
		mTextExtent.setFocusable(false);
		
		// In mission mode 2 only the flight direction bar and text are disabled; every other
		// control stays active.
		if (mMission.getMissionMode() == 2) {
			mFlightDirBar.setEnabled(false);
			mTextDir.setEnabled(false);
		}
		
		// call up customized keyboard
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
    	mTextShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	context.initKeyboard(mTextShot);
            }
        });
    	mTextExtent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	context.initKeyboard(mTextExtent);
            }
        });
		
    	// Camera extent
    	mSetExtent = true;
    	// The flag was raised before the watcher was attached, so the first text change this field
    	// reports is skipped as an echo.
    	mTextExtent.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetExtent) {
    				mSetExtent = false;
    				return;
    			}
    			String strValue = s.toString();
    			double value;
    			// The field holds a percent and the mission a fraction, so typing 35 gives 0.35.
    			// Text that doesn't parse, including an empty field while digits are erased,
    			// returns with nothing changed.
    			try { value = Double.parseDouble(strValue) / 100.0; } catch (NumberFormatException e) { return; }
    			// setCameraExtent reports whether the value was taken. Only then is the bar moved,
    			// rounded half up (0.35 gives 35), and the routine replanned, saved and redrawn. A
    			// rejected value leaves the text exactly as typed.
    			if (mMission.setCameraExtent(value)) {
    				mSeekExtent.setProgress((int)(value * 100.0 + 0.5));
    				mMission.planRoutine();
    				mMission.save(context.getApplicationContext());
    				context.drawRoutine(false);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
    	mSeekExtent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	// The extent bar replans and redraws on every step but writes to storage only
            	// once, when the finger lifts.
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// Progress set from code, such as by the text watcher or updateUI, returns here,
    			// which keeps the bar and the text from driving each other in a loop.
    			if (!fromUser)
    				return;
    			// Bar progress is a percent: 42 becomes 0.42.
    			double value = progress / 100.0;
    			if (mMission.setCameraExtent(value)) {
    				// The flag goes up before setText, so the watcher skips this echo rather than
    				// parsing it back and saving in the middle of a drag.
    				mSetExtent = true;
    				String strText = String.format("%d", progress);
    				mTextExtent.setText(strText);
    				mMission.planRoutine();  
        			context.drawRoutine(false);
    			}
    		}
    	});
    	
		// Flight Speed
    	mSetSpeed = !mSetSpeed;
    	mTextSpeed.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetSpeed) {
    				mSetSpeed = false;
    				return;
    			}
    			String strText = s.toString();
    			float value;
    			try { value = Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Accepted speeds are above zero and no higher than the mission's maximum. With a
    			// maximum of 15, typing 20 fails this test and the text is reset to the stored
    			// speed with one decimal.
    			if (value > 0 && value <= mMission.getMaxFlightSpeed()) {
    				mMission.setFlightSpeed(value);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
			    	context.drawTextFlight();
    			    // The bar counts tenths, rounded half up: 4.26 becomes 43.
    			    mSeekSpeed.setProgress((int)Math.floor(value * 10 + 0.5));
    			}
    			else {
    				// The reset is itself a text change, so the flag is raised to skip it.
    				mSetSpeed = true;
    				strText = String.format("%.1f", mMission.getFlightSpeed());
    				mTextSpeed.setText(strText);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
		mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			@Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
                // Speed is the only bar that replans just when the drag ends. updateSpeed then
                // rewrites both of its controls from the stored speed.
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                updateSpeed();
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			// A progress of zero returns at once, so this bar never stores a zero speed.
    			if (progress <= 0)
    				return;
    			// Bar progress is in tenths: 37 becomes 3.7. Above the mission maximum, the
    			// maximum is stored instead.
    			float value = progress / 10.0f;
    			if (value <= mMission.getMaxFlightSpeed()) {
    				mMission.setFlightSpeed(value);
    			}
    			else {
    				mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
    			}
    			mSetSpeed = true;
    			String strText = String.format("%.1f", value);
    			mTextSpeed.setText(strText);
    			// During the drag only the flight text display is refreshed; the route is not
    			// replanned here.
    			context.drawTextFlight();
    		}
    	});
		
		// Camera Shot Position
		mSetShot = !mSetShot;
		mTextShot.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetShot) {
    				mSetShot = false;
    				return;
    			}
    			String strText = s.toString();
    			int value;
    			// Input is parsed as a float and truncated, so 12.7 becomes 12.
    			try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Only positive positions are accepted. Zero or a negative number resets the text
    			// to the stored camera direction.
    			if (value > 0) {
					mMission.setCameraDirection(value);
					mMission.planRoutine();
					// The speed controls are rewritten from the mission after replanning and
					// before the bar is moved.
					updateSpeed();
    				mShotBar.setProgress(value);
				    mMission.save(context.getApplicationContext());
				    context.drawRoutine(false);
    			}
    			else {
    				mSetShot = true;
    				strText = String.format("%d", mMission.getCameraDirection());
    				mTextShot.setText(strText);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
    	mShotBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			// Reads the bar itself, which holds the same value as progress at this point.
    			int value = mShotBar.getProgress();
    			// A position of zero is not applied, and the text then keeps its last value.
    			if (value > 0) {
    				mMission.setCameraDirection(value);
    				mMission.planRoutine();
    				updateSpeed();
					context.drawRoutine(false);
					mSetShot = true;
					String strText = String.format("%d", progress);
					mTextShot.setText(strText);
    			}
    		}
    	});
		
    	// Flight Height
		mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			// Height is capped at the flight manager's limit. The bar is pulled back, a
    			// toast names the limit, and the limit is applied below.
    			if (progress > mFlightManager.mMaxFlightHeight) {
				    progress = mFlightManager.mMaxFlightHeight;
				    // Moving the bar back from code calls this listener again with fromUser false,
				    // and that call returns at once.
				    mHeightBar.setProgress(progress);
				    String strTmp = context.getString(R.string.flight_height_exceed_limit);
				    String strText = String.format(strTmp, mFlightManager.mMaxFlightHeight);
				    context.showToast(strText);
			    }
    			// setFlightHeight may reject the value. If it does, nothing is copied or
    			// replanned, and the bar stays where the user dragged it.
    			if (mMission.setFlightHeight(progress)) {
    				mSetHeight = true;
    				String strText = String.format("%d", progress);
    				mTextHeight.setText(strText);
    				mMission.planRoutine();
    				// After a height change the routine is replanned, then the horizon overlap
    				// controls are rewritten from the mission.
    				updateHovp();
    				context.drawRoutine(false);
    			}
    		}
    	});
    	mSetHeight = !mSetHeight;
    	mTextHeight.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetHeight) {
    				mSetHeight = false;
    				return;
    			}
    			String strText = mTextHeight.getText().toString();
				int value;
				try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Typed heights must run from 1 to the flight manager's limit. With a limit of
    			// 120, typing 150 restores the stored height and shows the same limit toast as the
    			// bar.
    			if (value >= 1 && value <= mFlightManager.mMaxFlightHeight) {
    				if (mMission.setFlightHeight(value)) {
        				mHeightBar.setProgress(value);
        				mMission.planRoutine();
        				updateHovp();
        				context.drawRoutine(false);
        			    mMission.save(context.getApplicationContext());
        			}
    				else {
        				// A height inside the range that the mission still rejects restores the
        				// stored height without a toast.
        				mSetHeight = true;
        				String strTmp = String.format("%d", (int)mMission.getFlightHeight());
        				mTextHeight.setText(strTmp);
    				}
    			}
    			else {
    				mSetHeight = true;
    				String strTmp = String.format("%d", (int)mMission.getFlightHeight());
    				mTextHeight.setText(strTmp);
				    strTmp = context.getString(R.string.flight_height_exceed_limit);
					String strText2 = String.format(strTmp, mFlightManager.mMaxFlightHeight);
					context.showToast(strText2);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
		
		// Horizon Overlap
		mHorizonOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			float value = (float)progress;
    			// Overlaps of 0 and 1 are never applied from the bar, and larger values still need
    			// setHorizonOverlap to accept them.
    			if (value > 1 && mMission.setHorizonOverlap(value)) {
    				mSetHovp = true;
    				String strText = String.format("%d", progress);
    				mTextHovp.setText(strText);
    				mMission.planRoutine();
    				// A horizon overlap change rewrites the pitch controls, while a pitch change
    				// rewrites the overlap through updateHovp. Each update raises its field's
    				// flag, so neither refresh feeds back.
    				updatePitch();
    				context.drawRoutine(false);
    			}
    		}
    	});
		mSetHovp = !mSetHovp;
    	mTextHovp.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetHovp) {
    				mSetHovp = false;
    				return;
    			}
    			String strText = mTextHovp.getText().toString();
    			float value;
    			// The typed number is truncated to a whole percent but kept as a float: 75.9
    			// becomes 75.0.
    			try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			if (value > 1 && mMission.setHorizonOverlap(value)) {
    				mHorizonOverlapBar.setProgress((int)value);
    				mMission.planRoutine();
    				updatePitch();
					context.drawRoutine(false);
    				mMission.save(context.getApplicationContext());
    			}
    			else {
    				int overlap = (int)mMission.getHorizonOverlap();
    				mSetHovp = true;
    				String strTmp = String.format("%d", overlap);
    				mTextHovp.setText(strTmp);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
		
		// Vertical Overlap
		mVerticalOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			// Bar and text show whole percents while the mission stores a fraction, so
    			// progress 80 is stored as 0.8.
    			float value = progress / 100.0f;
    			if (mMission.setVerticalOverlap(value)) {
    				mSetVovp = true;
    				String strText = String.format("%d", progress);
    				mTextVovp.setText(strText);
    				mMission.planRoutine();
    				context.drawRoutine(false);
    			}
    		}
    	});
		mSetVovp = !mSetVovp;
    	mTextVovp.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetVovp) {
    				mSetVovp = false;
    				return;
    			}
    			String strText = mTextVovp.getText().toString();
    			int value;
    			try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Typed values are truncated to a whole percent first, so 80.6 is stored as 0.8.
    			if (mMission.setVerticalOverlap(value / 100.0f)) {
    				mVerticalOverlapBar.setProgress(value);
    				mMission.planRoutine();
					context.drawRoutine(false);
    				mMission.save(context.getApplicationContext());
    			}
    			else {
    				// Restores the text from the stored fraction, rounded half up: 0.8 gives 80.
    				value = (int)(mMission.getVerticalOverlap() * 100.0 + 0.5);
    				mSetVovp = true;
    				String strTmp = String.format("%d", value);
    				mTextVovp.setText(strTmp);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});
    	
    	// Flight Direction
		mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			// The bar position is applied here without a range check.
    			mSetDir = true;
    			String strText = String.format("%d", progress);
    			mTextDir.setText(strText);
    			mMission.setFlightDirection(progress);
    			mMission.planRoutine();
				context.drawRoutine(false);
    		}
    	});
		mSetDir = !mSetDir;
    	mTextDir.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetDir) {
    				mSetDir = false;
    				return;
    			}
    			String strText = mTextDir.getText().toString();
    			int value;
    			try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Typed directions must run from 0 to 359. A value of 360 or more, or a negative
    			// one, resets the text to the stored direction.
    			if (value >= 0 && value < 360) {
    				mFlightDirBar.setProgress(value);
    				mMission.setFlightDirection(value);
    				mMission.planRoutine();
					context.drawRoutine(false);
    				mMission.save(context.getApplicationContext());
    			}
    			else {
    				value = (int)mMission.getFlightDirection();
    				mSetDir = true;
    				String strTmp = String.format("%d", value);
    				mTextDir.setText(strTmp);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});

    	// Camera Pitch angle
    	mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
            @Override  
            public void onStopTrackingTouch(SeekBar seekBar) {  
            	mMission.save(context.getApplicationContext());
            }
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if (!fromUser)
    				return;
    			mSetPitch = true;
    			String strText = String.format("%d", progress);
    			mTextPitch.setText(strText);
    			// Pitch from the bar is applied without the range check that the typed path below
    			// uses.
    			mMission.setCameraPitch(progress);
    			mMission.planRoutine();
    			updateHovp();
				context.drawRoutine(false);
    		}
    	});
		mSetPitch = !mSetPitch;
    	mTextPitch.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			if (mSetPitch) {
    				mSetPitch = false;
    				return;
    			}
    			String strText = mTextPitch.getText().toString();
    			int value;
    			try { value = (int)Float.parseFloat(strText); } catch (NumberFormatException e) { return; }
    			// Typed pitch must run from 0 to 59, so 60 takes the reset path.
    			if (value >= 0 && value < 60) {
    				mSeekPitch.setProgress(value);
			    	mMission.setCameraPitch(value);
					mMission.planRoutine();
					updateHovp();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
    			}
    			else {
    				value = (int)mMission.getCameraPitch();
    				mSetPitch = true;
    				String strTmp = String.format("%d", value);
    				mTextPitch.setText(strTmp);
    			}
    		}
    		@Override
    		public void afterTextChanged(Editable s) {}
    	});

		// Interval Shooting mode
		mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// An accepted change runs planMission rather than planRoutine and is saved, with
            	// no redraw here.
            	if (mMission.setIntervalMode(isChecked ? 1 : 0)) {
            		mMission.planMission();
				    mMission.save(context.getApplicationContext());
            	}
            }
        });
		
		// Select Camera
        List<String> dataList = new ArrayList<String>();
		int i;
    	// Entries follow the order of MissionPlan.cameraModels, so a spinner position equals a
    	// model index. One extra entry for a custom camera is appended at index
    	// cameraModels.length.
    	for (i = 0; i < MissionPlan.cameraModels.length; i ++) {
    		CameraModel model = MissionPlan.cameraModels[i];
    		dataList.add(model.name);
    	}
    	dataList.add(context.getString(R.string.custom_camera));
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_spiner_text_item, dataList); 
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerCam.setAdapter(adapter);
        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// Selections act only while the ReSpinner's isDropDownMenuShown flag is set, so
        		// setSelection calls from code, such as updateUI and the revert below, have no
        		// effect unless it is set. The flag is cleared at once, so later selections are
        		// ignored until it is set again.
        		if (mSpinnerCam.isDropDownMenuShown) {
                    mSpinnerCam.setDropDownMenuShown(false);
        			if (position < MissionPlan.cameraModels.length) {
        				// A built-in model is set by its index, then updateUI rewrites every
        				// control from the mission.
        				mMission.setCameraModel(position);
        				mMission.planRoutine();
					    updateUI();   // update all UI
						context.drawRoutine(false);
					    mMission.save(context.getApplicationContext());
        			}
        			else {
        				// The custom entry needs customizeCamera(false) to succeed. On failure the
        				// spinner goes back to the mission's current camera: ids below 255 map to
        				// their list index, and any other id maps to the custom entry.
        				if (!mUser.customizeCamera(false)) {
        					context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
					        		int id = mMission.getCameraModel().id;
					        		if (id < 255) {
					        			mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
					        		}
					        		else {
					        			mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
					        		}
								}
        					});
        					context.showToast(context.getString(R.string.camera_priv_expired));
        				}
        				else {
            			    // On success a CustomCameraDialog is shown with a callback that does
            			    // nothing, so the dialog doesn't refresh this panel.
            			    new CustomCameraDialog(new CustomCameraDialog.Callback() {
            			    	@Override
            			    	public void update() {}
            			    }).show(context.getSupportFragmentManager(), "Custom camera");
        				}
        			}
        		}
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
     // Camera Shot mode
		mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Replans, saves and redraws only when setCaptureMode accepts the change.
            	if (mMission.setCaptureMode(isChecked ? 1 : 0)) {
            		mMission.planRoutine();
				    mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
            	}
            	// Runs whatever setCaptureMode returned, so interval shooting can be toggled only
            	// while this switch is off.
            	mSwitchInterval.setEnabled(isChecked == false);
        	}
        });
		
		// Point mode
		mSwitchAct = (Switch)view.findViewById(R.id.switchAct);
		mSwitchAct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// After replanning, the speed controls are rewritten from the mission, as in the
            	// shot handlers.
            	if (mMission.setPointMode(isChecked ? 1 : 0)) {
            		mMission.planRoutine();
        			updateSpeed();
					context.drawRoutine(false);
				    mMission.save(context.getApplicationContext());
            	}
        	}
        });
    }
    
    /**
     * Writes the mission's horizon overlap, truncated to an int, into the bar and the text. The
     * bar's listener ignores the change because it is not from the user, and mSetHovp makes the
     * watcher skip the text echo.
     */
    private void updateHovp() {
		int overlap = (int)mMission.getHorizonOverlap();
		mHorizonOverlapBar.setProgress(overlap);
		mSetHovp = true;
		String strText = String.format("%d", overlap);
		mTextHovp.setText(strText);
    }
    
    /**
     * Same pattern for pitch: the stored pitch is truncated into the bar and the text, and
     * mSetPitch is raised so the watcher skips the echo.
     */
    private void updatePitch() {
		int pitch = (int)mMission.getCameraPitch();
		mSeekPitch.setProgress(pitch);
		mSetPitch = true;
		String strText = String.format("%d", pitch);
		mTextPitch.setText(strText);
    }
    
    /**
     * Shows the stored speed with one decimal and puts rounded tenths on the bar, so 3.46 gives
     * progress 35.
     */
    private void updateSpeed() {
    	float value = mMission.getFlightSpeed();
    	mSeekSpeed.setProgress((int)Math.floor(value * 10.0 + 0.5));
		mSetSpeed = true;
		String strText = String.format("%.1f", value);
		mTextSpeed.setText(strText);
    }
    
    /**
     * Pushes every stored mission value into the controls. Each setText here raises its mSet*
     * flag first, so the field's watcher skips the echoed value. The switch listeners
     * also fire when the checked state changes.
     */
    public void updateUI() {
		String strText;
		// Ids below 255 are looked up in the built-in list, and any other id selects the trailing
		// custom entry. The spinner's listener ignores these selections unless its drop-down flag
		// is set.
		int id = mMission.getCameraModel().id;
		if (id < 255) {
			mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
		}
		else {
			mSpinnerCam.setSelection(MissionPlan.cameraModels.length);
		}
		
		// Each bar is set before its text. The bar listeners ignore these calls because they are
		// not from the user.
		mSeekPitch.setProgress((int)mMission.getCameraPitch());
		strText = String.format("%d", (int)mMission.getCameraPitch());
		mSetPitch = true;
		mTextPitch.setText(strText);
		
	    mSeekSpeed.setProgress((int)Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5));
		strText = String.format("%.1f", mMission.getFlightSpeed());
		mSetSpeed = true;
		mTextSpeed.setText(strText);
		
	    mHeightBar.setProgress((int)mMission.getFlightHeight());
		strText = String.format("%d", (int)mMission.getFlightHeight());
		mSetHeight = true;
    	mTextHeight.setText(strText);
    	
    	mHorizonOverlapBar.setProgress((int)mMission.getHorizonOverlap());
    	strText = String.format("%d", (int)mMission.getHorizonOverlap());
    	mSetHovp = true;
    	mTextHovp.setText(strText);

    	// Vertical overlap is rounded to the nearest percent here, as in the watcher's reset path:
    	// 0.799 shows 80.
    	mVerticalOverlapBar.setProgress((int)Math.floor(mMission.getVerticalOverlap() * 100.0 + 0.5));
    	strText = String.format("%d", (int)Math.floor(mMission.getVerticalOverlap() * 100.0 + 0.5));
    	mSetVovp = true;
    	mTextVovp.setText(strText);
    	
		mFlightDirBar.setProgress((int)mMission.getFlightDirection());
		strText = String.format("%d", (int)mMission.getFlightDirection());
		mSetDir = true;
		mTextDir.setText(strText);

		// If this changes the capture switch, its listener also sets whether the interval switch
		// is enabled.
		mSwitchMode.setChecked(mMission.getCaptureMode() == 1);
		mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);
		// Shot text is set before the bar. The flag covers the text, and the bar listener skips
		// progress set from code.
		mSetShot = true;
		mTextShot.setText(String.format("%d", mMission.getCameraDirection()));
		mShotBar.setProgress(mMission.getCameraDirection());
		mSwitchAct.setChecked(mMission.getPointMode() == 1);
		
		// Extent is truncated here instead of rounded as in the extent watcher, so 0.349 shows 34.
		double extent = mMission.getCameraExtent();
		mSeekExtent.setProgress((int)(extent * 100.0));
		mSetExtent = true;
		mTextExtent.setText(String.format("%d", (int)(extent * 100.0)));
    }
}
