/*
 * Lets a user set a new password by entering a username, the new password, its confirmation and an
 * email address. Each field gets a hint when it loses focus, and a full check runs before submit.
 * It uses the same shared user object as registration, held in mUser, and maps the integer result
 * of the reset call to a toast, moving to UserLogin and closing itself only on 1. Back works the
 * same way as on registration: two presses within two seconds end the process.
 */
package com.garvavio.rockycapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvavio.rockygs.PhotoMetricUser;

public class UserReset  extends Activity  
{
	
	/**
	 * Captured when the activity object is constructed, before onCreate, so it holds whatever user
	 * instance CaptureApplication returns at that moment.
	 */
	private PhotoMetricUser   mUser = CaptureApplication.getUserInstance();
	
	private EditText  reset_username;
	private EditText  reset_passwd;
	private EditText  reset_passwd_confirm;
	private EditText  reset_email;

	private Button	  reset_submit;
	private Button	  goto_login;
	/**
	 * Last back-press time in milliseconds for the double-press quit; 0 means the first press only
	 * shows the hint.
	 */
	private long      exitTime = 0;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// Permits blocking work on the main thread, so any disk or network access done by the
		// synchronous reset call in the click handler is not flagged by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 		
		
		setContentView(R.layout.user_forgot);
		
		reset_username  = (EditText)findViewById(R.id.reset_username);
		reset_passwd = (EditText)findViewById(R.id.reset_password);
		reset_passwd_confirm  = (EditText)findViewById(R.id.reset_password_confirm);
		reset_email     = (EditText)findViewById(R.id.reset_email);

		reset_submit    = (Button)findViewById(R.id.reset_confirm);
		goto_login         = (Button)findViewById(R.id.reset_login);

		TextView TvVersion = (TextView)findViewById(R.id.textVersion);
		TvVersion.setText(CaptureApplication.getInstance().getFullName());
		
		reset_username.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					// Counts characters rather than bytes, so "abc" gets the hint and "abcd" does
					// not.
					if (reset_username.getText().toString().trim().length() < 4)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.username_less4));
					}
				}
				
			}
			
		});

		reset_passwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					if (reset_passwd.getText().toString().trim().length() < 6)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.password_less6));
					}
				}
				
			}
		});

		reset_passwd_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					// Trimmed comparison, so trailing spaces in either field do not cause a
					// mismatch.
					if (!reset_passwd_confirm.getText().toString().trim().equals(reset_passwd.getText().toString().trim()))
					{
						CaptureApplication.getInstance().showToast(getString(R.string.password_check_fail));
					}
				}
				
			}
		});

		reset_email.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					// Only looks for an '@', so "x@" is accepted.
					if (reset_email.getText().toString().trim().indexOf("@") < 0)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.wrong_email));
					}
				}
				
			}
		});

		
        reset_submit.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// On failure checkEdit has already shown the reason.
            	if (!checkEdit()) return;
            	
            	if (!mUser.isValid())
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.permission_missing));
            		return;
            	}

            	// Passes the trimmed username, new password and email to the shared user object;
            	// the call runs on the UI thread and the handler waits for its result.
            	int result = mUser.reset(reset_username.getText().toString().trim(), reset_passwd.getText().toString().trim(), reset_email.getText().toString().trim());
            	// 1 is success, 0 shows the no-internet toast and -1 the username error. Every
            	// other value, including -2, shows the generic failure toast.
            	if (result == 1)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.reset_successfully));
    				Intent intent=new Intent(UserReset.this,UserLogin.class); 
    				startActivity(intent);                            
    				//关闭
    				UserReset.this.finish();       		
            	} 
            	else
            	if (result == 0)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.no_internet));
            	}
            	else
            	if (result == -1)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.reset_wrong_user));
            	}
            	else
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.reset_fail));
            	}
            }
        });

        goto_login.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
				Intent intent=new Intent(UserReset.this,UserLogin.class); 
				startActivity(intent);                            
				//关闭
				UserReset.this.finish();            	
            }
        });	
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
   	 if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
   	 {
   		 // With exitTime at t, a second press at t+1500 ms quits, while one at t+2500 ms shows the
   		 // hint again and restarts the two-second window.
   		 if ((System.currentTimeMillis()-exitTime) > 2000)
   		 {
   			 CaptureApplication.getInstance().showToast(getString(R.string.click_agian_quit_app));
   			 exitTime = System.currentTimeMillis();
   	     } 
   		 else
   		 {
   			 finish();
   	    	 System.exit(0);
   	     }
   		 
   		 return true;
   	 }
   	 
        // Keys other than a back key-down keep the default handling.
        return super.onKeyDown(keyCode, event);
    } 	
	
    /**
     * Reports only the first failing check, in order: empty username, empty password, mismatched
     * confirmation, missing '@'. There is no mobile check here, and the length minimums from the
     * focus hints are not enforced.
     */
    private boolean checkEdit()
	{
	   	if (reset_username.getText().toString().trim().equals("")) 
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.username_empty));
    	}
	   	else
	   	if (reset_passwd.getText().toString().trim().equals("")) 
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.password_empty));
    	}
	   	else
	   	if (!reset_passwd_confirm.getText().toString().trim().equals(reset_passwd.getText().toString().trim()))
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.password_check_fail));
	   	}
	   	else
	   	if (reset_email.getText().toString().trim().indexOf("@") < 0)
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.wrong_email));
	   	}
	   	else
	   	{
	   		return true;
	   	}
	   	
	   	return false;
	 }

}
