/*
 * Builds the settings panel for a mission plan. Each numeric setting is a SeekBar paired with a
 * read-only EditText, and both write into the shared MissionPlan. A user change on either widget
 * goes through a MissionPlan setter, replans the route, redraws it through CaptureActivity and
 * copies the value into the partner widget. Text edits save at once, while slider drags save only
 * when the touch ends. Code that calls setText would re-enter the text watchers, so each pair has
 * a boolean flag that makes its watcher skip that one change; slider listeners ignore non-user
 * progress, so setProgress from a watcher never loops back. updateUI copies the whole MissionPlan
 * state into the widgets.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

public class StripOrbitConfigView {
	/**
	 * One-shot suppression flags, one per text field. When a flag is true, the matching watcher
	 * clears it and ignores the next text change, so text written by code is not parsed and
	 * applied back to the mission. Each flag is set just before its watcher is registered, so the
	 * first text change after registration is also skipped.
	 */
	private boolean mSetSpeed = false;
	private boolean mSetHeight = false;
	private boolean mSetHovp = false;
	private boolean mSetVovp = false;
	private boolean mSetDir = false;
	private boolean mSetPitch = false;
	private boolean mSetShot = false;
	private boolean mSetMaxHeight = false;
	private boolean mSetMinHeight = false;
	/**
	 * Root of the inflated layout; the owner of this object must attach it to a parent, since
	 * inflation is done without one.
	 */
	public View view = null;
	/**
	 * Used for the input keyboard, toasts, route and flight-text drawing, and as the source of the
	 * application context for every save.
	 */
	CaptureActivity context;
	/**
	 * Application-wide instances fetched once at construction, so every setter here changes state
	 * that the rest of the app also reads.
	 */
	MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
	/**
	 * Provides mMaxFlightHeight, the ceiling used by both height inputs.
	 */
	CaptureFlightManager mFlightManager = CaptureApplication
			.getFlightManagerInstance();
	/**
	 * Asked whether the custom camera entry may be used.
	 */
	PhotoMetricUser mUser = CaptureApplication.getUserInstance();
	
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
	final Switch mSwitchMode;
	final Switch mSwitchInterval;
	final SeekBar mShotBar;
	final EditText mTextShot;
	final SeekBar mMaxHeightBar;
	final EditText mTextMaxHeight;
	final SeekBar mMinHeightBar;
	final EditText mTextMinHeight;
	final Switch mSwitchAct;

	public StripOrbitConfigView(final CaptureActivity context) {
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.config_strip_orbit, null);
		mHeightBar = (SeekBar) view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText) view.findViewById(R.id.textHeight);
		mHorizonOverlapBar = (SeekBar) view.findViewById(R.id.seekHovp);
		mTextHovp = (EditText) view.findViewById(R.id.textHovp);
		mVerticalOverlapBar = (SeekBar) view.findViewById(R.id.seekVovp);
		mTextVovp = (EditText) view.findViewById(R.id.textVovp);
		mFlightDirBar = (SeekBar) view.findViewById(R.id.seekDir);
		mTextDir = (EditText) view.findViewById(R.id.textDir);
		mSeekPitch = (SeekBar) view.findViewById(R.id.seekPitch);
		mTextPitch = (EditText) view.findViewById(R.id.textPitch);
		mSpinnerCam = (ReSpinner) view.findViewById(R.id.spinnerCam);
		mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
		mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
		mSwitchMode = (Switch) view.findViewById(R.id.switchMode);
		mSwitchInterval = (Switch) view.findViewById(R.id.switchInterval);
		mShotBar = (SeekBar) view.findViewById(R.id.seekShot);
		mTextShot = (EditText) view.findViewById(R.id.textShot);
		mMaxHeightBar = (SeekBar) view.findViewById(R.id.seekMaxHeight);
		mTextMaxHeight = (EditText) view.findViewById(R.id.textMaxHeight);
		mMinHeightBar = (SeekBar) view.findViewById(R.id.seekMinHeight);
		mTextMinHeight = (EditText) view.findViewById(R.id.textMinHeight);
		// None of the fields take focus, so the system soft keyboard never opens for them. Tapping
		// one passes the field to context.initKeyboard instead, and the text that comes back
		// reaches the watchers registered below.
		mTextHeight.setFocusable(false);
		mTextSpeed.setFocusable(false);
		mTextHovp.setFocusable(false);
		mTextVovp.setFocusable(false);
		mTextDir.setFocusable(false);
		mTextPitch.setFocusable(false);
		mTextShot.setFocusable(false);
		mTextMaxHeight.setFocusable(false);
		mTextMinHeight.setFocusable(false);

		mTextHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextHeight);
			}
		});
		mTextSpeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextSpeed);
			}
		});
		mTextHovp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextHovp);
			}
		});
		mTextVovp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextVovp);
			}
		});
		mTextDir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextDir);
			}
		});
		mTextMaxHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextMaxHeight);

			}
		});
		mTextMinHeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextMinHeight);
			}
		});
		mTextPitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextPitch);
			}
		});
		mTextShot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.initKeyboard(mTextShot);
			}
		});

		/* Speed updating */
		mSetSpeed = true;
		// Speed text is accepted when it is above 0 and at most the mission's maximum flight
		// speed. The slider works in tenths, so 5.26 moves it to floor(52.6 + 0.5) = 53. Text out
		// of range is replaced by the current speed to one decimal, with the flag set so that
		// rewrite is skipped.
		mTextSpeed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Consumes a change made by code (or the first one after registration) without
				// parsing it.
				if (mSetSpeed) {
					mSetSpeed = false;
					return;
				}
				float speed;
				try { speed = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
				if (speed > 0 && speed <= mMission.getMaxFlightSpeed()) {
					mMission.setFlightSpeed(speed);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawTextFlight();
					mSeekSpeed.setProgress((int) Math
							.floor(speed * 10.0f + 0.5));
				} else {
					mSetSpeed = true;
					mTextSpeed.setText(String.format("%.1f",
							mMission.getFlightSpeed()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Speed slider: progress is speed times ten. Dragging updates the model and the text live;
		// replanning and saving wait for touch release.
		mSeekSpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				// Runs after replanning so the slider and text show the stored speed; a drag past
				// the maximum therefore ends showing the clamped value.
				updateSpeed();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress set by code, as in updateSpeed or the text watcher, is ignored, which
				// stops the two listeners from feeding each other.
				if (fromUser == false)
					return;

				// Progress 0 would mean speed 0, which the text path also rejects.
				if (progress <= 0)
					return;
				// For example, progress 37 gives 3.7.
				float speed = progress / 10.0f;
				if (speed <= mMission.getMaxFlightSpeed())
					mMission.setFlightSpeed(speed);
				else
					mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
				// Set before setText so the speed watcher does not parse this value back.
				mSetSpeed = true;
				String text = String.format("%.1f", speed);
				mTextSpeed.setText(text);
				// Only the flight text is redrawn while dragging; the route is replanned in
				// onStopTrackingTouch.
				context.drawTextFlight();
			}
		});

		/* Shot */
		mSetShot = true;
		// The shot value is passed to setCameraDirection. A positive integer replans the route,
		// refreshes the speed widgets from the model after planRoutine, moves the slider, saves
		// and redraws. Zero or a negative value puts the current value back into the field.
		mTextShot.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetShot) {
					mSetShot = false;
					return;
				}
				int shot;
				try { shot = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				if (shot > 0) {
					mMission.setCameraDirection(shot);
					mMission.planRoutine();
					updateSpeed();
					mShotBar.setProgress(shot);
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				} else {
					mSetShot = true;
					String text = String.format("%d",
							mMission.getCameraDirection());
					mTextShot.setText(text);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mShotBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Replanning already happened on every drag step, so release only persists.
				mMission.save(context.getApplicationContext());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser == false)
					return;

				// Same value as the progress argument; a position of 0 is ignored, matching the
				// text path.
				int shot = seekBar.getProgress();
				if (shot > 0) {
					mMission.setCameraDirection(shot);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mSetShot = true;
					String text = String.format("%d", shot);
					mTextShot.setText(text);
				}
			}
		});
		/* Height */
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
				if (fromUser == false)
					return;

				// The slider may go past the flight manager's limit. It is snapped back to the
				// limit and a toast shows that limit, and the mission height is left as it was.
				// For example, limit 120 and progress 150 leaves the bar at 120.
				if (progress > mFlightManager.mMaxFlightHeight) {
					progress = mFlightManager.mMaxFlightHeight;
					mHeightBar.setProgress(progress);
					context.showToast(String
							.format(context
									.getString(R.string.flight_height_exceed_limit),
									mFlightManager.mMaxFlightHeight));
				} else if (mMission.setFlightHeight(progress)) {
					// setFlightHeight returns false to refuse a value; in that case the text and
					// route stay as they were.
					mSetHeight = true;
					mTextHeight.setText(String.format("%d", progress));
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}
		});
		mSetHeight = true;
		mTextHeight.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetHeight) {
					mSetHeight = false;
					return;
				}
				// The text is parsed as a float and truncated, so "45.9" becomes 45.
				int height;
				try { height = (int) Float.parseFloat(mTextHeight.getText().toString()); } catch (NumberFormatException e) { return; }
				// Heights from 1 to mMaxFlightHeight pass this check. Anything else puts back the
				// stored height and shows the same limit toast as the slider.
				if (height < 1 || height > mFlightManager.mMaxFlightHeight) {
					mSetHeight = true;
					mTextHeight.setText(String.format("%d",
							(int) mMission.getFlightHeight()));
					context.showToast(String
							.format(context
									.getString(R.string.flight_height_exceed_limit),
									mFlightManager.mMaxFlightHeight));
				} else {
					// The mission can still refuse a height inside the range; the field then
					// reverts without a toast.
					if (mMission.setFlightHeight(height)) {
						mHeightBar.setProgress(height);
						mMission.planRoutine();
						context.drawRoutine(false);
						mMission.save(context.getApplicationContext());
					} else {
						mSetHeight = true;
						mTextHeight.setText(String.format("%d",
								(int) mMission.getFlightHeight()));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		/* H overlap */
		mHorizonOverlapBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mMission.save(context.getApplicationContext());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser == false)
							return;

						// Horizontal overlap is stored in the same whole units as the progress.
						// Values of 0 or 1 are never sent to the mission.
						float f = progress;
						if (f > 1.0f
								&& mMission.setHorizonOverlap(f)) {
							mSetHovp = true;
							mTextHovp.setText(String.format("%d", progress));
							mMission.planRoutine();
							context.drawRoutine(false);
						}
					}
				});
		mSetHovp = true;
		mTextHovp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetHovp) {
					mSetHovp = false;
					return;
				}
				int hovp;
				try { hovp = (int) Float.parseFloat(mTextHovp.getText().toString()); } catch (NumberFormatException e) { return; }
				// Same rule as the slider: the value must be above 1 and accepted by
				// setHorizonOverlap; otherwise the current value, truncated to an int, is written
				// back.
				if ((float) hovp > 1.0f && mMission.setHorizonOverlap((float) hovp)) {
					mHorizonOverlapBar.setProgress(hovp);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				} else {
					hovp = (int) mMission.getHorizonOverlap();
					mSetHovp = true;
					mTextHovp.setText(String.format("%d", hovp));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		/* V overlap */
		mVerticalOverlapBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mMission.save(context.getApplicationContext());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser == false)
							return;

						// Vertical overlap is stored as a fraction of the percent shown, so
						// progress 80 sends 0.8.
						if (mMission.setVerticalOverlap((float) progress / 100)) {
							mSetVovp = true;
							mTextVovp.setText(String.format("%d", progress));
							mMission.planRoutine();
							context.drawRoutine(false);
						}
					}
				});
		mSetVovp = true;
		mTextVovp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetVovp) {
					mSetVovp = false;
					return;
				}
				int vovp;
				try { vovp = (int) Float.parseFloat(mTextVovp.getText().toString()); } catch (NumberFormatException e) { return; }
				// The percent typed is divided by 100 before validation, like the slider path.
				if (mMission.setVerticalOverlap((float) vovp / 100)) {
					mVerticalOverlapBar.setProgress(vovp);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				} else {
					// Converts the stored fraction back to percent, rounded half up, so 0.8 shows 80.
					vovp = (int) (100.0 * mMission.getVerticalOverlap() + 0.5);
					mSetVovp = true;
					mTextVovp.setText(String.format("%d", vovp));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		/* Flight Dir */
		mFlightDirBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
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
				if (fromUser == false)
					return;
				// Each dragged value is written to the text and passed to setFlightDirection, then
				// the route is replanned; saving waits for release.
				mSetDir = true;
				mTextDir.setText(String.format("%d", progress));
				mMission.setFlightDirection(progress);
				mMission.planRoutine();
				context.drawRoutine(false);
			}
		});
		mSetDir = true;
		mTextDir.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetDir) {
					mSetDir = false;
					return;
				}
				int fd;
				try { fd = (int) Float.parseFloat(mTextDir.getText().toString()); } catch (NumberFormatException e) { return; }
				// Zero and negative directions, or any value the mission refuses, restore the
				// stored direction truncated to an int.
				if (fd <= 0 || mMission.setFlightDirection(fd) == false) {
					mSetDir = true;
					mTextDir.setText(String.format("%d",
							(int) mMission.getFlightDirection()));
				} else {
					mFlightDirBar.setProgress(fd);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		/* MaxHeight */
		mMaxHeightBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mMission.save(context.getApplicationContext());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser == false)
							return;

						// setMaxBuildingHeight decides whether the value is valid; a refused
						// position leaves the text and route unchanged.
						if (mMission.setMaxBuildingHeight(progress)) {
							mSetMaxHeight = true;
							mTextMaxHeight.setText(String
									.format("%d", progress));
							mMission.planRoutine();
							context.drawRoutine(false);
						}
					}
				});
		mSetMaxHeight = true;
		mTextMaxHeight.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetMaxHeight) {
					mSetMaxHeight = false;
					return;
				}
				int h;
				try { h = (int) Float.parseFloat(mTextMaxHeight.getText().toString()); } catch (NumberFormatException e) { return; }
				if (mMission.setMaxBuildingHeight(h)) {
					mMaxHeightBar.setProgress(h);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				} else {
					mSetMaxHeight = true;
					// %.0f rounds the stored value, so 12.6 shows 13, whereas updateUI truncates
					// it to 12.
					mTextMaxHeight.setText(String.format("%.0f",
							mMission.getMaxBuildingHeight()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/* MinHeight */
		mMinHeightBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mMission.save(context.getApplicationContext());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser == false)
							return;

						// Same pattern as the maximum height: the mission setter accepts or
						// refuses each position.
						if (mMission.setMinBuildingHeight(progress)) {
							mSetMinHeight = true;
							mTextMinHeight.setText(String
									.format("%d", progress));
							mMission.planRoutine();
							context.drawRoutine(false);
						}
					}
				});
		mSetMinHeight = true;
		mTextMinHeight.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetMinHeight) {
					mSetMinHeight = false;
					return;
				}
				int h;
				try { h = (int) Float.parseFloat(mTextMinHeight.getText().toString()); } catch (NumberFormatException e) { return; }
				if (mMission.setMinBuildingHeight(h)) {
					mMinHeightBar.setProgress(h);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				} else {
					mSetMinHeight = true;
					// The revert rounds with %.0f, like the maximum height field.
					mTextMinHeight.setText(String.format("%.0f",
							mMission.getMinBuildingHeight()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/* Camera Pitch */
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
				if (fromUser == false)
					return;

				// The slider's own range is the only bound on pitch here; the text path checks its
				// range explicitly.
				mSetPitch = true;
				mTextPitch.setText(String.format("%d", progress));
				mMission.setCameraPitch(progress);
				mMission.planRoutine();
				context.drawRoutine(false);
			}
		});
		mSetPitch = true;
		mTextPitch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSetPitch) {
					mSetPitch = false;
					return;
				}
				int fd;
				try { fd = (int) Float.parseFloat(mTextPitch.getText().toString()); } catch (NumberFormatException e) { return; }
				// Typed pitch must be between 0 and 59 inclusive; 60 or more, or a negative value,
				// restores the stored pitch.
				if (fd < 0 || fd >= 60) {
					mSetPitch = true;
					mTextPitch.setText(String.format("%d",
							(int) mMission.getCameraPitch()));
				} else {
					mSeekPitch.setProgress(fd);
					mMission.setCameraPitch(fd);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/* Interval mode */
		mSwitchInterval
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// When accepted, this change runs planMission instead of planRoutine and
						// does not redraw the route.
						if (mMission.setIntervalMode(isChecked ? 1 : 0)) {
							mMission.planMission();
							mMission.save(context.getApplicationContext());
						}
					}
				});

		/* Camera */
		List<String> spinnerItems = new ArrayList<String>();
		CameraModel[] cameras = MissionPlan.cameraModels;
		for (int i = 0; i < cameras.length; i++)
			spinnerItems.add(cameras[i].name);
		spinnerItems.add(context.getString(R.string.custom_camera));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context,
				R.layout.custom_spiner_text_item, spinnerItems);
		spinnerAdapter
				.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		mSpinnerCam.setAdapter(spinnerAdapter);
		mSpinnerCam.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selections made while the ReSpinner reports no open drop-down, such as
				// setSelection from updateUI, are ignored. The flag is cleared first, so each
				// opening handles one pick.
				if (mSpinnerCam.isDropDownMenuShown == false) {
					return;
				}
				mSpinnerCam.setDropDownMenuShown(false);
				// A built-in model is chosen by index. Then the route is replanned and the speed
				// widgets refreshed from the model before redrawing and saving.
				if (position < MissionPlan.cameraModels.length) {
					mMission.setCameraModel(position);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				} else {
					/* Set customized camera only when the license is active */
					if (!mUser.customizeCamera(false)) {
						// When customizeCamera(false) returns false, the selection is moved back
						// to the current camera. An id below 0xFF is mapped to its list index
						// through getCameraIndexById; any other id points at the custom entry.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int type = mMission.getCameraModel().id;
								if (type < 0xFF)
									mSpinnerCam.setSelection(
											MissionPlan
													.getCameraIndexById(type),
											true);
								else
									mSpinnerCam.setSelection(
											MissionPlan.cameraModels.length,
											true);
							}
						});
						context.showToast(context
								.getString(R.string.camera_priv_expired));
					} else {
						// When customizeCamera(false) returns true, picking the custom entry opens
						// the custom camera dialog; nothing here changes the mission directly.
						CustomCameraDialog dlg = new CustomCameraDialog();
						dlg.show(context.getSupportFragmentManager(),
								"Custom camera");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		/* Capture mode on/off */
		mSwitchMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Replanning, saving and redrawing happen only if setCaptureMode accepts the
				// value.
				if (mMission.setCaptureMode(isChecked ? 1 : 0)) {
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
				// The interval switch is disabled whenever capture mode is on, whether or not the
				// mission accepted the change.
				mSwitchInterval.setEnabled(!isChecked);
			}
		});

		/* Point/act mode on/off */
		mSwitchAct = (Switch) view.findViewById(R.id.switchAct);
		mSwitchAct.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Point mode can change the planned speed as read back by updateSpeed, so the
				// speed widgets are refreshed after planRoutine.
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
	 * Copies the model's speed into both speed widgets, with the slider in tenths and rounded half
	 * up (4.96 gives 50). The flag is set before setText so the watcher does not apply the text
	 * again.
	 */
	private void updateSpeed() {
		float speed = mMission.getFlightSpeed();
		mSeekSpeed.setProgress((int) Math.floor(speed * 10.0 + 0.5));
		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", speed));
	}

	/**
	 * Copies every mission value into the widgets. setProgress here is not from the user, so
	 * slider listeners return at once. Each setText is preceded by its flag, so the watchers skip
	 * the text written here and do not apply it to the mission again.
	 */
	public void updateUI() {
		int type = mMission.getCameraModel().id;
		if (type < 0xFF)
			mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(type), true);
		else
			mSpinnerCam.setSelection(MissionPlan.cameraModels.length);
		// Pitch, speed, height, overlaps and direction are truncated to ints for display, except
		// vertical overlap and speed, which are rounded.
		mSeekPitch.setProgress((int) mMission.getCameraPitch());
		mSetPitch = true;
		mTextPitch.setText(String.format("%d", (int) mMission.getCameraPitch()));

		mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed()
				* 10.0 + 0.5));
		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

		mHeightBar.setProgress((int) mMission.getFlightHeight());
		mSetHeight = true;
		mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
		mHorizonOverlapBar.setProgress((int) mMission.getHorizonOverlap());
		mSetHovp = true;
		mTextHovp
				.setText(String.format("%d", (int) mMission.getHorizonOverlap()));
		// Fraction to percent, rounded half up: 0.695 gives 70.
		mVerticalOverlapBar
				.setProgress((int) (100.0 * mMission.getVerticalOverlap() + 0.5));
		mSetVovp = true;
		mTextVovp.setText(String.format("%d",
				(int) (100.0 * mMission.getVerticalOverlap() + 0.5)));
		mFlightDirBar.setProgress((int) mMission.getFlightDirection());
		mSetDir = true;
		mTextDir.setText(String.format("%d", (int) mMission.getFlightDirection()));
		// Switch.setChecked calls the checked-change listener when the state actually changes, so
		// these lines can run setCaptureMode, setIntervalMode and setPointMode again with the
		// stored values.
		mSwitchMode.setChecked(mMission.getCaptureMode() == 1 ? true : false);
		mSwitchInterval.setChecked(mMission.getIntervalMode() == 1 ? true
				: false);
		// The text is set before the slider; the slider listener returns early because the change
		// is not from the user.
		mSetShot = true;
		mTextShot.setText(String.format("%d", mMission.getCameraDirection()));
		mShotBar.setProgress(mMission.getCameraDirection());
		mMaxHeightBar.setProgress((int) mMission.getMaxBuildingHeight());
		mSetMaxHeight = true;
		mTextMaxHeight.setText(String.format("%d",
				(int) mMission.getMaxBuildingHeight()));
		mMinHeightBar.setProgress((int) mMission.getMinBuildingHeight());
		mSetMinHeight = true;
		mTextMinHeight.setText(String.format("%d",
				(int) mMission.getMinBuildingHeight()));
		mSwitchAct.setChecked(mMission.getPointMode() == 1 ? true : false);
	}
}
