/*
 * Builds the strip-mission settings panel by inflating config_strip_mission and tying each
 * parameter's seek bar and text box to the shared MissionPlan, so that both widgets in a pair show
 * the same value. A user change on either widget goes through a MissionPlan setter. When the
 * setter accepts it, the route is replanned and the activity redraws it; typed values are saved at
 * once, while drags save only when the finger is released. Before code writes a text box, it sets
 * that box's mSet flag, so the box's TextWatcher skips exactly one change instead of sending the
 * value back to the plan. updateUI copies the stored plan into every widget and resyncs the panel
 * after the plan changes elsewhere.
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
 * Holds no parameter values itself: everything is read from and written to the MissionPlan taken
 * from CaptureApplication, and the boolean fields only guard the text watchers.
 */
public class StripCaptureConfigView {
    CaptureActivity context;
	/**
	 * Each mSet flag belongs to one text box. It is set just before code writes that box, and the
	 * box's watcher clears it and returns on the next change, so programmatic text never reaches
	 * the mission setters or triggers a second replan.
	 */
	private boolean mSetPrecise = false;
	private boolean mSetSpeed = false;
	private boolean mSetHeight = false;
	private boolean mSetHovp = false;
	private boolean mSetVovp = false;
	private boolean mSetFlightDir = false;
	private boolean mSetMaxHeight = false;
	private boolean mSetMinHeight = false;
	private boolean mSetPitch = false;
	/**
	 * Root of the inflated layout. It is inflated with a null parent, so it is not attached to any
	 * view hierarchy here.
	 */
	public View view = null;
    
    /**
     * Field initializers run before the constructor body, so these shared instances are fetched
     * once per panel, and every listener below works on the same objects.
     */
    MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    PhotoMetricUser mUser = CaptureApplication.getUserInstance();

    final SeekBar mHeightBar; // 飞行高度滑块
    final EditText mTextHeight; // 飞行高度文本框
    final SeekBar mHorizonOverlapBar; // 水平航向重叠率滑块
    final EditText mTextHovp; // 水平航向重叠率文本框
    final SeekBar mVerticalOverlapBar;		// 垂直航向重叠率滑块
    final EditText mTextVovp;		// 垂直航向重叠率文本框
    final Switch mSwitchDir; // 相机方向开关
    final SeekBar mMinHeightBar;// 建筑最小高度滑块
    final SeekBar mFlightDirBar; // 飞行方向滑块
    final SeekBar mMaxHeightBar; // 建筑最大高度滑块
    final EditText mTextMinHeight;
    final EditText mTextFlightDir; // 飞行方向文本框
    final EditText mTextMaxHeight;
    final ReSpinner mSpinnerCam;	//相机型号
    final SeekBar mSeekSpeed;       // 飞行速度滑块
    final EditText mTextSpeed; // 飞行速度文本框
    final Switch mSwitchMode;	// 增强模式开关
    final SeekBar mSeekPitch;		// 相机俯仰滑块
    final EditText mTextPitch;		// 相机俯仰文本框
    final Switch mSwitchInterval;	// 定时拍摄模式开关
    final SeekBar mPreciseBar;		// 航线精度滑块
    final EditText mTextPrecise;    // 航线精度文本框

    public StripCaptureConfigView(CaptureActivity context)
    {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.config_strip_mission,null);

        mHeightBar = ((SeekBar) view.findViewById(R.id.seekHeight));
        mTextHeight = ((EditText) view.findViewById(R.id.textHeight));
        mHorizonOverlapBar = ((SeekBar) view.findViewById(R.id.seekHovp));
        mTextHovp = ((EditText) view.findViewById(R.id.textHovp));
        mVerticalOverlapBar = ((SeekBar) view.findViewById(R.id.seekVovp));
        mTextVovp = ((EditText) view.findViewById(R.id.textVovp));
        mSwitchDir = ((Switch) view.findViewById(R.id.switchDir));
        mMinHeightBar = ((SeekBar) view.findViewById(R.id.seekMinHeight));
        mFlightDirBar = ((SeekBar) view.findViewById(R.id.seekDir));
        mMaxHeightBar = ((SeekBar) view.findViewById(R.id.seekMaxHeight));
        mTextMinHeight = ((EditText) view.findViewById(R.id.textMinHeight));
        mTextFlightDir = ((EditText) view.findViewById(R.id.textDir));
        mTextMaxHeight = ((EditText) view.findViewById(R.id.textMaxHeight));
        mSpinnerCam = ((ReSpinner) view.findViewById(R.id.spinnerCam));
        mSeekSpeed = ((SeekBar) view.findViewById(R.id.seekSpeed));
        mTextSpeed = ((EditText) view.findViewById(R.id.textSpeed));
        mSwitchMode = ((Switch) view.findViewById(R.id.switchMode));
        mSeekPitch = ((SeekBar) view.findViewById(R.id.seekPitch));
        mTextPitch = ((EditText) view.findViewById(R.id.textPitch));
        mSwitchInterval = ((Switch) view.findViewById(R.id.switchInterval));
        mPreciseBar = ((SeekBar) view.findViewById(R.id.seekPrecise));
        mTextPrecise = ((EditText) view.findViewById(R.id.textPrecise));
		
        // 使文本框没有焦点
        mTextPrecise.setFocusable(false);
        mTextHeight.setFocusable(false);
        mTextSpeed.setFocusable(false);
        mTextHovp.setFocusable(false);
        mTextVovp.setFocusable(false);
        mTextFlightDir.setFocusable(false);
        mTextMaxHeight.setFocusable(false);
        mTextPitch.setFocusable(false);
        mTextMinHeight.setFocusable(false);
        
        mTextHeight.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextHeight);
            }
        });
        mTextSpeed.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextSpeed);
            }
        });
        mTextHovp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextHovp);
            }
        });
        mTextVovp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextVovp);
            }
        });
        mTextFlightDir.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextFlightDir);
            }
        });
        mTextMaxHeight.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextMaxHeight);
            }
        });
        mTextMinHeight.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextMinHeight);
            }
        });
        mTextPitch.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextPitch);
            }
        });
        mTextPrecise.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StripCaptureConfigView.this.context.initKeyboard(mTextPrecise);
            }
        });
		
		// The DEM precision row is removed from the layout when the plan has no DEM. updateUI
		// separately enables or disables the row's widgets depending on whether the DEM tile is
		// empty.
		if(!mMission.hasDem())
		{
            view.findViewById(R.id.layoutPrecise).setVisibility(View.GONE);
		}
		
        // 改变航线精度
        mSetPrecise = true;
        mTextPrecise.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                // Skips the single change caused by code writing this box, such as the precision
                // bar handler below or updateUI.
                if(mSetPrecise)
                {
                    mSetPrecise = false;
                    return;
                }
                
                // This parses the whole field, not just the edited range. Text that is not yet a
                // number, such as an empty field or a lone sign, is ignored.
                if(!isNumber(s)) return;
                float precise = Float.parseFloat(s.toString());
                // setDemPrecise decides whether the value is accepted. A rejected value leaves the
                // box as typed. An accepted one moves the bar to its ceiling, so typing 2.3 puts
                // the bar on 3 even though 2.3 was passed to the plan.
                if(mMission.setDemPrecise(precise))
                {
                    // A bar set from code reaches its listener with fromUser false, so this does
                    // not loop back into the text box.
                    mPreciseBar.setProgress((int) Math.ceil(precise));
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawRoutine(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
        // Saving happens only on release, while each accepted step during a drag replans and
        // redraws the route immediately.
        mPreciseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

                if(mMission.setDemPrecise(progress))
                {
                    mSetPrecise = true;
                    // The flag is set before writing the box so that its watcher does not parse
                    // this integer again and call setDemPrecise a second time.
                    String str = String.format("%d", progress);
                    mTextPrecise.setText(str);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }
        });

        // 改变航线速度
        mSetSpeed = true;
        mTextSpeed.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetSpeed)
                {
                    mSetSpeed = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                float speed = Float.parseFloat(s.toString());
                // Accepts speeds above 0 up to the plan's maximum. Anything else, including 0, a
                // negative value or NaN (since NaN > 0 is false), rewrites the box with the stored
                // speed to one decimal.
                if(speed > 0 && speed <= mMission.getMaxFlightSpeed())
                {
                    mMission.setFlightSpeed(speed);
                    mMission.planRoutine();
                    mMission.save(context.getApplicationContext());
                    context.drawTextFlight();
                    // The bar counts tenths: a typed 5.74 gives floor(57.4+0.5)=57, so the bar
                    // shows 5.7 while 5.74 was passed to setFlightSpeed.
                    mSeekSpeed.setProgress((int) Math.floor(10*speed+0.5));
                }
                else
                {
                    // Set before the corrective setText so that the reset text does not run this
                    // validation again.
                    mSetSpeed = true;
                    String f = String.format("%.1f", mMission.getFlightSpeed());
                    mTextSpeed.setText(f);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
        // 飞行速度滑块
        mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // For speed, the route is replanned and saved only on release. updateSpeed then
            // rewrites the bar and the box from the stored speed, which shows the clamped maximum
            // if the drag went past it.
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mMission.planRoutine();
                mMission.save(context.getApplicationContext());
                updateSpeed();
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                if(!fromUser) return;
                // Progress 0 is ignored, so the bar never sets a zero speed. Progress 57 means
                // 5.7.
                if(progress <= 0) return;
                float speed = progress/10.0f;
                // Past the maximum, the plan gets the maximum, yet the box below still shows the
                // dragged value until release calls updateSpeed.
                if(speed <= mMission.getMaxFlightSpeed())
                {
                    mMission.setFlightSpeed(speed);
                }
                else
                {
                    mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
                }
                mSetSpeed = true;
                String str = String.format("%.1f", speed);
                mTextSpeed.setText(str);
                context.drawTextFlight();
            }
        });
		
        // 改变飞行高度
        mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

                // Heights are whole bar units capped by the flight manager's mMaxFlightHeight.
                // Dragging to 150 with a cap of 120 snaps the bar back to 120 and shows the limit
                // toast, and the plan is not changed in that call.
                if(progress > mFlightManager.mMaxFlightHeight)
                {
                    progress = mFlightManager.mMaxFlightHeight;
                    // Moving the bar from code here re-enters this listener with fromUser false,
                    // which returns at once.
                    mHeightBar.setProgress(progress);
                    context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
                                mFlightManager.mMaxFlightHeight));
                }
                else if(progress <= mFlightManager.mMaxFlightHeight)
                {
                    mMission.setFlightHeight(progress);
                    mSetHeight = true;
                    String str = String.format("%d", progress);
                    mTextHeight.setText(str);
                    mMission.planRoutine();
                    // updateSpeed follows planRoutine so the speed widgets show whatever speed the
                    // plan holds after replanning.
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }
        });

        // 改变飞行高度
        mSetHeight = true;
        mTextHeight.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetHeight)
                {
                    mSetHeight = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                // The box content is parsed and truncated toward zero, so 12.9 becomes 12, and 0.5
                // becomes 0, which then fails the lower bound of 1.
                int height = (int) Float.parseFloat(mTextHeight.getText().toString());
                // Out-of-range input resets the box to the stored height and shows the limit
                // toast. An in-range value that setFlightHeight rejects leaves the box as typed.
                if(height >= 1 && height <= mFlightManager.mMaxFlightHeight)
                {
                    if(mMission.setFlightHeight(height))
                    {
						mHeightBar.setProgress(height);
						mMission.planRoutine();
						updateSpeed();
						context.drawRoutine(false);
						mMission.save(context.getApplicationContext());
                    }
                }
				else
				{
					mSetHeight = true;
					String f = String.format("%d", (int) mMission.getFlightHeight());
                    mTextHeight.setText(f);
					context.showToast(String.format(context.getString(R.string.flight_height_exceed_limit),
								mFlightManager.mMaxFlightHeight));
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        // 改变水平航向重叠率
        mHorizonOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;
				
                // The bar and the box use whole percent, while the plan takes a fraction: 75 is
                // passed as 0.75.
                if(mMission.setHorizonOverlap(progress/100.0f))
                {
                    mSetHovp = true;
                    String str = String.format("%d", progress);
                    mTextHovp.setText(str);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }
        });

        // 改变水平航向重叠率
        mSetHovp = true;
        mTextHovp.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetHovp)
                {
                    mSetHovp = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                // Truncation means a typed 75.9 is tried as 75 percent, that is 0.75.
                int hovp = (int) Float.parseFloat(mTextHovp.getText().toString());
                if(mMission.setHorizonOverlap(hovp/100.0f))
				{
					mHorizonOverlapBar.setProgress(hovp);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else
				{
					// On rejection, the text is reset to the stored overlap in whole percent,
					// rounded as in updateUI.
					hovp = (int)(mMission.getHorizonOverlap()*100.0+0.5);
					mSetHovp = true;
					mTextHovp.setText(String.format("%d", hovp));
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        // 改变垂直航向重叠率
        mVerticalOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

                if(mMission.setVerticalOverlap(progress/100.0f))
                {
                    mSetVovp = true;
                    String str = String.format("%d", progress);
                    mTextVovp.setText(str);
                    mMission.planRoutine();
                    updateSpeed();
                    context.drawRoutine(false);
                }
            }
        });
		
        // 改变垂直航向重叠率
        mSetVovp = true;
        mTextVovp.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetVovp)
                {
                    mSetVovp = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                // Same scheme as the horizontal overlap: the typed percent is truncated, divided
                // by 100 and checked by setVerticalOverlap.
                int vovp = (int) Float.parseFloat(mTextVovp.getText().toString());
                if(mMission.setVerticalOverlap(vovp/100.0f))
				{
					mVerticalOverlapBar.setProgress(vovp);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else
				{
					// Restores the stored vertical overlap, rounded to whole percent.
					vovp = (int)(mMission.getVerticalOverlap()*100.0+0.5);
					mSetVovp = true;
					mTextVovp.setText(String.format("%d", vovp));
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        // 改变航线方向
        mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                if(!fromUser) return;

                // Direction is passed as whole bar units. Only an accepted value updates the box
                // and the route, and saving waits for release.
                if(mMission.setFlightDirection(progress))
                {
                    mSetFlightDir = true;
                    String f = String.format("%d", progress);
                    mTextFlightDir.setText(f);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }
        });

        // 输入航线方向
        mSetFlightDir = true;
        mTextFlightDir.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetFlightDir)
                {
                    mSetFlightDir = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                int dir = (int) Float.parseFloat(mTextFlightDir.getText().toString());
                // Only directions above 0 are tried. A 0, a negative number or a value
                // setFlightDirection rejects is ignored without resetting the box.
                if(dir > 0)
                {
                    if(mMission.setFlightDirection(dir))
                    {
                        mFlightDirBar.setProgress(dir);
                        mMission.planRoutine();
                        context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        // 改变建筑物最大高度
        mMaxHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

                // Unlike the height, overlap and pitch handlers, the building-height handlers do
                // not call updateSpeed after replanning.
                if(mMission.setMaxBuildingHeight(progress))
                {
                    mSetMaxHeight = true;
                    String str = String.format("%d", progress);
                    mTextMaxHeight.setText(str);
					mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }
        });

        // 改变最大建筑物高度
        mSetMaxHeight = true;
        mTextMaxHeight.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetMaxHeight)
                {
                    mSetMaxHeight = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                int hei = (int) Float.parseFloat(mTextMaxHeight.getText().toString());
                if(mMission.setMaxBuildingHeight(hei))
                {
					mMaxHeightBar.setProgress(hei);
					mMission.planRoutine();
					context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
				}
				else
				{
					mSetMaxHeight = true;
                    // On rejection, the stored height is written with %.0f, which rounds, while
                    // updateUI truncates with an int cast: a stored 12.6 shows as 13 here but as
                    // 12 after updateUI.
                    String f = String.format("%.0f", mMission.getMaxBuildingHeight());
					mTextMaxHeight.setText(f);
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        // 改变建筑物最小高度
        mMinHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

                if(mMission.setMinBuildingHeight(progress))
                {
                    mSetMinHeight = true;
                    String str = String.format("%d", progress);
                    mTextMinHeight.setText(str);
                    mMission.planRoutine();
                    context.drawRoutine(false);
                }
            }
        });

        // 改变最小建筑物高度
        mSetMinHeight = true;
        mTextMinHeight.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetMinHeight)
                {
                    mSetMinHeight = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                int hei = (int) Float.parseFloat(mTextMinHeight.getText().toString());
                // The minimum is checked only by setMinBuildingHeight. This handler makes no
                // comparison with the maximum height itself.
                if(mMission.setMinBuildingHeight(hei))
                {
					mMinHeightBar.setProgress(hei);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else
				{
					mSetMinHeight = true;
					String f = String.format("%.0f", mMission.getMinBuildingHeight());
					mTextMinHeight.setText(f);
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
        mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mMission.save(context.getApplicationContext());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(!fromUser) return;

				// A dragged pitch goes straight to setCameraPitch with no range check here, so its
				// only limit is the bar's own range. The flag is set first because the box is
				// written before the plan changes.
				mSetPitch = true;
				String str = String.format("%d", progress);
				mTextPitch.setText(str);
				mMission.setCameraPitch(progress);
				mMission.planRoutine();
				updateSpeed();
				context.drawRoutine(false);
            }
        });
		
        mSetPitch = true;
        mTextPitch.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                if(mSetPitch)
                {
                    mSetPitch = false;
                    return;
                }
                
                if(!isNumber(s)) return;
                int pitch = (int) Float.parseFloat(mTextPitch.getText().toString());
                // A typed pitch must be 0 to 59. For example, 60 is refused and the box reverts to
                // the stored pitch truncated to an int.
                if(pitch >= 0 && pitch < 60)
                {
					mSeekPitch.setProgress(pitch);
                    mMission.setCameraPitch(pitch);
                    mMission.planRoutine();
					updateSpeed();
                    context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else
				{
					mSetPitch = true;
					String f = String.format("%d", (int) mMission.getCameraPitch());
					mTextPitch.setText(f);
				}
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
		
		// 相机方向开关
        mSwitchDir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                // The plan is changed only when the switch disagrees with the stored direction, so
                // updateUI calling setChecked with the stored value neither replans nor saves.
                if(mMission.getCameraDirection() != (isChecked ? 1:0))
                {
					mMission.setCameraDirection(isChecked ? 1:0);
					mMission.planRoutine();
					context.drawRoutine(false);
                    mMission.save(context.getApplicationContext());
                }
            }
        });
		
        mSwitchInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                // Interval mode calls planMission rather than planRoutine and does not redraw.
                // Nothing happens if setIntervalMode returns false.
                if(mMission.setIntervalMode(isChecked ? 1:0))
				{
					mMission.planMission();
                    mMission.save(context.getApplicationContext());
				}
            }
        });
		
        // 相机型号选择框
        List<String> list = new ArrayList<String>();
        for(int i = 0; i < MissionPlan.cameraModels.length; i++)
        {
            list.add(MissionPlan.cameraModels[i].name);
        }
        list.add(this.context.getString(R.string.custom_camera));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.custom_spiner_text_item, list);
        // 下拉视图的样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mSpinnerCam.setAdapter(adapter);
        mSpinnerCam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // A selection counts only while the drop-down flag is set, and the flag is cleared
                // before acting. setSelection calls made from updateUI or from the revert below
                // therefore change nothing in the plan.
                if(mSpinnerCam.isDropDownMenuShown)
                {
                    mSpinnerCam.setDropDownMenuShown(false);
                    if(pos < MissionPlan.cameraModels.length)
                    {
                        mMission.setCameraModel(pos);
						mMission.planRoutine();
						updateSpeed();
						context.drawRoutine(false);
                        mMission.save(context.getApplicationContext());
					}
					else
					{
						// The custom entry is refused when privFlight is null or the activity's
						// mCurrentTime is later than it.
						if(mUser.privFlight() == null ||
                            context.mCurrentTime.getTime() >
                            mUser.privFlight().getTime())
						{
							context.runOnUiThread(
								new Runnable()
									{
										public void run()
										{
											// Puts the spinner back on the plan's current camera,
											// using the same mapping as updateUI: ids below 255 go
											// to their preset index, and any other id goes to the
											// custom entry.
											int cid = mMission.getCameraModel().id;
											if(cid < 255)
											{
												mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cid), true);
											}
                                            else
											{
												mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
											}
                                        }
									});
							context.showToast(context.getString(R.string.camera_priv_expired));
                        
							return;
						}

						// Otherwise the custom camera dialog is shown. This listener does not
						// change the plan's camera itself for the custom entry.
						CustomCameraDialog ccDialog = new CustomCameraDialog();
                        ccDialog.show(context.getSupportFragmentManager(), "Custom camera");
					}
                    
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

		// 增强模式开关
		mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The interval switch is disabled whenever the mode switch is on, whether or not
				// setCaptureMode accepted the change.
				if(mMission.setCaptureMode(isChecked ? 1:0))
				{
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawRoutine(false);
				}
				mSwitchInterval.setEnabled(!isChecked);	
			}
		});
    }

    /**
     * Rewrites the speed bar and box from the stored speed with the same tenths rounding the speed
     * watcher uses. Only the box needs its flag set, since a bar set from code is ignored by its
     * listener.
     */
    private void updateSpeed()
    {
        float speed = mMission.getFlightSpeed();
        mSeekSpeed.setProgress((int) Math.floor(10.0*speed+0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", speed));
    }

    /**
     * True when Float.parseFloat accepts the text, which also admits forms such as NaN, Infinity,
     * 1e2 or a trailing f. Callers therefore still depend on their range checks or on the plan's
     * setters after parsing.
     */
    private static boolean isNumber(CharSequence s)
    {
        try
        {
            Float.parseFloat(s.toString());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    
    /**
     * Copies the stored plan into every widget. Bars set from code reach their listeners with
     * fromUser false, each text write is preceded by its flag, and the spinner is set while its
     * drop-down flag is off, so none of these writes call setters, replan or save. A switch whose
     * state actually flips does run its listener with the stored value.
     */
    public void updateUI()
    {
        int cid = mMission.getCameraModel().id;
        if(cid < 255)
        {
            mSpinnerCam.setSelection(MissionPlan.getCameraIndexById(cid), true);
        }
        else
        {
            mSpinnerCam.setSelection(MissionPlan.cameraModels.length, true);
        }
        // The direction listener acts only when the switch disagrees with the stored value, so
        // this write never replans.
        mSwitchDir.setChecked(mMission.getCameraDirection() == 1);

        mFlightDirBar.setProgress((int) mMission.getFlightDirection());
        mSetFlightDir = true;
        mTextFlightDir.setText(String.format("%d", (int) mMission.getFlightDirection()));

        mMaxHeightBar.setProgress((int) mMission.getMaxBuildingHeight());
        mSetMaxHeight = true;
        mTextMaxHeight.setText(String.format("%d", (int) mMission.getMaxBuildingHeight()));

        mMinHeightBar.setProgress((int) mMission.getMinBuildingHeight());
        mSetMinHeight = true;
        mTextMinHeight.setText(String.format("%d", (int) mMission.getMinBuildingHeight()));

        mSeekSpeed.setProgress((int) Math.floor(10.0*mMission.getFlightSpeed()+0.5));
        mSetSpeed = true;
        mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

        mHeightBar.setProgress((int) mMission.getFlightHeight());
        mSetHeight = true;
        mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));

        // Overlaps are rounded to whole percent: 0.755 gives (int)(75.5+0.5)=76.
        mHorizonOverlapBar.setProgress((int) (mMission.getHorizonOverlap() * 100.0+0.5));
        mSetHovp = true;
        mTextHovp.setText(String.format("%d", (int) (mMission.getHorizonOverlap() * 100.0+0.5)));
        mVerticalOverlapBar.setProgress((int) (mMission.getVerticalOverlap() * 100.0+0.5));
        mSetVovp = true;
        mTextVovp.setText(String.format("%d", (int) (mMission.getVerticalOverlap() * 100.0+0.5)));

        // The mode switch is set before the interval switch. If it flips, its listener also
        // updates whether the interval switch is enabled.
        mSwitchMode.setChecked(mMission.getCaptureMode() == 1);
        mSeekPitch.setProgress((int) mMission.getCameraPitch());
        mSetPitch = true;
        mTextPitch.setText(String.format("%d", (int) mMission.getCameraPitch()));
        mSwitchInterval.setChecked(mMission.getIntervalMode() == 1);

        // The bar takes the ceiling and the box the %.0f rounding of the precision, so 2.3 shows
        // as 3 on the bar and 2 in the box.
        mPreciseBar.setProgress((int) Math.ceil(mMission.getDemPrecise()));
        mSetPrecise = true;
        mTextPrecise.setText(String.format("%.0f", mMission.getDemPrecise()));
        
        // The precision widgets are enabled only when the DEM tile is not empty. This is separate
        // from the constructor hiding the whole row when hasDem is false.
        if(mMission.getDemTile().isEmpty())
		{
            mPreciseBar.setEnabled(false);
			mTextPrecise.setEnabled(false);
		}
		else
		{
            mPreciseBar.setEnabled(true);
            mTextPrecise.setEnabled(true);
		}
    }
}
