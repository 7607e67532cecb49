/*
 * Builds the panorama capture settings panel and keeps each seek bar, its paired text field and
 * the mission plan in step. Each setting has one init method that wires a seek bar listener and a
 * text watcher to the same mission setter. When the setter accepts a value, the handler mirrors it
 * into the other widget, re-runs planRoutine and redraws the route through the activity.
 * Programmatic setText calls raise a per-field flag first, so the watcher skips that one echo
 * instead of treating it as user input. updateUI pulls every value back from the mission after the
 * camera changes.
 */
package com.garvavio.rockycapture;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

public class PanoConfigView
{
	/**
	 * One-shot echo flags, one per text field. Code sets a flag to true just before it calls
	 * setText itself. The field's watcher then sees the flag, clears it and returns, so the
	 * mission is not written back with its own value.
	 */
	private boolean		mSetSpeed = false;
	private boolean		mSetHeight = false;
	private boolean 	mSetRows = false;
	private boolean		mSetCols = false;
	private boolean 	mSetWaitBefore = false;
	private boolean 	mSetWaitAfter = false;
	private boolean 	mSetMaxPitch = false;
	private boolean		mSetOrthoNum = false;
	private boolean		mSetDist = false;
	
	/**
	 * Root of the inflated config_pano_capture layout, inflated with no parent. Every widget below
	 * is looked up inside it.
	 */
	public View 		view = null;
	/**
	 * Mission plan taken from CaptureApplication when the object is built. Every handler in this
	 * class reads its limits from it and writes accepted values into it, then calls planRoutine
	 * and save.
	 */
	MissionPlan			mMission = CaptureApplication.getMissionPlanInstance();
	CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
	PhotoMetricUser 	mUser = CaptureApplication.getUserInstance();
	/**
	 * Owning activity. It supplies strings, toasts, the on-screen keyboard (initKeyboard) and
	 * route redraws (drawRoutine, drawTextFlight).
	 */
	CaptureActivity context;

	final SeekBar mSeekHeight;
	final EditText mTextHeight;
	final SeekBar mSeekRows;
	final EditText mTextRows;
	final SeekBar mSeekCols;
	final EditText mTextCols;
	final SeekBar mSeekWaitBefore;
	final EditText mTextWaitBefore;
	
	final SeekBar mSeekWaitAfter;
	final EditText mTextWaitAfter;
	final SeekBar mSeekMaxPitch;
	final EditText mTextMaxPitch;
	final SeekBar mSeekOrthoNum;
	final EditText mTextOrthoNum;
	
	final SeekBar mSeekDist;
	final EditText mTextDist;
	
	final SeekBar mSeekSpeed;
	final EditText mTextSpeed;
	/**
	 * Camera picker. Its isDropDownMenuShown flag tells a selection the user made apart from one
	 * set by code.
	 */
	final ReSpinner mSpinnerCam;
	
	/**
	 * Looks up all widgets first, because the final fields must be assigned before the init
	 * methods attach listeners to them. The init methods only wire listeners; the widgets get
	 * their values when updateUI is called.
	 */
	public PanoConfigView(CaptureActivity ctx)
	{
		context = ctx;
		view = LayoutInflater.from(context).inflate(R.layout.config_pano_capture, null);

		mSeekHeight = (SeekBar) view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText) view.findViewById(R.id.textHeight);
		mSeekRows = (SeekBar) view.findViewById(R.id.seekRows);
		mTextRows = (EditText) view.findViewById(R.id.textRows);
		mSeekCols = (SeekBar) view.findViewById(R.id.seekCols);
		mTextCols = (EditText) view.findViewById(R.id.textCols);
		mSeekWaitBefore = (SeekBar) view.findViewById(R.id.seekWaitBefore);
		mTextWaitBefore = (EditText) view.findViewById(R.id.textWaitBefore);
        mSeekWaitAfter = (SeekBar) view.findViewById(R.id.seekWaitAfter);
        mTextWaitAfter = (EditText) view.findViewById(R.id.textWaitAfter);
        mSeekMaxPitch = (SeekBar) view.findViewById(R.id.seekMaxPitch);
        mTextMaxPitch = (EditText) view.findViewById(R.id.textMaxPitch);
        mSeekOrthoNum = (SeekBar) view.findViewById(R.id.seekOrthoNum);
        mTextOrthoNum = (EditText) view.findViewById(R.id.textOrthoNum);
        
        mSeekDist = (SeekBar) view.findViewById(R.id.seekDist);
        mTextDist = (EditText) view.findViewById(R.id.textDist);
        
        mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
        mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
        
		mSpinnerCam = (ReSpinner) view.findViewById(R.id.spinnerCam);
        
        // In mission mode 2 the distance row is hidden. Its listeners are still attached by
        // initDist.
        if(mMission.getMissionMode() == 2)
        {
        	view.findViewById(R.id.layoutDist).setVisibility(View.GONE);
        }
		initSpeed();
		initHeight();
		initRows();
		initCols();
        initMaxPitch();
        initOrthoNum();
        initDist();
        initWaitAfter();
		initWaitBefore();
		initCamera();
	}
	
	/**
	 * Wires the flight speed field, which holds decimal text, and its seek bar, which counts
	 * tenths. Unlike the other fields, this text field is not made unfocusable here.
	 */
	private void initSpeed()
	{
		mTextSpeed.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextSpeed);
			}
		});
		
		// flight speed
		mSetSpeed = true;
		mTextSpeed.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// The flag starts true, so the first text change after wiring is treated as
				// programmatic and ignored.
				if (mSetSpeed)
				{
					mSetSpeed = false;
					return;
				}
				float speed;
				try
				{
					// Commas become dots before parsing, so "4,5" is read as 4.5. Text that still
					// fails to parse is ignored and the mission is left as it was.
					speed = Float.parseFloat(s.toString().replace(',', '.'));
				}
				catch (NumberFormatException e)
				{
					return;
				}
				// The accepted range is greater than 0 and at most getMaxFlightSpeed. A parsed
				// "NaN" fails both comparisons, so it is rejected too. On rejection the field is
				// reset to the mission's current speed, and the flag keeps that reset from being
				// parsed again.
				if (!(speed > 0 && speed <= mMission.getMaxFlightSpeed()))
				{
					mSetSpeed = true;
					mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
					return;
				}
				mMission.setFlightSpeed(speed);
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				context.drawTextFlight();
				// Rounds to tenths for the bar. For example, 4.25 gives 42.5 + 0.5 = 43.0, which
				// floors to progress 43. A progress set by code arrives with fromUser false, so
				// the bar listener ignores it.
				mSeekSpeed.setProgress((int) Math.floor(speed * 10 + 0.5));
			}
		});
		mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				
				// Progress 0 would mean a speed of 0, so it is skipped and the mission keeps its
				// previous speed.
				if(progress <= 0)
				{
					return;
				}

				// Progress counts tenths, so 37 gives 3.7. A value above the mission maximum is
				// stored as the maximum.
				float speed = progress / 10.0f;
				if (speed > mMission.getMaxFlightSpeed())
					mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
				else
					mMission.setFlightSpeed(speed);
				// Raises the flag before setText so the watcher skips this echo.
				mSetSpeed = true;
				String speedText = String.format("%.1f", speed);
				mTextSpeed.setText(speedText);
				context.drawTextFlight();
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// Replanning and saving wait until the drag ends, so one drag writes once. updateSpeed
			// then shows the speed the mission now holds.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				updateSpeed();
			}

		});
	}
	
	private void initHeight()
	{
		// The field is made unfocusable, so a tap does not open the system keyboard. The click
		// listener passes the field to the activity's initKeyboard instead. The other integer
		// fields below are set up the same way.
		mTextHeight.setFocusable(false);
		mTextHeight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextHeight);
			}
		});
		mSeekHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if(!fromUser)
					return;
				// A bar value above the flight manager limit is pulled back and the limit is
				// applied. The user gets a toast naming the limit.
				int maxHeight = mFlightManager.mMaxFlightHeight;
				// Clamping with setProgress from code raises a second onProgressChanged with
				// fromUser false, and that call returns at once.
				if (progress > maxHeight)
				{
					progress = maxHeight;
					mSeekHeight.setProgress(progress);
					String promptText = String
							.format(context.getString(R.string.flight_height_exceed_limit), maxHeight);
					context.showToast(promptText);
				}
				// The field is updated only when setFlightHeight returns true. updateSpeed runs
				// after planRoutine so the speed widgets show the speed as it stands after
				// replanning.
				if (mMission.setFlightHeight(progress))
				{
					mSetHeight = true;
					mTextHeight.setText(String.format("%d", progress));
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// A height drag is saved once, when the touch ends.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
		mSetHeight = true;
		mTextHeight.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetHeight)
				{
					mSetHeight = false;
					return;
				}
				// Reads the field itself, which holds the same text as s.
				String heightText = mTextHeight.getText().toString();
				float heightFloat;
				try { heightFloat = Float.parseFloat(heightText); } catch (NumberFormatException e) { return; }
				// Decimal text is truncated toward zero, so "12.7" becomes 12.
				int height = (int)heightFloat;
				// A height below 1 or above mFlightManager.mMaxFlightHeight restores the mission's
				// height and shows the limit toast.
				if ((height < 1) || (height > mFlightManager.mMaxFlightHeight))
				{
					mSetHeight = true;
					String s1 = String.format("%d", (int) mMission.getFlightHeight());
					mTextHeight.setText(s1);
					String promptText = String
							.format(context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight);
					context.showToast(promptText);
					return;
				}
				if (mMission.setFlightHeight(height))
				{
					mSeekHeight.setProgress(height);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else
				{
					// setFlightHeight refused a height inside that range. The field goes back to
					// the stored height without a toast.
					mSetHeight = true;
					String s1 = String.format("%d", (int) mMission.getFlightHeight());
					mTextHeight.setText(s1);
				}
			}
		});
	}
	
	private void initRows()
	{
		mTextRows.setFocusable(false);
		mTextRows.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextRows);
			}
		});
		
		// rows
		mSetRows = true;
		mTextRows.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetRows)
				{
					mSetRows = false;
					return;
				}
				int rows;
				try { rows = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				// The typed value is passed to setIntervalMode unchecked, and that setter decides
				// whether it is accepted. A refused value leaves the text as typed and the bar
				// unchanged.
				if (mMission.setIntervalMode(rows))
				{
					mSeekRows.setProgress(rows);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekRows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Progress 0 is never passed to the setter from the bar, although the text path
				// does not apply this check.
				if (progress > 0)
				{
					if (mMission.setIntervalMode(progress))
					{
						mSetRows = true;
						String rowsText = String.format("%d", progress);
						mTextRows.setText(rowsText);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// Saves once at the end of the drag; planRoutine already ran on each accepted step.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}
	
	private void initCols()
	{
		mTextCols.setFocusable(false);
		mTextCols.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextCols);
			}
		});

		// cols
		mSetCols = true;
		mTextCols.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetCols)
				{
					mSetCols = false;
					return;
				}
				int cols;
				try { cols = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				// Same pattern as rows, using setCameraDirection. A refused value leaves both the
				// mission and the bar as they were.
				if (mMission.setCameraDirection(cols))
				{
					mSeekCols.setProgress(cols);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekCols.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Progress 0 from the bar is skipped here as well.
				if (progress > 0)
				{
					if (mMission.setCameraDirection(progress))
					{
						mSetCols = true;
						String colsText = String.format("%d", progress);
						mTextCols.setText(colsText);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}

	private void initWaitBefore()
	{
		mTextWaitBefore.setFocusable(false);
		mTextWaitBefore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextWaitBefore);
			}
		});

		// wait before
		mSetWaitBefore = true;
		mTextWaitBefore.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetWaitBefore)
				{
					mSetWaitBefore = false;
					return;
				}
				int waitBefore;
				try { waitBefore = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				// The field holds thousandths. "250" is passed to setHorizonOverlap as 0.25, and
				// the bar is given 250.
				if (mMission.setHorizonOverlap((float)waitBefore/1000))
				{
					mSeekWaitBefore.setProgress(waitBefore);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekWaitBefore.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Zero is allowed here, unlike rows and cols, so the bar can pass an overlap of
				// 0.0.
				if (progress >= 0)
				{
					if (mMission.setHorizonOverlap((float)progress/1000))
					{
						mSetWaitBefore = true;
						String waitText = String.format("%d", progress);
						mTextWaitBefore.setText(waitText);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}
	
	private void initWaitAfter()
	{
		mTextWaitAfter.setFocusable(false);
		mTextWaitAfter.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextWaitAfter);
			}
		});

		// wait after
		mSetWaitAfter = true;
		mTextWaitAfter.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetWaitAfter)
				{
					mSetWaitAfter = false;
					return;
				}
				int waitAfter;
				try { waitAfter = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				// Same thousandths scale as the previous setting, but stored with
				// setVerticalOverlap. "80" becomes 0.08.
				if (mMission.setVerticalOverlap((float)waitAfter/1000))
				{
					mSeekWaitAfter.setProgress(waitAfter);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekWaitAfter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Progress 0 is allowed and gives 0.0.
				if (progress >= 0)
				{
					if (mMission.setVerticalOverlap((float)progress/1000))
					{
						mSetWaitAfter = true;
						String waitText = String.format("%d", progress);
						mTextWaitAfter.setText(waitText);
						mMission.planRoutine();
						context.drawRoutine(false);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}
	
	private void initMaxPitch()
	{
		mTextMaxPitch.setFocusable(false);
		mTextMaxPitch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextMaxPitch);
			}
		});

		// max pitch
		mSetMaxPitch = true;
		mTextMaxPitch.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetMaxPitch)
				{
					mSetMaxPitch = false;
					return;
				}
				int height;
				try { height = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				
				// The whole number is passed to setMaxBuildingHeight as it is. The bar is updated
				// only if the setter accepts it.
				if (mMission.setMaxBuildingHeight(height))
				{
					mSeekMaxPitch.setProgress(height);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekMaxPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// The bar does not check its own range here; every user-driven progress, including
				// 0, is offered to setMaxBuildingHeight.
				if (mMission.setMaxBuildingHeight(progress))
				{
					mSetMaxPitch = true;
					String heightText = String.format("%d", progress);
					mTextMaxPitch.setText(heightText);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}
	
	

	private void initOrthoNum()
	{
		mTextOrthoNum.setFocusable(false);
		mTextOrthoNum.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextOrthoNum);
			}
		});

		// ortho number
		mSetOrthoNum = true;
		mTextOrthoNum.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetOrthoNum)
				{
					mSetOrthoNum = false;
					return;
				}
				int num;
				try { num = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				
				// setPointMode takes the parsed integer directly and decides whether to accept it.
				if (mMission.setPointMode(num))
				{
					mSeekOrthoNum.setProgress(num);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekOrthoNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Every user-driven progress is offered to setPointMode, and the text mirrors only
				// accepted values.
				if (mMission.setPointMode(progress))
				{
					mSetOrthoNum = true;
					String numText = String.format("%d", progress);
					mTextOrthoNum.setText(numText);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}
		});
	}
	
	private void initDist()
	{
		mTextDist.setFocusable(false);
		mTextDist.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				context.initKeyboard(mTextDist);
			}
		});

		// move distance
		mSetDist = true;
		mTextDist.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (mSetDist)
				{
					mSetDist = false;
					return;
				}
				int dist;
				try { dist = Integer.parseInt(s.toString()); } catch (NumberFormatException e) { return; }
				
				// The distance field is passed to setHalfBeeLength as a whole number.
				if (mMission.setHalfBeeLength(dist))
				{
					mSeekDist.setProgress(dist);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
			}
		});
		mSeekDist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (!fromUser)
					return;
				// Accepted progress is echoed into the text field behind the flag, then the route
				// is replanned and redrawn.
				if (mMission.setHalfBeeLength(progress))
				{
					mSetDist = true;
					String distText = String.format("%d", progress);
					mTextDist.setText(distText);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mMission.save(context.getApplicationContext());
			}

		});
	}
	
	/**
	 * Fills the spinner with the built-in camera model names in MissionPlan.cameraModels order. A
	 * spinner position therefore equals the model's index in that array.
	 */
	private void initCamera()
	{
		List<String> cameraList = new ArrayList<String>();
		CameraModel[] cameraModels = MissionPlan.cameraModels;
		for (int i = 0; i < cameraModels.length; ++i)
		{
			cameraList.add(cameraModels[i].name);
		}
		String otherCamera = context.getString(R.string.custom_camera);
		// The custom camera entry is appended last, so its position equals cameraModels.length.
		cameraList.add(otherCamera);
		ArrayAdapter<String> camAdapter = new ArrayAdapter<String>(context, R.layout.custom_spiner_text_item, cameraList);
		// 设置应用于扩展菜单布局，意味着spinner选择菜单的布局样式。
		camAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

		mSpinnerCam.setAdapter(camAdapter);
		mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id)
			{
				// Selections made while the drop-down is closed, such as setSelection calls from
				// updateUI, are ignored. The flag is cleared right away so later selections made
				// by code are ignored too.
				if (!mSpinnerCam.isDropDownMenuShown)
				{
					return;
				}
				mSpinnerCam.setDropDownMenuShown(false);
				// A built-in model is stored by index. updateUI then refreshes every widget,
				// because replanning may change values that other widgets show.
				if (position < MissionPlan.cameraModels.length)
				{
					mMission.setCameraModel(position);
					mMission.planRoutine();
					updateUI();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else if(!mUser.customizeCamera(false))
				{
					// customizeCamera(false) returned false. The spinner is moved back to the
					// camera the mission still holds, and an expiry toast is shown.
					context.runOnUiThread(new Runnable(){
						public void run()
						{
							// Ids below 0xFF are looked up by getCameraIndexById. Any other id
							// selects the custom entry at position cameraModels.length.
							int cameraId = mMission.getCameraModel().id;
							if(cameraId < 0xFF)
							{
								mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cameraId),true);
							}
							else
							{
								mSpinnerCam.setSelection(MissionPlan.cameraModels.length,true);
							}
						}
					});
					context.showToast(context.getString(R.string.camera_priv_expired));
				}
				else
				{
					// Otherwise the custom camera dialog is opened. This handler does not change
					// the mission or the widgets for that choice.
					CustomCameraDialog customCameraDlg = new CustomCameraDialog();
					customCameraDlg.show(context.getSupportFragmentManager(), "Custom camera");
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
	
	/**
	 * Pushes the mission's stored speed into the bar and the text field. The flag is raised before
	 * setText, so the watcher does not feed the value back.
	 */
	private void updateSpeed()
	{
		float speed = mMission.getFlightSpeed();
		// Rounds to the nearest tenth. A speed of 6.04 gives 60.4 + 0.5 = 60.9, which floors to
		// 60.
		int speed10th = (int) Math.floor(speed * 10.0 + 0.5);
		mSeekSpeed.setProgress(speed10th);
		mSetSpeed = true;
		String speedText = String.format("%.1f", speed);
		mTextSpeed.setText(speedText);
	}
	/**
	 * Rewrites every widget from the mission. For each pair it sets the bar from code (fromUser
	 * false, so the listener returns), raises the flag, and then sets the text so the watcher
	 * skips it. The camera spinner selection is made while its drop-down flag is normally false,
	 * so no handler runs.
	 */
	public void updateUI()
	{
		int cameraId = mMission.getCameraModel().id;
		if(cameraId < 0xFF)
		{
			mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cameraId),true);
		}
		else
		{
			// The custom entry is selected here without the animate argument that the built-in
			// branch passes.
			mSpinnerCam.setSelection(MissionPlan.cameraModels.length);
		}
		mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed() * 10.0 + 0.5));
		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
		mSeekHeight.setProgress((int) mMission.getFlightHeight());
		mSetHeight = true;
		mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
		// Overlaps are stored as fractions and shown in thousandths, rounded. For example, 0.7555
		// gives 755.5 + 0.5 = 756.0, which becomes 756.
		int horizonOverlap = (int) (mMission.getHorizonOverlap() * 1000.0 + 0.5);
		mSeekWaitBefore.setProgress(horizonOverlap);
		mSetWaitBefore = true;
		mTextWaitBefore.setText(String.format("%d", horizonOverlap));
		int verticalOverlap = (int)(mMission.getVerticalOverlap() * 1000.0 + 0.5);
		mSeekWaitAfter.setProgress(verticalOverlap);
		mSetWaitAfter = true;
		mTextWaitAfter.setText(String.format("%d", verticalOverlap));
		int interval = mMission.getIntervalMode();
		mSeekRows.setProgress(interval);
		mSetRows = true;
		mTextRows.setText(String.format("%d", interval));
		int dir = mMission.getCameraDirection();
		mSeekCols.setProgress(dir);
		mSetCols = true;
		mTextCols.setText(String.format("%d", dir));
		// The building height and distance values are rounded to the nearest whole number for
		// display. A stored 29.6 shows as 30.
		int maxPitch = (int)(mMission.getMaxBuildingHeight()+0.5);
		mSeekMaxPitch.setProgress(maxPitch);
		mSetMaxPitch = true;
		mTextMaxPitch.setText(String.format("%d", maxPitch));
		int orthomNum = mMission.getPointMode();
		mSeekOrthoNum.setProgress(orthomNum);
		mSetOrthoNum = true;
		mTextOrthoNum.setText(String.format("%d", orthomNum));
		int dist = (int)(mMission.getHalfBeeLength()+0.5);
		mSeekDist.setProgress(dist);
		mSetDist = true;
		mTextDist.setText(String.format("%d", dist));
	}
}
