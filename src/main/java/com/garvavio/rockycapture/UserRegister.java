/*
 * Collects new-account details on a registration screen and gives a per-field hint as each field
 * loses focus. On submit it runs a full validation, then hands the trimmed values to the shared
 * user object from CaptureApplication. The focus hints are advisory only: checkEdit is the gate
 * that actually blocks submission. The integer result of the register call picks the toast; only 1
 * moves to UserLogin and closes this screen. If the phone-state and phone-number permissions are
 * already granted, the mobile field is prefilled from the device, and Back must be pressed twice
 * within two seconds to end the process.
 */
package com.garvavio.rockycapture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class UserRegister extends Activity  
{
	private EditText  register_username;
	private EditText  register_passwd;
	private EditText  reregister_passwd;
	private EditText  register_company;
	private EditText  register_email;
	private EditText  register_mobile;
	private Button	  register_submit;
	private Button	  goto_login;
	/**
	 * Time in milliseconds of the last back press that showed the quit hint; starting at 0 means
	 * the first press always only shows the hint.
	 */
	private long      exitTime = 0;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// Lifts the main-thread StrictMode policy so that anything the register call does
		// synchronously inside the click handler, such as disk or network access, is not flagged
		// here.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 		
		
		setContentView(R.layout.user_register);
		
		register_username  = (EditText)findViewById(R.id.register_username);
		register_passwd    = (EditText)findViewById(R.id.register_passwd);
		reregister_passwd  = (EditText)findViewById(R.id.reregister_passwd);
		register_company   = (EditText)findViewById(R.id.register_company);
		register_email     = (EditText)findViewById(R.id.register_email);
		register_mobile    = (EditText)findViewById(R.id.register_mobile);

		register_submit    = (Button)findViewById(R.id.register_submit);
		goto_login         = (Button)findViewById(R.id.goto_login);

		TextView TvVersion = (TextView)findViewById(R.id.textVersion);
		TvVersion.setText(CaptureApplication.getInstance().getFullName());
		
		register_username.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Checks run only on focus loss; the toast is a hint and does not stop the user
				// moving on or submitting.
				if (!hasFocus)
				{
					// Counts bytes of the trimmed text in the default charset, not characters.
					// With UTF-8, "ab" is 2 bytes and gets the hint, while two letters of two
					// bytes each reach 4 and pass.
					if (register_username.getText().toString().trim().getBytes().length < 4)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.username_less4));
					}
				}
				
			}
			
		});

		register_passwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					if (register_passwd.getText().toString().trim().length() < 6)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.password_less6));
					}
				}
				
			}
		});

		reregister_passwd.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					// Compares trimmed values, so "abc123 " and "abc123" count as matching.
					if (!reregister_passwd.getText().toString().trim().equals(register_passwd.getText().toString().trim()))
					{
						CaptureApplication.getInstance().showToast(getString(R.string.password_check_fail));
					}
				}
				
			}
		});

		register_email.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					// Only requires an '@' somewhere: "a@" passes and "abc" does not.
					if (register_email.getText().toString().trim().indexOf("@") < 0)
					{
						CaptureApplication.getInstance().showToast(getString(R.string.wrong_email));
					}
				}
				
			}
		});

		register_mobile.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					if (!isMobile(register_mobile.getText().toString().trim()))
					{
						CaptureApplication.getInstance().showToast(getString(R.string.wrong_mobile));
					}
				}
				
			}
		});
		
        register_submit.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// On failure checkEdit has already shown its own toast, so returning silently is
            	// enough.
            	if (!checkEdit()) return;	
            	
            	// Checked after field validation, so the permission hint appears only once the
            	// form itself is acceptable.
            	if (!CaptureApplication.getUserInstance().isValid())
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.permission_missing));
            		return;
            	}
            	
            	// Values are trimmed the same way checkEdit validated them; company is sent even
            	// when empty, since checkEdit never inspects it.
            	int result = CaptureApplication.getUserInstance().register(register_username.getText().toString().trim(), register_passwd.getText().toString().trim(),
            			         register_email.getText().toString().trim(), register_mobile.getText().toString().trim(), register_company.getText().toString().trim());
            	// 1 is success, 0 shows the no-internet toast, -1 the username error and -2 the
            	// email error. Any other value falls through with no toast, and the screen stays
            	// open.
            	if (result == 1)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.register_successfully));
    				// Finishing after starting UserLogin drops this screen from the back stack, so
    				// Back from login does not return here.
    				Intent intent=new Intent(UserRegister.this,UserLogin.class); 
    				startActivity(intent);                            
    				//关闭
    				UserRegister.this.finish();       		
            	} 
            	else
            	if (result == 0)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.no_internet));
            	}
            	else
            	if (result == -1)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.register_wrong_user));
            	}
            	else
            	if (result == -2)
            	{
            		CaptureApplication.getInstance().showToast(getString(R.string.register_wrong_email));
            	}
            	
            }
        });

        goto_login.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
				Intent intent=new Intent(UserRegister.this,UserLogin.class); 
				startActivity(intent);                            
				//关闭
				UserRegister.this.finish();            	
            }
        });
        
		//Get phone number
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		// Both permissions must already be granted; neither is requested here, so without them the
		// mobile field stays as the user left it.
		boolean hasPhoneStatePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		boolean hasPhoneNumberPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);

		if (hasPhoneStatePermission && hasPhoneNumberPermission)
		{
			// The device-reported number is written into the field, where the user can still edit
			// it before submitting.
			String phoneNumber = telephonyManager.getLine1Number();
			register_mobile.setText(phoneNumber);
		}
        
	}

	/**
	 * Validates in a fixed order and toasts only the first failure: empty username, empty
	 * password, mismatched confirmation, empty mobile, then missing '@'. Returns true only when
	 * every check passes; the 4 and 6 minimums from the focus hints are not enforced here.
	 */
	private boolean checkEdit()
	{
	   	if (register_username.getText().toString().trim().equals("")) 
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.username_empty));
    	}
	   	else
	   	if (register_passwd.getText().toString().trim().equals("")) 
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.password_empty));
    	}
	   	else
	   	if (!register_passwd.getText().toString().trim().equals(reregister_passwd.getText().toString().trim()))
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.password_check_fail));
	   	}
	   	else
	   	if (!isMobile(register_mobile.getText().toString().trim()))
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.wrong_mobile));
	   	}
	   	else
	   	if (register_email.getText().toString().trim().indexOf("@") < 0)
	   	{
	   		CaptureApplication.getInstance().showToast(getString(R.string.wrong_email));
	   	}
	   	else
	   	{
	   		return true;
	   	}
	   	
	   	return false;
	 }

     private boolean isMobile(String mobile)   
     {
    	 // Any non-empty trimmed string counts as a mobile number, so "x" passes and "" fails.
    	 return !mobile.isEmpty();
     }	 
	
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)
     {
    	 if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
    	 {
    		 // For example, a press at time t shows the hint and sets exitTime to t. A second
    		 // press at t+1500 ms exits, while one at t+2500 ms shows the hint again and restarts
    		 // the window.
    		 if ((System.currentTimeMillis()-exitTime) > 2000)
    		 {
    			 CaptureApplication.getInstance().showToast(getString(R.string.click_agian_quit_app));
    			 exitTime = System.currentTimeMillis();
    	     } 
    		 else
    		 {
    			 finish();
    	    	 // System.exit ends the whole process, not just this activity, right after finish
    	    	 // has been requested.
    	    	 System.exit(0);
    	     }
    		 
    		 // Consumes the back key in both branches, so the default back handling never runs.
    		 return true;
    	 }
    	 
         return super.onKeyDown(keyCode, event);
     } 

}
