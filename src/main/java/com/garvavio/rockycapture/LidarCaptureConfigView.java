/*
 * Builds the lidar capture settings panel and keeps each setting's seek bar and text field in sync
 * with the shared MissionPlan. The constructor inflates the layout, looks up every control and
 * wires listeners in both directions. A drag on a bar writes to the mission, mirrors the value
 * into the text field, replans and redraws, and saves on release. A text edit is parsed, range
 * checked, pushed to the mission and the bar, replanned and saved at once. The mSet flags stop
 * programmatic setText calls from being read back as user edits, and updateUI copies the mission's
 * current values into every control.
 */
package com.garvavio.rockycapture;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.garvavio.rockygs.MissionPlan;

public class LidarCaptureConfigView { 
	/**
	 * Each text field pairs with one seek bar below; mTextInterval is bound to R.id.textShot and
	 * pairs with the interval bar.
	 */
	final EditText mTextPrecise,mTextHeight,mTextSpeed,mTextHovp,mTextVovp,mTextDir;
	final EditText mTextPitch,mTextInterval,mTextBeeLength;
	final TextView mTitleHovp,mTitleVovp,mTitleDir;
	final SeekBar mHeightBar;
	final SeekBar mHorizonOverlapBar;
	final SeekBar mVerticalOverlapBar;
	final SeekBar mIntervalBar;
	final SeekBar mPreciseBar;
	final SeekBar mSeekPitch,mSeekSpeed,mFlightDirBar,mSeekBeeLength;
	
	/**
	 * The hosting activity opens the input keyboard, shows toasts and redraws the route, and its
	 * application context is what every save call receives.
	 */
	CaptureActivity context;
	/**
	 * Read only for mMaxFlightHeight, the upper bound on flight height enforced by both height
	 * controls.
	 */
	CaptureFlightManager mFlightManager;
	MissionPlan mMission;
	
	/**
	 * One-shot guard flags, one per text field. A flag is set just before code calls setText on
	 * its field, and the next onTextChanged for that field clears it and skips parsing, so a value
	 * written by a listener is not applied to the mission again.
	 */
	private boolean mSetPrecise = false;
	private boolean mSetSpeed = false;
	private boolean mSetHeight = false;
	private boolean mSetHovp = false;
	private boolean mSetVovp = false;
	private boolean mSetDir = false;
	private boolean mSetPitch = false;
	private boolean mSetInterval = false;
	private boolean mSetBeeLength = false;
	
	/**
	 * Root of the inflated layout; the caller embeds it, and all controls below are looked up
	 * inside it.
	 */
	public View view = null;
	
	public LidarCaptureConfigView(CaptureActivity context){
		// The mission and flight manager come from application-wide getters, so edits here change
		// the same objects other screens read.
		mMission = CaptureApplication.getMissionPlanInstance();
		mFlightManager = CaptureApplication.getFlightManagerInstance();
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the caller must attach the view itself.
		view = inflater.inflate(R.layout.config_lidar_capture, null);
		
		mHeightBar = (SeekBar) view.findViewById(R.id.seekHeight);
		mTextHeight = (EditText) view.findViewById(R.id.textHeight);
		
		mHorizonOverlapBar = (SeekBar) view.findViewById(R.id.seekHovp);
		mTextHovp = (EditText) view.findViewById(R.id.textHovp);
		mTitleHovp = (TextView) view.findViewById(R.id.titleHovp);
		
		mVerticalOverlapBar = (SeekBar) view.findViewById(R.id.seekVovp);
		mTextVovp = (EditText) view.findViewById(R.id.textVovp);
		mTitleVovp = (TextView) view.findViewById(R.id.titleVovp);
		
		mFlightDirBar = (SeekBar) view.findViewById(R.id.seekDir);
		mTextDir = (EditText) view.findViewById(R.id.textDir);
		mTitleDir = (TextView) view.findViewById(R.id.titleDir);

		mSeekPitch = (SeekBar) view.findViewById(R.id.seekPitch);
		mTextPitch = (EditText) view.findViewById(R.id.textPitch);
		
		mSeekSpeed = (SeekBar) view.findViewById(R.id.seekSpeed);
		mTextSpeed = (EditText) view.findViewById(R.id.textSpeed);
		
		mIntervalBar = (SeekBar) view.findViewById(R.id.seekInterval);
		mTextInterval = (EditText) view.findViewById(R.id.textShot);
		
		mPreciseBar = (SeekBar)view.findViewById(R.id.seekPrecise);
		mTextPrecise = (EditText)view.findViewById(R.id.textPrecise);
		
		mSeekBeeLength = (SeekBar)view.findViewById(R.id.seekBeeLength);
		mTextBeeLength = (EditText)view.findViewById(R.id.textBeeLength);
		
		// None of the fields can take focus, so input starts only through the click listeners
		// below, which hand the tapped field to the activity's initKeyboard.
		mTextPrecise.setFocusable(false);
		mTextHeight.setFocusable(false);
		mTextSpeed.setFocusable(false);
		mTextHovp.setFocusable(false);
		mTextVovp.setFocusable(false);
		mTextDir.setFocusable(false);
		mTextPitch.setFocusable(false);
		mTextBeeLength.setFocusable(false);
		mTextInterval.setFocusable(false);
		mTextHeight.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextHeight);
			}
			
		});
		mTextSpeed.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextSpeed);
			}
			
		});
		mTextHovp.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextHovp);
			}
			
		});
		mTextVovp.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextVovp);
			}
			
		});
		mTextDir.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextDir);
			}
			
		});
		mTextPitch.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextPitch);
			}
			
		});
		mTextPrecise.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextPrecise);
			}
			
		});
		mTextBeeLength.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextBeeLength);
			}
			
		});
		mTextInterval.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LidarCaptureConfigView.this.context.initKeyboard(mTextInterval);
			}
			
		});
		
		// Without a DEM the precision row is hidden; its listeners are still attached.
		if(mMission.hasDem()==false){
			view.findViewById(R.id.layoutPrecise).setVisibility(View.GONE);
		}

		// Starting true makes the watcher skip the first text change after it is registered.
		mSetBeeLength = true;
		mTextBeeLength.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Uses if/else rather than an early return like the other watchers, with the same
				// effect: a guarded change is consumed and ignored.
				if(mSetBeeLength){
					mSetBeeLength = false;
				}
				else{
					float length;
					// Text that is not a number, such as an empty field, is ignored and leaves the
					// mission and bar unchanged.
					try { length = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
					// Values under 100 are dropped without reverting the text, so the field can
					// show a value the mission does not hold.
					if(length>=100f){
						if(mMission.setHalfBeeLength(length)){
							// Rounded up for the bar, so 150.4 gives progress 151; this
							// setProgress is not from the user, so the bar listener returns early.
							mSeekBeeLength.setProgress((int)Math.ceil(length));
							mMission.planRoutine();
							mMission.save(context.getApplicationContext());
							context.drawRoutine(false);
						}
					}
				}
			}
			
		});
		mSeekBeeLength.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic setProgress calls from the watcher or updateUI arrive with fromUser
				// false and stop here, which keeps the two listeners from feeding each other.
				if(!fromUser) return;
								
				float length = progress;
				if(mMission.setHalfBeeLength(length)){
					mSetBeeLength = true;
					// Progress is an integer, so the rounding leaves it unchanged; 180 is written
					// as "180".
					String str = String.format("%d", (int)Math.floor(length+0.5));
					mTextBeeLength.setText(str);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While dragging, the route is replanned at each step, but the mission is saved
				// only once, when the finger lifts.
				mMission.save(context.getApplicationContext());
			}
			
		});
		mSetPrecise = true;
		mTextPrecise.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(mSetPrecise){
					mSetPrecise = false;
				}
				else{
					float precise;
					try { precise = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
					// A value setDemPrecise rejects leaves the text as typed and changes nothing
					// else.
					if(mMission.setDemPrecise(precise)){
						// The bar only takes integers, so 2.3 moves it to 3 while the mission
						// keeps 2.3.
						mPreciseBar.setProgress((int)Math.ceil(precise));
						mMission.planRoutine();
						mMission.save(context.getApplicationContext());
						context.drawRoutine(false);
					}
				}
			}
			
		});
		
		mPreciseBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
 
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// The raw progress is passed as the precision value.
				if(mMission.setDemPrecise(progress)){
					mSetPrecise = true;
					String str = String.format("%d",progress);
					mTextPrecise.setText(str);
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
		
		// Speed is shown with one decimal and the bar counts tenths.
		mSetSpeed = true;
		mTextSpeed.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetSpeed){
					mSetSpeed = false;
					return;
				}
				
				float speed;
				try { speed = Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
				
				// Only speeds above zero and up to the mission's maximum are accepted; with a
				// maximum of 10, typing 12 or 0 sends control to the revert branch.
				if(speed>0&&speed<=mMission.getMaxFlightSpeed()){
					mMission.setFlightSpeed(speed);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawTextFlight();
					// Converted to tenths with rounding: 5.74 gives floor(57.4 + 0.5) = 57.
					mSeekSpeed.setProgress((int)Math.floor((speed*10f+0.5)));
				}
				else{
					// Rewrites the field with the stored speed, guarded so the rewrite is not
					// parsed again.
					mSetSpeed = true;
					String str = String.format("%.1f", mMission.getFlightSpeed());
					mTextSpeed.setText(str);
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
		mSeekSpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				
				// Progress 0 would be a speed of zero, so it is ignored and the mission keeps its
				// speed.
				if(progress<=0) return;
				
				// Progress 57 becomes 5.7.
				float speed = (float)progress/10f;
				
				// A bar speed above the mission maximum is stored as the maximum.
				if(speed<=mMission.getMaxFlightSpeed()){
					mMission.setFlightSpeed(speed);
				}
				else{
					mMission.setFlightSpeed(mMission.getMaxFlightSpeed());
				}
				mSetSpeed = true;
				// The text shows the bar's speed even when the mission was clamped; updateSpeed on
				// release rewrites both controls from the stored value.
				String str = String.format("%.1f", speed);
				mTextSpeed.setText(str);
				context.drawTextFlight();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Speed changes replan and save only on release, unlike most bars here, which
				// replan on every step.
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				updateSpeed();
			}
			
		});
		mHeightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// The height bar may reach past the flight manager's limit. It is pushed back to
				// the limit, a toast shows that limit, and the limit is applied below.
				if(progress>mFlightManager.mMaxFlightHeight){
					progress = mFlightManager.mMaxFlightHeight;
					// This setProgress triggers a nested onProgressChanged with fromUser false,
					// which returns at once, so clamping does not recurse.
					mHeightBar.setProgress(progress);
					String msg = String.format(context.getString(R.string.flight_height_exceed_limit),mFlightManager.mMaxFlightHeight);
					context.showToast(msg);
				}
				// The text field is updated only if the mission accepts the height.
				if(mMission.setFlightHeight(progress)){
					mSetHeight = true;
					String str = String.format("%d", progress);
					mTextHeight.setText(str);
					mMission.planRoutine();
					// After replanning, the speed controls are reloaded from the mission so they
					// show whatever speed it now holds.
					updateSpeed();
					context.drawRoutine(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(context.getApplicationContext());
			}
			
		});
		
		mSetHeight = true;
		mTextHeight.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetHeight){
					mSetHeight = false;
					return;
				}
				
				int height;
				// The value is truncated to an integer, so "45.9" becomes 45.
				try { height = (int) Float.parseFloat(mTextHeight.getText().toString()); } catch (NumberFormatException e) { return; }
				 // Heights below 1 or above the flight manager's limit restore the stored height
				 // and show the same limit toast as the bar.
				 if(height<1||height>mFlightManager.mMaxFlightHeight){
						mSetHeight = true;
						String str = String.format("%d", (int)mMission.getFlightHeight());
						mTextHeight.setText(str);
						
						String msg = String.format(context.getString(R.string.flight_height_exceed_limit),mFlightManager.mMaxFlightHeight);
						context.showToast(msg);
				}
				else{
					// Unlike the bar path, the text path saves right away, since there is no
					// release event to wait for.
					if(mMission.setFlightHeight(height)){
						mHeightBar.setProgress(height);
						mMission.planRoutine();
						updateSpeed();
						context.drawRoutine(false);
						mMission.save(context.getApplicationContext());
					}
					else{
						// A height the mission rejects also reverts the field to the stored
						// height, without a toast.
						mSetHeight = true;
						String str = String.format("%d", (int)mMission.getFlightHeight());
						mTextHeight.setText(str);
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
		
		mHorizonOverlapBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// Horizontal overlap is passed as a whole percentage, whereas vertical overlap
				// below is passed as a fraction.
				if(mMission.setHorizonOverlap(progress)){
					mSetHovp = true;
					String str = String.format("%d", progress);
					mTextHovp.setText(str);
					mMission.planRoutine();
					context.drawRoutine(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(context.getApplicationContext());
			}
			
		});
		mSetHovp = true;
		mTextHovp.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetHovp) {
					mSetHovp = false;
					return ;
				}
				
				int hovp;
				try { hovp = (int) Float.parseFloat(mTextHovp.getText().toString()); } catch (NumberFormatException e) { return; }
				// A rejected or unparsable horizontal overlap leaves the typed text in place
				// without reverting.
				if(mMission.setHorizonOverlap(hovp)){
					mHorizonOverlapBar.setProgress(hovp);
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
		
		mVerticalOverlapBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// The bar holds a percentage and the mission a fraction: progress 70 is stored as
				// 0.70.
				if(mMission.setVerticalOverlap((float)progress/100f)){
					mSetVovp = true;
					mTextVovp.setText(String.format("%d", progress));
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(context.getApplicationContext());
			}
			
		});
		mSetVovp = true;
		mTextVovp.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetVovp) {
					mSetVovp = false;
					return ;
				}
				
				int vovp;
				try { vovp = (int) Float.parseFloat(mTextVovp.getText().toString()); } catch (NumberFormatException e) { return; }
				// The typed percentage is divided by 100 the same way, so "65" is stored as 0.65.
				if(mMission.setVerticalOverlap((float)vovp/100f)){
					mVerticalOverlapBar.setProgress(vovp);
					mMission.planRoutine();
					updateSpeed();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else{
					// On rejection, the stored fraction is turned back into a percentage; 0.8 is
					// shown as "80".
					float f = (mMission.getVerticalOverlap()*100f);
					
					mSetVovp = true;
					String str = String.format("%.0f", f);
					mTextVovp.setText(str);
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
		
		mFlightDirBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// The mission's flight direction is set without checking a return value, and the
				// bar's own range bounds the value.
				mSetDir = true;
				mTextDir.setText(String.format("%d", progress));
				mMission.setFlightDirection(progress);
				mMission.planRoutine();
				context.drawRoutine(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(context.getApplicationContext());
			}
			
		});
		mSetDir = true;
		mTextDir.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetDir){
					mSetDir = false;
					return;
				}
				
				int dir;
				try { dir = (int)Float.parseFloat(mTextDir.getText().toString()); } catch (NumberFormatException e) { return; }
				// Only 0 to 359 is accepted; 360 or a negative value is ignored without reverting
				// the text.
				if(dir>=0&&dir<360){
					mFlightDirBar.setProgress(dir);
					mMission.setFlightDirection(dir);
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
		
		mSeekPitch.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser) return;
				// Pitch values below 5 are refused; the mission keeps its pitch and the text shows
				// it, while the bar stays where it was dragged until updateUI resets it.
				if(progress>=5){
					mMission.setCameraPitch(progress);
					mMission.planRoutine();
					context.drawRoutine(false);
					mSetPitch = true;
					mTextPitch.setText(String.format("%d", progress));
				}
				else{
					mSetPitch = true;
					mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
					return;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(context.getApplicationContext());
			}
			
		});
		mSetPitch = true;
		mTextPitch.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mSetPitch){
					mSetPitch = false;
					return;
				}
				
				int dir;
				try { dir = (int)Float.parseFloat(mTextPitch.getText().toString()); } catch (NumberFormatException e) { return; }
				// Same lower bound of 5 as the bar; a lower typed value is replaced with the
				// stored pitch.
				if(dir>=5){
					mSeekPitch.setProgress(dir);
					mMission.setCameraPitch(dir);
					mMission.planRoutine();
					context.drawRoutine(false);
					mMission.save(context.getApplicationContext());
				}
				else{
					mSetPitch = true;
					mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
					return;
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
		mSetInterval = true;
		mTextInterval.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(mSetInterval){
					mSetInterval = false;
					return;
				}
				
				int interval;
				try { interval = (int) Float.parseFloat(s.toString()); } catch (NumberFormatException e) { return; }
				// Intervals from 1 to 10 are accepted and stored through setCameraDirection;
				// anything else restores the stored value in the field.
				if(interval>=1&&interval<=10){
					// The bar is zero-based, so an interval of 4 sets progress 3.
					mIntervalBar.setProgress(interval-1);
					mMission.setCameraDirection(interval);
					mMission.planRoutine();
					mMission.save(context.getApplicationContext());
					context.drawTextFlight();
				}
				else{
					mSetInterval = true;
					String str = String.format("%d", mMission.getCameraDirection());
					mTextInterval.setText(str);
				}
			}
			
		});
		
		mIntervalBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Dragging only updates the text; the mission is not changed until release, so
				// drawTextFlight here still draws from the old value.
				if(!fromUser) return;
				mSetInterval = true;
				String str = String.format("%d", progress+1);
				mTextInterval.setText(str);
				context.drawTextFlight();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Converts the zero-based progress back: progress 0 stores an interval of 1.
				int interval = seekBar.getProgress()+1;
				mMission.setCameraDirection(interval);
				mMission.planRoutine();
				mMission.save(context.getApplicationContext());
				context.drawTextFlight();
			}
			
		});
		
	}
	
	/**
	 * Copies the mission's current flight speed into the speed bar (in tenths, rounded) and the
	 * text field (one decimal). It sets the guard first so the text watcher does not apply the
	 * shown value again.
	 */
	@SuppressLint("DefaultLocale")
	private void updateSpeed(){
		float speed = mMission.getFlightSpeed();
		mSeekSpeed.setProgress((int)Math.floor((speed*10.0+0.5)));
		mSetSpeed = true;
		String str = String.format("%.1f", speed);
		mTextSpeed.setText(str);
	}
	
	/**
	 * Writes every mission setting into its bar and text field, so the panel can be refreshed
	 * after the mission changes elsewhere. The bar listeners ignore these calls because fromUser
	 * is false. No guard flags are set here, so only a watcher whose flag is still set skips the
	 * change. The other watchers parse the value and, if the mission accepts it, set it again,
	 * replan and save.
	 */
	@SuppressLint("DefaultLocale")
	public void updateUI(){
		mSeekPitch.setProgress((int)mMission.getCameraPitch());
		mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
		
		// Rounded to tenths, the same as updateSpeed: 3.25 gives floor(32.5 + 0.5) = 33.
		mSeekSpeed.setProgress((int)Math.floor((mMission.getFlightSpeed()*10.0+0.5)));
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));

		mHeightBar.setProgress((int)mMission.getFlightHeight());
		mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
		
		// The stored horizontal overlap is rounded to the nearest whole percent; 74.6 shows as 75.
		mHorizonOverlapBar.setProgress((int)(mMission.getHorizonOverlap()+0.5));
		mTextHovp.setText(String.format("%d", (int)(mMission.getHorizonOverlap()+0.5)));
		
		// The vertical overlap is stored as a fraction, so it is scaled to a percentage and
		// rounded; 0.655 becomes 65.5, shown as 66.
		float f = (mMission.getVerticalOverlap()*100f);
		mVerticalOverlapBar.setProgress((int)(f+0.5));
		mTextVovp.setText(String.format("%d", (int)(f+0.5)));
		
		mFlightDirBar.setProgress((int)mMission.getFlightDirection());
		mTextDir.setText(String.format("%d", (int)mMission.getFlightDirection()));
		
		mTextInterval.setText(String.format("%d", mMission.getCameraDirection()));
		// the interval bar is zero-based: progress 0 means an interval of 1
		mIntervalBar.setProgress(mMission.getCameraDirection()-1);
		mPreciseBar.setProgress((int)Math.ceil(mMission.getDemPrecise()));
		// The bar rounds the precision up with ceil, while the text uses %.0f, which rounds to
		// nearest; 2.3 puts the bar at 3 and the text at "2".
		mTextPrecise.setText(String.format("%.0f", mMission.getDemPrecise()));
		
		// Both the bar and the text round the half length up, so 120.2 shows as 121 in each.
		mSeekBeeLength.setProgress((int)Math.ceil(mMission.getHalfBeeLength()));
		mTextBeeLength.setText(String.format("%d", (int)Math.ceil(mMission.getHalfBeeLength())));
	}
}
