/*
 * Builds the settings panel for a single-orbit mission and keeps each on-screen control in step
 * with the shared MissionPlan. Height, speed, radius, direction, pitch and shot each have a seek
 * bar paired with a text field, and an edit on either side writes the value into the plan. The
 * code then calls planRoutine, refreshes any controls whose values it reloads from the plan,
 * redraws through the activity and saves. Programmatic text updates raise a per-field flag so the
 * matching TextWatcher ignores that echo instead of feeding it back into the plan. updateUI pushes
 * the plan's current values into every control.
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
import com.garvavio.rockygs.Point3D;

import java.util.ArrayList;
import java.util.List;

public class SingleOrbitConfigView
{
	
	/**
	 * Root of the inflated config_single_orbit layout; every control below is looked up inside it.
	 */
	public View view = null;
	final SeekBar mSeekSpeed;
	final Switch mSwitchInterval;
	final SeekBar mFlightDirBar;
	final SeekBar mSeekRadius;
	final Switch mSwitchAct;
	final SeekBar mShotBar;
	final EditText mTextHeight;
	final SeekBar mSeekPitch;
	final EditText mTextPitch;
	final EditText mTextSpeed;
	final EditText mTextDir;
	final EditText mTextShot;
	final EditText mTextRadius;
	final Switch mSwitchMode;
	final SeekBar mHeightBar;
	// Set before a programmatic setText so the matching TextWatcher skips that one change.
	private boolean mSetSpeed = false;
	private boolean mSetHeight = false;
	private boolean mSetPitch = false;
	private boolean mSetDir = false;
	private boolean mSetShot = false;
	private boolean mSetRadius = false;
	final ReSpinner mSpinnerCam;

	/**
	 * Shared application-wide instances; the panel only reads and writes these and does not own
	 * them.
	 */
	MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
	CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
	PhotoMetricUser mUser = CaptureApplication.getUserInstance();

	CaptureActivity context;

	/**
	 * All listeners are wired here. Seek-bar listeners return early when fromUser is false, so
	 * setProgress calls made from code never re-enter them; only the text fields need the skip
	 * flags.
	 */
	public SingleOrbitConfigView(final CaptureActivity activity) {
		context = activity;

		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.config_single_orbit, null);

		mHeightBar = (SeekBar)view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText)view.findViewById(R.id.textHeight);
		mSpinnerCam = (ReSpinner)view.findViewById(R.id.spinnerCam);
		mSeekSpeed = (SeekBar)view.findViewById(R.id.seekSpeed);
		mTextSpeed = (EditText)view.findViewById(R.id.textSpeed);
		mSeekPitch = (SeekBar)view.findViewById(R.id.seekPitch);
		mTextPitch = (EditText)view.findViewById(R.id.textPitch);
		mSwitchInterval = (Switch)view.findViewById(R.id.switchInterval);
		mSwitchMode = (Switch)view.findViewById(R.id.switchMode);
		mFlightDirBar = (SeekBar)view.findViewById(R.id.seekDir);
		mTextDir = (EditText)view.findViewById(R.id.textDir);
		mShotBar = (SeekBar)view.findViewById(R.id.seekShot);
		mTextShot = (EditText)view.findViewById(R.id.textShot);
		mSeekRadius = (SeekBar)view.findViewById(R.id.seekRadius);
		mTextRadius = (EditText)view.findViewById(R.id.textRadius);
		
		// The text fields cannot take focus, so a tap is the only way in; each click handler
		// passes its field to the activity's initKeyboard.
		mTextHeight.setFocusable(false);
		mTextSpeed.setFocusable(false);
		mTextPitch.setFocusable(false);
		mTextDir.setFocusable(false);
		mTextShot.setFocusable(false);
		mTextRadius.setFocusable(false);

		mTextHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextHeight);
			}
		});
		
		mTextSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextSpeed);
			}
		});

		mTextRadius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextRadius);
			}
		});
		
		mTextDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextDir);
			}
		});
		
		mTextShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextShot);
			}
		});
		
		mTextPitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextPitch);
			}
		});
	
		// Raised before the watcher is attached, so the first text change after construction, such
		// as the first updateUI, is skipped.
		mSetSpeed = true;

		mTextSpeed.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				// Consumes the one-shot flag: a setText made by this class is ignored once, then
				// normal handling resumes.
				if (mSetSpeed) {
					mSetSpeed = false;
					return;
				}

				String text = s.toString();

				float newSpeed;
				try {
					newSpeed = Float.parseFloat(text);
				} catch (NumberFormatException e) {
					return;
				}
				// Accepts only speeds in (0, max]; for example, with a max of 15, typing 20 takes
				// the else branch and restores the stored speed.
				if (newSpeed > 0.f && newSpeed <= mMission.getMaxFlightSpeed()) {
					mMission.setFlightSpeed(newSpeed);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawTextFlight();
					// The speed bar works in tenths: 5.3 becomes floor(53.0 + 0.5) = 53.
					int progress = (int)Math.floor(newSpeed * 10 + 0.5);
					mSeekSpeed.setProgress(progress);
				}else {
					// Sets the flag before the revert so restoring the old text does not run this
					// validation again.
					mSetSpeed = true;
					mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				if (progress <= 0) {
					return;
				}

				// Converts back from tenths, for example progress 53 gives 5.3; progress 0 is
				// rejected above, so the plan never gets a zero speed from the bar.
				float fSpeed = progress / 10.0f;
				// Speeds above the plan's maximum are clamped in the plan, but the text still
				// shows the raw bar value until onStopTrackingTouch calls updateSpeed.
				if (fSpeed <= mMission.getMaxFlightSpeed()) {
					mMission.setFlightSpeed(fSpeed);
				}else {
					mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
				}
				mSetSpeed = true;

			
				String strSpeed = String.format("%.1f", fSpeed);
				mTextSpeed.setText(strSpeed);

				context.drawTextFlight();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Replanning and saving wait until the finger lifts, so dragging only updates the
				// stored speed and the text; updateSpeed then reloads both controls from the plan.
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				
				updateSpeed();
			}});

		mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				
				// Dragging past the limit snaps the bar back to the limit and shows a toast
				// without changing the plan.
				if (progress > mFlightManager.mMaxFlightHeight) {
					int limitHeight = mFlightManager.mMaxFlightHeight;
					
					mHeightBar.setProgress(limitHeight);
					context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight));
				}else if (progress <= mFlightManager.mMaxFlightHeight) {
					mMission.setFlightHeight(progress);
					
					mSetHeight = true;
					mTextHeight.setText(String.format("%d", progress));

					mMission.planRoutine();
					updateRadius();

					context.drawRoutine(false);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Height drags are saved only when the touch ends.
				mMission.save(context.getApplicationContext());
			}
		});

		mSetHeight = true;

		mTextHeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (mSetHeight) {
					mSetHeight = false;
					return;
				}

				String tempStr = mTextHeight.getText().toString();
				// The text is parsed as a float and truncated, so "12.7" becomes height 12.
				int progress;
				try {
					progress = (int)Float.parseFloat(tempStr);
				} catch (NumberFormatException e) {
					return;
				}
				
				// Valid heights are 1 through the flight manager's maximum, inclusive; anything
				// else restores the stored height and shows the limit toast.
				if (progress < 1 || progress > mFlightManager.mMaxFlightHeight) {
					mSetHeight = true;
					mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
					context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight));
				}else if (mMission.setFlightHeight(progress)) {
					mHeightBar.setProgress(progress);

					mMission.planRoutine();
					updateRadius();

					context.drawRoutine(false);

					// Text edits have no touch-release event, so they save right away.
					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSeekRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}

				// The orbit radius is kept in the altitude field of the orbit center point, which
				// is read, changed and written back through setOrbitCenter.
				if (progress > 0) {
					Point3D oToTarget = mMission.getOrbitCenter();
					oToTarget.altitude = (float)progress;
					mMission.setOrbitCenter(oToTarget);
					mSetRadius = true;
					mTextRadius.setText(String.format("%d", progress));
					// After replanning, the pitch controls are reloaded from the plan via
					// updatePitch.
					mMission.planRoutine();
					updatePitch();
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

		mSetRadius = true;

		mTextRadius.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (mSetRadius) {
					mSetRadius = false;
					return;
				}

				String tempStr = mTextRadius.getText().toString();
				int progress;
				try {
					progress = (int)Float.parseFloat(tempStr);
				} catch (NumberFormatException e) {
					return;
				}
				Point3D oToTarget = mMission.getOrbitCenter();

				// Radii below 1 restore the previous radius, truncated; there is no upper bound
				// check here.
				if (progress < 1) {
					mSetRadius = true;
					mTextRadius.setText(String.format("%d", (int)oToTarget.altitude));

				}else {
					oToTarget.altitude = (float)progress;
					mMission.setOrbitCenter(oToTarget);

					mSeekRadius.setProgress(progress);
					mMission.planRoutine();
					updatePitch();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Direction drags replan and redraw live, but are saved only when the touch ends.
		mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}

				mSetDir = true;
				mTextDir.setText(String.format("%d", progress));

				mMission.setFlightDirection((float)progress);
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
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (mSetDir) {
					mSetDir = false;
					return;
				}

				String tempStr = mTextDir.getText().toString();
				int progress;
				try {
					progress = (int)Float.parseFloat(tempStr);
				} catch (NumberFormatException e) {
					return;
				}
				// Accepted directions are whole degrees 0 to 359; for example, 360 or -5 restores
				// the stored direction.
				if (progress < 0 || progress >= 360) {
					mSetDir = true;
					float temp = mMission.getFlightDirection();
					mTextDir.setText(String.format("%d", (int)temp));
				}else {
					mFlightDirBar.setProgress(progress);

					mMission.setFlightDirection((float)progress);
					mMission.planRoutine();
					
					context.drawRoutine(false);

					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}

				// After a pitch change, both the radius and speed controls are reloaded from the
				// replanned mission.
				mSetPitch = true;
				mTextPitch.setText(String.format("%d", progress));
				mMission.setCameraPitch((float)progress);
				mMission.planRoutine();
				updateRadius();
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
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (mSetPitch) {
					mSetPitch = false;
					return;
				}

				String tempStr = mTextPitch.getText().toString();
				int progress;
				try {
					progress = (int)Float.parseFloat(tempStr);
				} catch (NumberFormatException e) {
					return;
				}
				// Accepted pitch is 0 to 59; anything outside restores the stored value without a
				// toast.
				if (progress < 0 || progress >= 60) {
					mSetPitch = true;
					float temp = mMission.getCameraPitch();
					mTextPitch.setText(String.format("%d", (int)temp));
				}else {
					mSeekPitch.setProgress(progress);

					mMission.setCameraPitch((float)progress);
					mMission.planRoutine();
					updateSpeed();
					updateRadius();

					context.drawRoutine(false);

					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// Checked maps to interval mode 1 and unchecked to 0; the plan is saved only if
		// setIntervalMode reports a change. The route is not replanned here.
		mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int intervalMode = 0;
				if (isChecked) {
					intervalMode = 1;
				}

				if (mMission.setIntervalMode(intervalMode)) {
					mMission.save(context.getApplicationContext());
				}
			}
		});

		// Spinner entries are the built-in camera names in MissionPlan.cameraModels order,
		// followed by one custom entry, so the custom entry's index equals cameraModels.length.
		List<String> camModels = new ArrayList<String>();
		for(CameraModel cm:MissionPlan.cameraModels)
			camModels.add(cm.name);
		camModels.add(context.getString(R.string.custom_camera));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, R.layout.custom_spiner_text_item, 
				camModels);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

		mSpinnerCam.setAdapter(adapter);

		mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reacts only while the drop-down flag is set, then clears it, so setSelection
				// calls from code do not trigger this handler.
				if(mSpinnerCam.isDropDownMenuShown) {
					mSpinnerCam.setDropDownMenuShown(false);
					// Positions below cameraModels.length are built-in cameras, and the position
					// is passed to setCameraModel as an index.
					if(position < MissionPlan.cameraModels.length) {
						mMission.setCameraModel(position);
						mMission.planRoutine();
						updateSpeed();
						
						context.drawRoutine(false);
						
						mMission.save(context.getApplicationContext());
					}
					else {
						// When customizeCamera(false) returns false, the spinner is reset to the
						// current camera and an expired-privilege toast is shown.
						if(!mUser.customizeCamera(false)){
							context.runOnUiThread(new Runnable(){
								@Override
								public void run(){
									// Ids below 255 map to a built-in entry through
									// getCameraIndexById; other ids select the trailing custom
									// entry.
									int id = mMission.getCameraModel().id;
									if(id < 255)
										mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
									else
										mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
								}
							});
							
							context.showToast(context.getString(R.string.camera_priv_expired));
						}else {
							// The dialog's callback is empty, so nothing on this panel refreshes
							// when the dialog finishes.
							CustomCameraDialog dialog = new CustomCameraDialog(
									new CustomCameraDialog.Callback(){
										@Override
										public void update(){}
									});
							dialog.show(context.getSupportFragmentManager(), "Custom camera");
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Capture mode 1 (checked) also disables the interval switch; the switch is disabled even
		// if setCaptureMode reports no change.
		mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int captureMode;
				if (isChecked) {
					captureMode = 1;
				}else {
					captureMode = 0;
				}

				if (mMission.setCaptureMode(captureMode)) {
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}

				mSwitchInterval.setEnabled(!isChecked);
			}});

		mSetShot = true;
		
		mTextShot.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
				;
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(mSetShot) {
					mSetShot = false;
					return;
				}
				
				String text = s.toString();
				int value;
				try {
					value = (int)Float.parseFloat(text);
				} catch (NumberFormatException e) {
					return;
				}
				
				// Any positive shot value is applied; zero or negative restores the stored camera
				// direction.
				if(value > 0) {
					mMission.setCameraDirection(value);
					mMission.planRoutine();
					updateSpeed();
					mShotBar.setProgress(value);
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}else {
					mSetShot = true;
					text = String.format("%d", mMission.getCameraDirection());
					mTextShot.setText(text);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				;
			}
			
		});
		
		mShotBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				
				// Reads the progress from the bar again before checking it; only positive values
				// are applied, and the text is updated with the skip flag raised.
				progress = seekBar.getProgress();
				if(progress > 0) {
					mMission.setCameraDirection(progress);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					
					mSetShot = true;
					String tempText = String.format("%d", progress);
					mTextShot.setText(tempText);
				}
			}
		
		});
		
		mSwitchAct = (Switch)view.findViewById(R.id.switchAct);
		mSwitchAct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Point mode is 1 when checked and 0 otherwise; the route is replanned, redrawn
				// and saved only when setPointMode reports a change.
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
	 * Reloads the radius controls from the plan, raising the skip flag so the radius watcher does
	 * not write the value back.
	 */
	private void updateRadius() {
		// Rounds to the nearest metre-sized step: altitude 49.6 gives floor(50.1) = 50.
		int radius = (int)Math.floor(mMission.getOrbitCenter().altitude + 0.5);
		mSeekRadius.setProgress(radius);
		mSetRadius = true;
		mTextRadius.setText(String.format("%d", radius));
	}

	/**
	 * Pitch is truncated, not rounded: 29.9 shows as 29.
	 */
	private void updatePitch() {
		int progress = (int)mMission.getCameraPitch();
		mSeekPitch.setProgress(progress);
		mSetPitch = true;
		mTextPitch.setText(String.format("%d", progress));
	}
	
	/**
	 * Mirrors the plan's current speed into both speed controls, using the same tenths scale as
	 * the speed watcher.
	 */
	private void updateSpeed() {
		float fMaxSpeed = mMission.getFlightSpeed();
		// For example, a speed of 7.25 gives floor(72.5 + 0.5) = 73 on the bar, while the text
		// shows the value formatted to one decimal.
		int progress = (int)Math.floor(fMaxSpeed * 10.0 + 0.5);
		mSeekSpeed.setProgress(progress);
		mSetSpeed = true;
		String text = String.format("%.1f", fMaxSpeed);
		mTextSpeed.setText(text);
	}
	
	/**
	 * Loads every control from the plan. Each text field is set with its skip flag raised, so the
	 * watchers do not write the loaded values back into the plan.
	 */
	public void updateUI() {
		
		// Uses the same id-to-position mapping as the spinner revert: ids below 255 are built-in,
		// all others select the custom entry.
		int id = mMission.getCameraModel().id;
		if(id < 255)
			mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(id), true);
		else
			mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
		
		// Speed uses the rounded tenths scale; the other numeric values below are truncated to
		// whole numbers.
		int progress = (int)Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5);
		mSeekSpeed.setProgress(progress);
		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

		progress = (int)mMission.getFlightHeight();
		mHeightBar.setProgress(progress);
		mSetHeight = true;
		mTextHeight.setText(String.format("%d", progress));

		mSwitchMode.setChecked((mMission.getCaptureMode() == 1));
		progress = (int)mMission.getCameraPitch();
		mSeekPitch.setProgress(progress);
		mSetPitch = true;
		mTextPitch.setText(String.format("%d", progress));

		mSwitchInterval.setChecked((mMission.getIntervalMode() == 1));

		progress = (int)mMission.getFlightDirection();
		mFlightDirBar.setProgress(progress);
		mSetDir = true;
		mTextDir.setText(String.format("%d", progress));

		progress = mMission.getCameraDirection();
		mSetShot = true;
		mTextShot.setText(String.format("%d", progress));
		mShotBar.setProgress(progress);

		// Unlike updateRadius, the radius here is truncated rather than rounded, for example 49.6
		// shows as 49.
		progress = (int)mMission.getOrbitCenter().altitude;
		mSetRadius = true;
		mTextRadius.setText(String.format("%d", progress));
		mSeekRadius.setProgress(progress);

		mSwitchAct.setChecked(mMission.getPointMode() == 1);
	}
}
