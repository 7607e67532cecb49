/*
 * Builds the settings panel for a strip LiDAR capture mission and keeps each seek bar, its number
 * field and the shared MissionPlan in step. Every quantity has a bar and an EditText. User input
 * on either side is checked, written to the mission, the route is replanned and the activity
 * redraws the route or the flight text. Programmatic setText calls arm a per-field flag so the
 * field's TextWatcher skips the change it causes. Programmatic setProgress reaches the bar
 * listeners with fromUser false, which they ignore. Bars save the mission when the drag ends,
 * while fields save after each accepted change.
 */
package com.garvavio.rockycapture;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvavio.rockygs.MissionPlan;

/**
 * Owns no mission data itself; it reads and writes the MissionPlan and flight manager obtained
 * from CaptureApplication, and calls back into the CaptureActivity for keyboard, toasts and
 * redrawing.
 */
public class StripLidarCaptureConfigView {

	/**
	 * Root of the inflated config_strip_lidar_capture layout; every bar, field and title below is
	 * looked up inside it, so it is set before any of them.
	 */
	public View view = null;
	
    /**
     * Each bar is paired with the field of the same quantity below. Speed and interval bars hold
     * scaled or offset values (tenths, and value minus one); the others hold the value directly.
     */
    final SeekBar mPreciseBar, mSeekPitch, mFlightDirBar, mVerticalOverlapBar, mIntervalBar, mHorizonOverlapBar, mSeekSpeed, mHeightBar, mSeekBeeLength;
    final EditText mTextPrecise, mTextPitch, mTextHeight, mTextHovp, mTextVovp, mTextDir, mTextInterval, mTextSpeed, mTextBeeLength;
    
    final TextView mTitleHovp, mTitleVovp, mTitleDir;
    
    /**
     * Used for initKeyboard, drawRoutine, drawTextFlight, showToast, string lookup and the
     * application context passed to every save call.
     */
    CaptureActivity context = null;
    CaptureFlightManager mFlightManager = null;
    MissionPlan mMission = null;
    // Set before a programmatic setText so the matching text watcher skips that change
    private boolean mSetPrecise = false, mSetSpeed = false, mSetHeight = false, mSetHovp = false, mSetVovp = false, mSetDir = false, mSetPitch = false; 
    /**
     * Same skip-once role as the flags above, for the interval and bee length fields.
     */
    private boolean mSetInterval = false, mSetBeeLength = false;

    /**
     * Wiring happens in one pass: look up views, route field clicks to the activity keyboard, hide
     * the precision row without a DEM, then attach a text watcher and a bar listener per quantity.
     * Initial values are not pushed here; updateUI does that.
     */
    public StripLidarCaptureConfigView(CaptureActivity context) {
    	mMission = CaptureApplication.getMissionPlanInstance();
        mFlightManager = CaptureApplication.getFlightManagerInstance();
    	this.context = context;
    	LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with a null parent, so the caller attaches the returned view wherever the panel
        // is shown.
        view = factory.inflate(R.layout.config_strip_lidar_capture, null);
        
        mHeightBar = view.findViewById(R.id.seekHeight);
        mTextHeight = view.findViewById(R.id.textHeight);
        mHorizonOverlapBar = view.findViewById(R.id.seekHovp);
        mTextHovp = view.findViewById(R.id.textHovp);
        mTitleHovp = view.findViewById(R.id.titleHovp);
        mVerticalOverlapBar = view.findViewById(R.id.seekVovp);
        mTextVovp = view.findViewById(R.id.textVovp);
        mTitleVovp = view.findViewById(R.id.titleVovp);
        mFlightDirBar = view.findViewById(R.id.seekDir);
        mTextDir = view.findViewById(R.id.textDir);
        mTitleDir = view.findViewById(R.id.titleDir);
        mSeekPitch = view.findViewById(R.id.seekPitch);
        mTextPitch = view.findViewById(R.id.textPitch);
        mSeekSpeed = view.findViewById(R.id.seekSpeed);
        mTextSpeed = view.findViewById(R.id.textSpeed);
        mIntervalBar = view.findViewById(R.id.seekInterval);
        mTextInterval = view.findViewById(R.id.textShot);
        
        mPreciseBar = view.findViewById(R.id.seekPrecise);
        mTextPrecise = view.findViewById(R.id.textPrecise);

        mSeekBeeLength = view.findViewById(R.id.seekBeeLength);
        mTextBeeLength = view.findViewById(R.id.textBeeLength);

        // With focus disabled the system keyboard does not open on tap; the click listeners below
        // instead hand each field to the activity's initKeyboard.
        mTextHeight.setFocusable(false);
        mTextSpeed.setFocusable(false);
        mTextHovp.setFocusable(false);
        mTextVovp.setFocusable(false);
        mTextDir.setFocusable(false);
        mTextPitch.setFocusable(false);
        mTextPrecise.setFocusable(false);
        mTextBeeLength.setFocusable(false);
        mTextInterval.setFocusable(false);

        mTextHeight.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextHeight);
            }
        });

        mTextSpeed.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextSpeed);
            }
        });

        mTextHovp.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextHovp);
            }
        });

        mTextVovp.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextVovp);
            }
        });

        mTextDir.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextDir);
            }
        });

        mTextPitch.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextPitch);
            }
        });

        mTextPrecise.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextPrecise);
            }
        });

        mTextBeeLength.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextBeeLength);
            }
        });

        mTextInterval.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View view) {
                StripLidarCaptureConfigView.this.context.initKeyboard(mTextInterval);
            }
        });

        // Without a DEM the whole precision row is removed from layout; its bar and field still
        // get listeners below.
        if(!mMission.hasDem()) {
        	View layoutPrecise = view.findViewById(R.id.layoutPrecise);
        	layoutPrecise.setVisibility(View.GONE);        	
        }
        
        // Armed before the watcher is attached, so the first text change it sees is consumed
        // without parsing.
        mSetBeeLength = true;
        mTextBeeLength.addTextChangedListener(new TextWatcher() {
			 public void afterTextChanged(Editable textChanging) {	      			 	
	         }
	         
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	         		        		        		        	
	         }
	         
	         // Each accepted edit replans and saves straight away, since text changes have no
	         // end-of-drag event. Unparsable text, such as an empty field mid-edit, just returns.
	         public void onTextChanged(CharSequence enterText, int start, int before, int count) {
	         	float len;
	         			        	
	            if(mSetBeeLength) {
	            	mSetBeeLength = false;
	            }else {
	            	try { len = Float.parseFloat(enterText.toString()); } catch (NumberFormatException e) { return; }
	            	// Only values of 100 or more are offered to the mission; smaller input leaves
	            	// the field text as typed and changes nothing else.
	            	if(len >= 100)
	            		if(mMission.setHalfBeeLength(len)) {
	            			// Bar shows the ceiling, so 150.4 becomes progress 151. The
	            			// setProgress call reaches the bar listener with fromUser false and is
	            			// ignored there.
	            			mSeekBeeLength.setProgress((int)Math.ceil(len));
	            			mMission.planRoutine();
	            			mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
	            			StripLidarCaptureConfigView.this.context.drawRoutine(false);
	            		}
	            }
	         }
        });
           
        mSeekBeeLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Dragging only updates and replans the mission; the write to storage is deferred
				// until the finger lifts.
				mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());						
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
														
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean isFromUser) {
				float meter;
				
				// Skips changes made by setProgress from the field watcher or updateUI, which
				// would otherwise write the mission a second time.
				if(!isFromUser)
					return;

				meter = progress;
								
				// The flag is armed only when the mission accepts the length, so the field is
				// rewritten only for accepted values.
				if(mMission.setHalfBeeLength(meter)) {					
					mSetBeeLength = true;					
					// Progress is an int, so floor(progress + 0.5) is the progress itself, e.g.
					// 230 shows "230".
					mTextBeeLength.setText(String.format("%d", (int) Math.floor(progress + 0.5)));
					mMission.planRoutine();
					StripLidarCaptureConfigView.this.context.drawRoutine(false);
				}				
			}
		});
        
        mSetPrecise = true;
         mTextPrecise.addTextChangedListener(new TextWatcher() {
 			 public void afterTextChanged(Editable textChanging) {	      			 	
 	         }
 	         
 	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
 	         		        		        		        	
 	         }
 	         
 	         // Follows the same skip-once pattern; any number the mission's setDemPrecise accepts
 	         // is applied, with no range check here.
 	         public void onTextChanged(CharSequence enterText, int start, int before, int count) {
 	         	float precise;
 	         			        	
 	            if(mSetPrecise) {
 	            	mSetPrecise = false;
 	            }else {
 	            	try { precise = Float.parseFloat(enterText.toString()); } catch (NumberFormatException e) { return; }
 	            	if(mMission.setDemPrecise(precise)) {
 	            		// Bar takes the ceiling of the accepted value: 2.3 gives progress 3.
 	            		mPreciseBar.setProgress((int)Math.ceil(precise));	            		
 	            		mMission.planRoutine();
 	            		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
 	            		StripLidarCaptureConfigView.this.context.drawRoutine(false);
 	            	}
 	            }
 	         }
         });
            
        // Mirrors the bee length bar: live mission updates and replanning while dragging, saving
        // only on release.
        mPreciseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());						
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
														
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean isFromUser) {				
				
				if(!isFromUser)
					return;
								
				// The integer progress is passed as the precision value; the text shows the same
				// integer.
				if(mMission.setDemPrecise(progress)) {					
					mSetPrecise = true;					
					mTextPrecise.setText(String.format("%d", progress));
					mMission.planRoutine();
					StripLidarCaptureConfigView.this.context.drawRoutine(false);					
				}				
			}
		});
        
        
            mSetSpeed = true;
        	mTextSpeed.addTextChangedListener(new TextWatcher() {
   			 public void afterTextChanged(Editable textChanging) {	      			 	
   	         }
   	         
   	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   	         		        		        		        	
   	         }
   	         
   	         // Valid speeds lie in (0, max flight speed]. Anything outside that range is replaced
   	         // by the mission's current speed, formatted to one decimal.
   	         public void onTextChanged(CharSequence enterText, int start, int before, int count) {
   	         	float speed;
   	        	
   	         	if(mSetSpeed) {
   	         		mSetSpeed = false;
   	         	}else {
   	         		try { speed = Float.parseFloat(enterText.toString()); } catch (NumberFormatException e) { return; }
   	         		// Example with max 10: "7.5" is accepted and the bar moves to floor(75 + 0.5)
   	         		// = 75; "12" is rejected and the field is reset.
   	         		if(speed > 0 && speed <= mMission.getMaxFlightSpeed()) {
 	            	 	mMission.setFlightSpeed(speed);
 			        	mMission.planRoutine();
 			        	mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
 			        	// Speed changes only redraw the flight text, not the route.
 			        	StripLidarCaptureConfigView.this.context.drawTextFlight();
 			        	mSeekSpeed.setProgress((int) Math.floor(speed * 10 + 0.5));   		            	
   	         		}else {
  			        	// The reset text would re-enter this watcher; arming the flag makes that
  			        	// nested call consume itself.
  			        	mSetSpeed = true;
						mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
   	         		}
 	            }
   	         }
   	        });

        	// Speed bar counts tenths: progress 57 means 5.7.
        	mSeekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
        		
        		// Replanning and saving wait for release here, unlike most bars; updateSpeed then
        		// resyncs bar and field to the mission's stored speed.
        		public void onStopTrackingTouch(SeekBar seekBar) {
        			mMission.planRoutine();
 	            	mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
 	            	updateSpeed();
        		}
        		
        		public void onStartTrackingTouch(SeekBar seekBar) {
        		    
        		}
        		
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        		 {	        										
        		    float speed;
        		    
        		    if(!fromUser) {
        		        return;
        		    }
        		    
        		    // Progress 0 would mean speed 0, which the text path also rejects; the mission
        		    // and field stay unchanged.
        		    if(progress <= 0) {
        		        return;
        		    }
        		    
        		    speed = progress / 10.0f;
        		    
        		    // Values above the maximum store the maximum in the mission. Example with max
        		    // 10: progress 120 stores 10.0 while the field shows 12.0 until release calls
        		    // updateSpeed.
        		    if(speed <= mMission.getMaxFlightSpeed()) {
        		        mMission.setFlightSpeed(speed);
        		    }else {
        		        mMission.setFlightSpeed(mMission.getMaxFlightSpeed()); 		        
        		    }
        		    
        		    mSetSpeed = true;
        		    mTextSpeed.setText(String.format("%.1f", speed));
        		    StripLidarCaptureConfigView.this.context.drawTextFlight();
        		}
        	});          
        	
        	// Bar values are whole height units; the cap comes from the flight manager, not the
        	// mission.
        	mHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
        		
        		public void onStopTrackingTouch(SeekBar seekBar) {
        			mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
        		}
        		
        		public void onStartTrackingTouch(SeekBar seekBar) {
        		    
        		}
        		
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        		 {	        										
        			if(!fromUser)
        			    return;
        		
        			// Example with cap 120: a drag to 150 snaps the bar back to 120 and shows the
        			// limit toast. Mission and field are left unchanged in this branch; the
        			// snap-back setProgress arrives with fromUser false.
        			if (progress > mFlightManager.mMaxFlightHeight) {
        			    progress = mFlightManager.mMaxFlightHeight;
        			    mHeightBar.setProgress(progress);
        			    StripLidarCaptureConfigView.this.context.showToast(String.format(StripLidarCaptureConfigView.this.context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight));
						
        			}else {
        				// Height may change the speed the mission uses, so updateSpeed refreshes
        				// the speed controls after replanning.
        				if(mMission.setFlightHeight(progress)) {
                            mSetHeight = true;
                            mTextHeight.setText(String.format("%d", progress));
                            mMission.planRoutine();
                            updateSpeed();
                            StripLidarCaptureConfigView.this.context.drawRoutine(false);
                        }
        			}
        		}
        	});          
        	
			mSetHeight = true;
        	mTextHeight.addTextChangedListener(new TextWatcher() {
   			 public void afterTextChanged(Editable textChanging) {	      			 	
   	         }
   	         
   	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   	         		        		        		        	
   	         }
   	         
   	         // Input is parsed as a float then truncated, so "45.9" becomes 45. Values below 1 or
   	         // above the flight manager cap are reverted with the limit toast.
   	         public void onTextChanged(CharSequence s, int start, int before, int count) { 	        	
   	         	int height;
   	         	String strHeight;
   	         			        	
   	            if(mSetHeight) {
   	            	mSetHeight = false;
   	            }else {
	            	// Reads the field directly rather than the callback's text; both hold the same
	            	// content at this point.
	            	strHeight = mTextHeight.getText().toString();
	            	try { height = (int) Float.parseFloat(strHeight); } catch (NumberFormatException e) { return; }
	            	if(height >= 1 && height <= mFlightManager.mMaxFlightHeight){
                        if(mMission.setFlightHeight(height)) {
    	            		mHeightBar.setProgress(height);	            		
    	            		mMission.planRoutine();
    	            		updateSpeed();
    	            		StripLidarCaptureConfigView.this.context.drawRoutine(false);
    	            		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
    	            	}else {
    	            		// Mission rejected the height: the field reverts silently, without the
    	            		// toast used for the range check.
    	            		mSetHeight = true;		        		
    	            		mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
    	            	}
	            	}else {
	                    // Armed before the revert so the nested onTextChanged from setText is
	                    // skipped.
	                    mSetHeight = true;	                    
                        mTextHeight.setText(String.format("%d", (int) mMission.getFlightHeight()));
                        StripLidarCaptureConfigView.this.context.showToast(String.format(StripLidarCaptureConfigView.this.context.getString(R.string.flight_height_exceed_limit), mFlightManager.mMaxFlightHeight));
	            	}
   	            }
   	         }
        	});
        	
        	// Horizontal overlap only replans the route; unlike vertical overlap it does not
        	// refresh the speed controls.
        	mHorizonOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
        		
        		public void onStopTrackingTouch(SeekBar seekBar) {
 	            	mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());				
        		}
        		
        		public void onStartTrackingTouch(SeekBar seekBar) {
        		    
        		}
        		
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        		 {	        										
        		
        			if(!fromUser)
        			    return;
        		    
        			// Field text is updated only when the mission accepts the value; a rejected
        			// drag changes neither mission nor text.
        			if(mMission.setHorizonOverlap(progress)) {
        				mSetHovp = true;
        				mTextHovp.setText(String.format("%d", progress));
        				mMission.planRoutine();          	                                                
            			StripLidarCaptureConfigView.this.context.drawRoutine(false);
        			}   				
        		}
        	});                   	
     	                	
               mSetHovp = true;
             mTextHovp.addTextChangedListener(new TextWatcher() {
      			 public void afterTextChanged(Editable textChanging) {	      			 	
      	         }
      	         
      	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      	         		        		        		        	
      	         }
      	         
      	         // Truncating parse as for height. A value the mission rejects leaves the typed
      	         // text in place, with no revert.
      	         public void onTextChanged(CharSequence s, int start, int before, int count) { 	        	
      	         	int hovp;
      	         	String strHovp;
      	         			        	
      	            if(mSetHovp) {
      	            	mSetHovp = false;
      	            }else {
   	            	strHovp = mTextHovp.getText().toString();
   	            	try { hovp = (int) Float.parseFloat(strHovp); } catch (NumberFormatException e) { return; }
  	            	if(mMission.setHorizonOverlap(hovp)) {
	            		mHorizonOverlapBar.setProgress(hovp);	            		
	            		mMission.planRoutine();
	            		StripLidarCaptureConfigView.this.context.drawRoutine(false);
	            		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
	            	}
   	            }
      	         }
         });
         
         // Vertical overlap changes can move the mission speed, so accepted values also run
         // updateSpeed.
         mVerticalOverlapBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
 		
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
			}
		
			public void onStartTrackingTouch(SeekBar seekBar) {
    		    
			}
		
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			 {	        										
    
				if(!fromUser)
				    return;
				    
				if(mMission.setVerticalOverlap(progress)) {
					mSetVovp = true;
					mTextVovp.setText(String.format("%d", progress));
					mMission.planRoutine();
					updateSpeed();
					StripLidarCaptureConfigView.this.context.drawRoutine(false);
				}							
			}
         });                   
        	
             mSetVovp = true;
   		  	 mTextVovp.addTextChangedListener(new TextWatcher() {
      			 public void afterTextChanged(Editable textChanging) {	      			 	
      	         }
      	         
      	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      	         		        		        		        	
      	         }
      	         
   	         // Same truncating parse; rejected values are reverted to the mission's stored
   	         // overlap.
   	         public void onTextChanged(CharSequence s, int start, int before, int count) { 	        	
   	        	 int vovp;
   	        	 float old_vovp;
   	         	String strVovp; 	         			        	
   	         	if(mSetVovp) {
   	         		mSetVovp = false;
   	         	}else {
   	         		strVovp = mTextVovp.getText().toString();
   	         		try { vovp = (int) Float.parseFloat(strVovp); } catch (NumberFormatException e) { return; }
   	         		if(mMission.setVerticalOverlap(vovp)) {
	            		mVerticalOverlapBar.setProgress(vovp);	            		
	            		mMission.planRoutine();
	            		updateSpeed();
	            		StripLidarCaptureConfigView.this.context.drawRoutine(false);
	            		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
   	         		}else {
   	         		    // Reverted text is the stored overlap formatted with "%.0f", so 64.6 shows
   	         		    // as "65".
   	         		    old_vovp = mMission.getVerticalOverlap();
   	         			mSetVovp = true;
   	         			mTextVovp.setText(String.format("%.0f", old_vovp));
   	         		}
   	            }
   	         }
         });  
       		 
   		// The direction bar has no validation: every user progress is written to the mission and
   		// the route replanned live.
   		mFlightDirBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
		
				public void onStopTrackingTouch(SeekBar seekBar) {
					mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());						
				}
			
				public void onStartTrackingTouch(SeekBar seekBar) {
	    		    
				}
			
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				 {	        										
	    			if(!fromUser)
	    			    return;
	    			    
	    			// The flag is armed before setText so the direction watcher does not reapply
	    			// the same value.
	    			mSetDir = true;
					mTextDir.setText(String.format("%d", progress));					
					mMission.setFlightDirection(progress);
					mMission.planRoutine();
					StripLidarCaptureConfigView.this.context.drawRoutine(false);
				}
			});                   
		
		   mSetDir = true;
		   mTextDir.addTextChangedListener(new TextWatcher() {
			 public void afterTextChanged(Editable textChanging) {	      			 	
		     }
		     
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     		        		        		        	
		     }
		     
	         // Truncating parse: "45.7" becomes 45.
	         public void onTextChanged(CharSequence s, int start, int before, int count) { 	        	
	        	 int dir;
	        	 String strDir;
	         			        	
	         	if(mSetDir) {
	         		mSetDir = false;
	         	}else {
	         		strDir = mTextDir.getText().toString();
	         		try { dir = (int) Float.parseFloat(strDir); } catch (NumberFormatException e) { return; }
	         		// Zero and negative lengths are ignored. The field keeps the text, and
	         		// the bar and mission are unchanged.
	         		if(dir > 0) {
	         			// The bar is moved before the mission is written; its listener ignores
	         			// this non-user change.
	         			mFlightDirBar.setProgress(dir);	            		
	         			mMission.setFlightDirection(dir);
	         			mMission.planRoutine();
	         			StripLidarCaptureConfigView.this.context.drawRoutine(false);
	         			mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
	         		}
	            }
	         }
        });
		   
		  // Pitch below 5 is not accepted from either control; the mission keeps its previous
		  // pitch.
		  mSeekPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
	        		
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());											
			}
	        		
			public void onStartTrackingTouch(SeekBar seekBar) {
	        		    
			}
	        		
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	        		 {	        										
	   	            
	        			if(!fromUser)
	        			    return;  
	        			        			
	        			// Example: progress 30 sets pitch 30, replans and updates the text after;
	        			// progress 3 leaves the mission untouched.
	        			if(progress >= 5) {
						    mMission.setCameraPitch(progress);
						    mMission.planRoutine();
						    StripLidarCaptureConfigView.this.context.drawRoutine(false);
	        			}else {
	                        // Only the field is reset to the mission's pitch here, and the method
	                        // returns early so the later setText is skipped.
	                        mSetPitch = true;
	                        mTextPitch.setText(String.format("%d", (int) mMission.getCameraPitch()));
	                        return;
	        			}
	   	            
	   	            mSetPitch = true;
	   	            mTextPitch.setText(String.format("%d", progress));	   	            	   	           
	   			}
	        	});          
		   
		   mSetPitch = true;
      	 mTextPitch.addTextChangedListener(new TextWatcher() {
   			 public void afterTextChanged(Editable textChanging) {	      			 	
   	         }
   	         
   	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   	         		        		        		        	
   	         }
   	         
   	         // Pitch accepts fractions in the text but both the bar and the mission get the
   	         // truncated int: "12.8" gives 12.
   	         public void onTextChanged(CharSequence s, int start, int before, int count) { 	        	
   	        	 float pitch;
   	        	 String srtPitch;
   	         			        	
   	         	if(mSetPitch) {
   	         		mSetPitch = false;
   	         	}else {
   	         		srtPitch = mTextPitch.getText().toString();
   	         		try { pitch = Float.parseFloat(srtPitch); } catch (NumberFormatException e) { return; }
   	         		if(pitch >= 5) {
       				    mSeekPitch.setProgress((int) pitch);	            		
       				    mMission.setCameraPitch((int) pitch);
       				    mMission.planRoutine();
       	         		StripLidarCaptureConfigView.this.context.drawRoutine(false);
       	         		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
   	         		}else {
   	         		    // Values under 5 revert the field to the stored pitch.
   	         		    mSetPitch = true;
       	         		mTextPitch.setText(String.format("%d", (int) mMission.getCameraPitch()));   	         			
   	         		}
   	            }
   	         }
      	});  
  		 
      	// Interval values run 1 to 10 in the field; the bar stores them one lower.
      	mSetInterval = true;
      	mTextInterval.addTextChangedListener(new TextWatcher() {
   			 public void afterTextChanged(Editable textChanging) {	      			 	
   	         }
   	         
   	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   	         		        		        		        	
   	         }
   	         
   	         // The mission is written on every accepted keystroke; only the flight text is
   	         // redrawn.
   	         public void onTextChanged(CharSequence enterText, int start, int before, int count) {
   	         	int value;
   	         			        	
   	        if(mSetInterval) {
    	            	mSetInterval = false;
    	        }else {
	            	// Float parse then truncation, so "3.9" becomes 3.
	            	try { value = (int) Float.parseFloat(enterText.toString()); } catch (NumberFormatException e) { return; }
	            	if(value >= 1 && value <= 10) {
	            		// Example: typing "4" sets bar progress 3; typing "11" or "0" reverts the
	            		// field to the stored value.
	            		mIntervalBar.setProgress(value - 1);
	            		// The interval field is stored through setCameraDirection; the route is
	            		// replanned so its waypoints carry the new interval.
	            		mMission.setCameraDirection(value);
	            		mMission.planRoutine();
	            		mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
	            		StripLidarCaptureConfigView.this.context.drawTextFlight();
	            	}else {
	            		mSetInterval = true;
                        String val = String.format("%d", mMission.getCameraDirection());
                        mTextInterval.setText(val);	            		
	            	}
	            }
   	         }
        });

        // During a drag only the field and flight text change; the mission is written once on
        // release.
        mIntervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				int pic;
				
				// Progress 0 maps to 1, so a bar at 4 stores 5.
				pic = arg0.getProgress() + 1;				
				mMission.setCameraDirection(pic);
				mMission.planRoutine();
				mMission.save(StripLidarCaptureConfigView.this.context.getApplicationContext());
				StripLidarCaptureConfigView.this.context.drawTextFlight();		    				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
														
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean isFromUser) {
				if(!isFromUser)
					return;

				// Armed so the interval watcher does not parse this displayed value and write the
				// mission mid-drag.
				mSetInterval = true;
				String val = String.format("%d", progress + 1);
				mTextInterval.setText(val);
				StripLidarCaptureConfigView.this.context.drawTextFlight();
			}
		});
        
    }
    
    /**
     * Rounds speed to the nearest tenth for the bar: 5.74 gives floor(57.4 + 0.5) = 57, and the
     * field shows "5.7".
     */
    private void updateSpeed() {
    	float speed = mMission.getFlightSpeed();
        // The bar is set first; its listener sees fromUser false and does nothing, so only the
        // text needs its flag armed.
        mSeekSpeed.setProgress((int) Math.floor(speed * 10 + 0.5));   		            	
 		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", speed));	    	
    }

	 /**
	  * Pushes every mission value into the bars and fields. Each mSet flag is armed before its
	  * setText, so the text watchers ignore these changes and never parse the display values.
	  */
	 public void updateUI() {
	 	
	 	// Bars are set before their fields; setProgress needs no flag because the bar listeners
	 	// return early on non-user changes.
	 	mSeekPitch.setProgress((int)mMission.getCameraPitch());
		mSetPitch = true;
		mTextPitch.setText(String.format("%d", (int)mMission.getCameraPitch()));
		mSeekSpeed.setProgress((int) Math.floor(mMission.getFlightSpeed() * 10 + 0.5));
		mSetSpeed = true;
		mTextSpeed.setText(String.format("%.1f", mMission.getFlightSpeed()));
		mHeightBar.setProgress((int)mMission.getFlightHeight());
		mSetHeight = true;
		mTextHeight.setText(String.format("%d", (int)mMission.getFlightHeight()));
		// Overlaps are rounded to the nearest integer for bar and text alike: 64.6 gives 65 on
		// both.
		mHorizonOverlapBar.setProgress((int) (mMission.getHorizonOverlap() + 0.5));
		mSetHovp = true;
		mTextHovp.setText(String.format("%d", (int) (mMission.getHorizonOverlap() + 0.5)));		                        
	    mVerticalOverlapBar.setProgress((int) (mMission.getVerticalOverlap() + 0.5));
		mSetVovp = true;
		mTextVovp.setText(String.format("%d", (int) (mMission.getVerticalOverlap() + 0.5)));
		mFlightDirBar.setProgress((int)mMission.getFlightDirection());
		mSetDir = true;
		mTextDir.setText(String.format("%d", (int)mMission.getFlightDirection()));	    	
		mSetInterval = true;
		mTextInterval.setText(String.format("%d", mMission.getCameraDirection()));
		// The interval bar's progress is the value minus one
		mIntervalBar.setProgress(mMission.getCameraDirection() - 1);
		
		// The bar uses the ceiling and the text uses "%.0f" rounding: a precision of 2.3 gives
		// progress 3 but text "2".
		mPreciseBar.setProgress((int) Math.ceil(mMission.getDemPrecise()));
		mSetPrecise = true;
		mTextPrecise.setText(String.format("%.0f", mMission.getDemPrecise()));

		// Bee length uses the ceiling for both bar and text: 150.2 gives 151 on each.
		mSeekBeeLength.setProgress((int) Math.ceil(mMission.getHalfBeeLength()));
		mSetBeeLength = true;
		mTextBeeLength.setText(String.format("%d", (int) Math.ceil(mMission.getHalfBeeLength())));
	}
}
