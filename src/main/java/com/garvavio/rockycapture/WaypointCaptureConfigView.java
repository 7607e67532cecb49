/*
 * Builds the waypoint capture settings panel and keeps each seek bar, its text field and the
 * shared MissionPlan in step. Every setting is a seek bar and text pair. A user change on either
 * side goes to the mission setter, then the other widget is updated, then the routine is replanned
 * and redrawn through the CaptureActivity. Each pair has a boolean flag that is set just before a
 * programmatic setText, so that the text watcher drops that one echo instead of writing the value
 * back. updateUI pulls every value from the mission into the widgets, and it relies on those flags
 * being set before its setText calls.
 */
package com.garvavio.rockycapture;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyWayPoint;

import java.util.ArrayList;
import java.util.List;

public class  WaypointCaptureConfigView {
	/**
	 * Root of the inflated layout, inflated with no parent, so the caller must attach it to show
	 * the panel.
	 */
	public View view = null;
	/**
	 * Application-wide singletons, read once when this object is created and shared with the rest
	 * of the app.
	 */
	MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
	CaptureFlightManager mFlightManager = CaptureApplication
			.getFlightManagerInstance();
	PhotoMetricUser mUser = CaptureApplication.getUserInstance();
	CaptureActivity context;
	final SeekBar mHeightBar;
	final EditText mTextHeight;
	final SeekBar mSeekPitch;
	final EditText mTextPitch;
	final ReSpinner mSpinnerCam;
	final SeekBar mSeekSpeed;
	final EditText mTextSpeed;
	final SeekBar mSeekDir;
	final EditText mTextDir;
	final CheckBox checkDir;
	final SeekBar mSeekWaitBefore;
	final EditText mTextWaitBefore;
	final SeekBar mSeekWaitAfter;
	final EditText mTextWaitAfter;

	/**
	 * One-shot echo guards. A flag is set to true right before code calls setText on its field,
	 * and the field's watcher clears it and returns without acting.
	 */
	private boolean mSetWaitBefore = false;
	private boolean mSetWaitAfter = false;
	private boolean mSetDir = false;
	private boolean mSetSpeed = false;
	private boolean mSetHeight = false;
	private boolean mSetPitch = false;

	public WaypointCaptureConfigView(final CaptureActivity context) {
		this.context = context;

		view = LayoutInflater.from(context).inflate(
				R.layout.config_waypoint_capture, null);
		mHeightBar = (SeekBar) view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText) view.findViewById(R.id.textHeight);
		mSeekPitch = (SeekBar) view.findViewById(R.id.seekPitch);
		mTextPitch = (EditText) view.findViewById(R.id.textPitch);
		mSpinnerCam = (ReSpinner) view.findViewById(R.id.spinnerCam);
		mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
		mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
		mSeekDir = (SeekBar) view.findViewById(R.id.seekDir);
		mTextDir = (EditText) view.findViewById(R.id.textDir);
		checkDir = (CheckBox) view.findViewById(R.id.checkDir);
		mSeekWaitBefore = (SeekBar) view.findViewById(R.id.seekWaitBefore);
		mTextWaitBefore = (EditText) view.findViewById(R.id.textWaitBefore);
		mSeekWaitAfter = (SeekBar) view.findViewById(R.id.seekWaitAfter);
		mTextWaitAfter = (EditText) view.findViewById(R.id.textWaitAfter);

		// These fields take no focus, so tapping them opens the activity's own keyboard through
		// initKeyboard instead of the system input.
		mTextHeight.setFocusable(false);
		mTextSpeed.setFocusable(false);
		mTextDir.setFocusable(false);
		mTextPitch.setFocusable(false);

		mTextHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextHeight);
			}
		});
		mTextSpeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextSpeed);
			}
		});
		mTextPitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextPitch);
			}
		});
		mTextDir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				context.initKeyboard(mTextDir);
			}
		});

		checkDir.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// A checked box maps to auto plan type 1. The replan, save, redraw and refresh
				// only happen when setAutoPlan reports that the value was accepted.
				int stype = isChecked ? 1 : 0;
				if (mMission.setAutoPlan(stype)) {
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
					updateUI();
				}
			}
		});

		// Tapping the label toggles the plan type: it passes the opposite of the current check
		// state. updateUI then calls setChecked to bring the box in line with the mission.
		view.findViewById(R.id.textCheckDir).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						int stype = checkDir.isChecked() ? 0 : 1;
						if(mMission.setAutoPlan(stype)) {
							mMission.planRoutine();
							mMission.save(context.getApplicationContext());
							context.drawRoutine(false);
							updateUI();
						}
					}
				});

		mSeekDir.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			// Dragging replans and redraws live, but the plan is saved only once, when the finger
			// lifts.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Programmatic setProgress calls, such as those from updateUI or the text watcher,
				// are ignored here, so they cannot loop back into the mission.
				if (!fromUser)
					return;

				// The bar counts tenths of a unit, so progress 453 gives a direction of 45.3.
				float val = progress * 0.1f;

				if (mMission.setFlightDirection(val)) {
    				// Set before setText so mTextDir's watcher skips this echo. If
    				// setFlightDirection rejects the value, neither the flag nor the text is
    				// touched.
    				mSetDir = true;
    	    		String str = String.format("%.1f", val);
    	    		mTextDir.setText(str);
    				mMission.planRoutine();
    				context.drawRoutine(false);
    			}
			}
		});

		mTextDir.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetDir) {
					mSetDir = false;
					return;
				}
				String strDir = s.toString();
				// The typed value is turned back into tenths for the bar, so "45.3" gives progress
				// 453, cast to int and so truncated.
				float val;
				try { val = Float.parseFloat(strDir); } catch (NumberFormatException e) { return; }
				if(mMission.setFlightDirection(val)) {
					mSeekDir.setProgress((int) (val * 10));
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});

		mTextSpeed.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetSpeed) {// Internal call, not from user manual input
					mSetSpeed = false;
					return;
				}
				// The typed speed must be above zero and no more than the mission maximum.
				// Otherwise the text reverts to the current speed, with the flag set so the revert
				// itself is skipped.
				float speed;
				try { speed = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
				if (!(speed > 0 && speed <= mMission.getMaxFlightSpeed())) {
					mSetSpeed = true;
					mTextSpeed.setText(String.format("%.1f",
							mMission.getFlightSpeed()));
				} else {
					mMission.setFlightSpeed(speed);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawTextFlight();
					// Rounds to the nearest tenth for the bar: 5.66 becomes floor(56.6 + 0.5) =
					// 57.
					mSeekSpeed.setProgress((int) Math.floor(speed * 10 + 0.5));
				}
			}
		});
		mSeekSpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Unlike the other bars, the speed bar replans only on release. While dragging,
				// the mission speed is set and only the flight text is redrawn.
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (!fromUser)
					return;
				// Minimum = 1
				if (progress <= 0)
					return;

				float val = progress / 10.0f;
				// Values above the maximum set the mission speed to the maximum. The text below
				// shows the mission speed that was set.
				if (val <= mMission.getMaxFlightSpeed()) {
					mMission.setFlightSpeed(val);
				} else {
					mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
				}

				mSetSpeed = true; // notify that an internal change occurred
				String str = String.format("%.1f", mMission.getFlightSpeed());
				mTextSpeed.setText(str);
				context.drawTextFlight();
			}
		});

		mHeightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (!fromUser)
					return;

				// The height bar works in whole units. A drag past the flight manager's limit
				// snaps the bar back to the limit and shows a toast, and the mission is not
				// changed in that case.
				if (progress > mFlightManager.mMaxFlightHeight) {
					progress = mFlightManager.mMaxFlightHeight;
					mHeightBar.setProgress(progress);

					String msg = String.format(context
									.getString(R.string.flight_height_exceed_limit),
							mFlightManager.mMaxFlightHeight);
					context.showToast(msg);
				} else if (mMission.setFlightHeight(progress)) {
					// The text is updated only when setFlightHeight accepts the value. The flag
					// stops the height watcher from running this value through the mission a
					// second time.
					mSetHeight = true;
					String str = String.format("%d", progress);
					mTextHeight.setText(str);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}
		});
		mTextHeight.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (mSetHeight) {// Internal call, not from user manual input
					mSetHeight = false;
					return;
				}
				String strHeight = mTextHeight.getText().toString();
				// The text is parsed as a float and cast to int, so "12.8" becomes 12.
				int val;
				try { val = (int) Float.parseFloat(strHeight); } catch (NumberFormatException e) { return; }
				// Anything below 1 or above the flight manager's limit reverts the text to the
				// current mission height and shows the same limit toast as the bar.
				if ( val < 1 || val > mFlightManager.mMaxFlightHeight ) {
					mSetHeight = true; // notify that an internal change occurred
					mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
					String msg = String.format(context.getString(R.string.flight_height_exceed_limit), 
						mFlightManager.mMaxFlightHeight);
					context.showToast(msg);
				} else {
					if( mMission.setFlightHeight(val) ) {
						mHeightBar.setProgress(val);
						mMission.planRoutine();
						context.drawRoutine(false);
						mMission.save(context.getApplicationContext());
					}
					else {
						mSetHeight = true; // notify that an internal change occurred
						mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
					}
				}
			}
		});
		mSeekPitch.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (!fromUser)
					return;

				// The pitch bar also counts tenths, so progress 123 gives 12.3. Every drag value
				// is passed to setCameraPitch with no range check here.
				float val = progress * 0.1f;

				mSetPitch = true; // notify that an internal change occurred
				String str = String.format("%.1f", val);
				mTextPitch.setText(str);
				mMission.setCameraPitch(val);
				mMission.planRoutine();
				context.drawRoutine(false);
			}
		});

		mTextPitch.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetPitch) {// Internal call, not from user manual input
					mSetPitch = false;
					return;
				}
				String strPitch = mTextPitch.getText().toString();
				float val;
				try { val = Float.parseFloat(strPitch); } catch (NumberFormatException e) { return; }
				// Typed pitch is accepted only within -90 to 30. Outside that range the text
				// reverts to the mission pitch, written as a whole number.
				if ( !(val >= -90.0f && val <= 30.0f) ) {
					mSetPitch = true; // notify that an internal change occurred
					mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
				} else {
					mSeekPitch.setProgress((int) (val * 10));
					mMission.setCameraPitch(val);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
			}
		});

		// Start of Camera spinner
		List<String> ls = new ArrayList<String>();
		// Spinner entries follow the order of MissionPlan.cameraModels, with one extra custom
		// entry last. So position == cameraModels.length means the custom camera.
		for (int i = 0; i < MissionPlan.cameraModels.length; i++) {
			ls.add(MissionPlan.cameraModels[i].name);
		}
		ls.add(context.getString(R.string.custom_camera));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context,
				R.layout.custom_spiner_text_item, ls);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		mSpinnerCam.setAdapter(adapter);

		mSpinnerCam
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// Only a selection made from an open drop-down acts. The shown flag is
						// cleared so that later programmatic setSelection calls, from updateUI or
						// the restore below, return here without replanning.
						if(mSpinnerCam.isDropDownMenuShown) {
							mSpinnerCam.setDropDownMenuShown(false);
						}
						else return;

						if (position < MissionPlan.cameraModels.length) {
							mMission.setCameraModel(position);
							mMission.planRoutine();
							context.drawRoutine(false);
							mMission.save(context.getApplicationContext());
						} else {
							// When customizeCamera(false) returns false, the spinner is set back
							// to the mission's current camera and a toast is shown. Otherwise the
							// custom camera dialog is opened.
							if (!mUser.customizeCamera(false)) {
								context.runOnUiThread(new Runnable() {
									public void run() {
										// Restore the selection to the
										// mission's camera model
										int cameraId = mMission.getCameraModel().id;
										// Ids below 255 are looked up in cameraModels. Any other
										// id is shown as the trailing custom entry.
										if (cameraId < 255)
											mSpinnerCam
													.setSelection(
															MissionPlan.getCameraIndexById(cameraId),
															true);
										else
											mSpinnerCam
													.setSelection(
															MissionPlan.cameraModels.length,
															true);
									}
								});
								context.showToast(context
										.getString(R.string.camera_priv_expired));
							} else {
								CustomCameraDialog dlg = new CustomCameraDialog();
								dlg.show(context.getSupportFragmentManager(),
										"Custom camera");
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// End of Camera spinner

		view.findViewById(R.id.btnWaypoint).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Selects marker 0 and shows the first point of routine 1. This requires
						// that routine to be non-empty.
						context.selectMarker(0);
						RockyWayPoint root = (RockyWayPoint) mMission.getRoutine(1).get(0);
						context.onShowPoint(root);
					}
				});

		initWaitBefore();
		initWaitAfter();
	}

	private void initWaitBefore() {
		
		mTextWaitBefore.setFocusable(false);
		mTextWaitBefore.setOnClickListener(new OnClickListener() {
		@Override
			public void onClick(View view) {				
				context.initKeyboard(mTextWaitBefore);
			}
		});
		
		// Starts true, so the first change to this field's text is swallowed, whatever causes it.
		mSetWaitBefore = true;
		
		mTextWaitBefore.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetWaitBefore) {// Internal call, not from user manual input
					mSetWaitBefore = false;
					return;
				}
				String strVal = s.toString();
				// The field holds an integer in thousandths: "700" is passed to setHorizonOverlap
				// as 0.7, and the bar is moved only when the value is accepted.
				int val;
				try { val = Integer.parseInt(strVal); } catch (NumberFormatException e) { return; }
				if (mMission.setHorizonOverlap(val / 1000.0f)) {
					mSeekWaitBefore.setProgress(val);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}

			}
		});

		mSeekWaitBefore.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (!fromUser)
					return;

				// Progress uses the same thousandths scale as the text, so progress 650 sets a
				// horizon overlap of 0.65.
				if (progress >= 0) {
					if (mMission.setHorizonOverlap(progress / 1000.0f)) {
						mSetWaitBefore = true; // notify that an internal change occurred
						String str = String.format("%d", progress);
						mTextWaitBefore.setText(str);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}
		});
	}
	
	private void initWaitAfter() {
		
		mTextWaitAfter.setFocusable(false);
		mTextWaitAfter.setOnClickListener(new OnClickListener() {
		@Override
			public void onClick(View view) {				
				context.initKeyboard(mTextWaitAfter);
			}
		});
		
		// Same one-shot guard as the wait-before field: the first text change is ignored.
		mSetWaitAfter = true;
		
		mTextWaitAfter.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetWaitAfter) {// Internal call, not from user manual input
					mSetWaitAfter = false;
					return;
				}
				String strVal = s.toString();
				// Same thousandths scale as the wait-before field, but this value goes to
				// setVerticalOverlap. The bar is moved only when the value is accepted.
				int val;
				try { val = Integer.parseInt(strVal); } catch (NumberFormatException e) { return; }
				if (mMission.setVerticalOverlap(val / 1000.0f)) {
					mSeekWaitAfter.setProgress(val);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}

			}
		});

		mSeekWaitAfter.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (!fromUser)
					return;

				if (progress >= 0) {
					if (mMission.setVerticalOverlap(progress / 1000.0f)) {
						mSetWaitAfter = true; // notify that an internal change occurred
						String str = String.format("%d", progress);
						mTextWaitAfter.setText(str);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}
		});
	}	
	
	
	/**
	 * Call this after the mission changes elsewhere. setProgress here passes fromUser false, so
	 * the bar listeners ignore it, and each flag is set before its setText so the watchers do not
	 * write the values back.
	 */
	public void updateUI() {
		int cameraId = mMission.getCameraModel().id;
		if (cameraId < 255)
			mSpinnerCam.setSelection(
					MissionPlan.getCameraIndexById(cameraId), true);
		else
			mSpinnerCam.setSelection(
					MissionPlan.cameraModels.length, true);
		mSetPitch = true;
		// Pitch and direction are stored in tenths and truncated: a pitch of 12.37 gives progress
		// 123. Speed is rounded instead.
		mSeekPitch.setProgress((int) (mMission.getCameraPitch() * 10));
		mTextPitch.setText(String.format("%.1f", mMission.getCameraPitch()));
		
		mSetSpeed = true;
		mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed() * 10
				+ 0.5));
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
		
		mSetHeight = true;
		mHeightBar.setProgress((int) mMission.getFlightHeight());
		mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
		
		mSetDir = true;
		mSeekDir.setProgress((int) (mMission.getFlightDirection() * 10));
		mTextDir.setText(String.format("%.1f", mMission.getFlightDirection()));
		
		// Auto plan type 1 checks the box and disables the manual direction controls.
		boolean b = (mMission.getAutoPlan() == 1);
		checkDir.setChecked(b);
		mSeekDir.setEnabled(!b);
		mTextDir.setEnabled(!b);
		
		// Overlaps are rounded to thousandths: 0.6999 gives 699.9 + 0.5, which truncates to 700.
		// Each guard flag is set before its setText call, so the watchers skip these updates.
		int v = (int)(mMission.getHorizonOverlap() * 1000 + 0.5);
		mSeekWaitBefore.setProgress(v);
		mSetWaitBefore = true;
		mTextWaitBefore.setText(String.format("%d", v));

		v = (int)(mMission.getVerticalOverlap() * 1000 + 0.5);
		mSeekWaitAfter.setProgress(v);
		mSetWaitAfter = true;
		mTextWaitAfter.setText(String.format("%d", v));		
	}
	
}
