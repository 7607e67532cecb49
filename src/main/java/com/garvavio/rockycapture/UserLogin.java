/*
 * Launch login screen that first asks for the runtime permissions the app uses and, once none are
 * missing, initializes the device through the shared user object. It pre-fills remembered
 * credentials and logs in automatically when both the remember and auto-login flags are 1. A login
 * copies the fields and checkbox states into the shared user, calls its login, and either opens
 * CaptureActivity or shows a toast chosen by the result. Pressing back twice within two seconds
 * exits the app.
 */
package com.garvavio.rockycapture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

public class UserLogin extends Activity implements View.OnClickListener {
	private EditText login_username;
	private EditText login_password;
	private Button user_login_button;
	private Button user_register_button;
	private CheckBox check_remember;
	private CheckBox check_login;
	private TextView textForgot;
	private PhotoMetricUser mUser;

	/**
	 * Shared between checkAndRequestPermissions, which fills it, and onRequestPermissionsResult,
	 * which removes granted entries; initDevice runs only once it is empty.
	 */
	private List<String> missingPermission = new ArrayList<>();
	private static final int REQUEST_PERMISSION_CODE = 23456;

	private void checkAndRequestPermissions() {
		// Check for permissions
		List<String> permissions=new ArrayList<>();
		permissions.add(Manifest.permission.VIBRATE);
		permissions.add(Manifest.permission.INTERNET);
		permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		permissions.add(Manifest.permission.WAKE_LOCK);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.BLUETOOTH);
		permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		// READ_PHONE_NUMBERS exists only from Android 8.0, so it is checked only there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
		}

		//For Android 11 and above, check MANAGE_EXTERNAL_STORAGE
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On Android 11 and above, all-files access is granted in a settings screen instead of
			// a runtime dialog, so that screen is opened for this package; the normal permission
			// check below still runs.
			if (!Environment.isExternalStorageManager()) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);

				startActivityForResult(intent, REQUEST_PERMISSION_CODE);
			}
		}

		for (String eachPermission : permissions) {
			if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED) {
				missingPermission.add(eachPermission);
			}
		}
		// With nothing missing, the device is initialized at once and no request dialog is shown.
		if (missingPermission.isEmpty()) {
			mUser.initDevice();
		} else {
			// Request for missing permissions
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Runtime requests exist only from Android 6.0; below that the request branch does
				// nothing.
				ActivityCompat.requestPermissions(this,
						missingPermission.toArray(new String[missingPermission.size()]),
						REQUEST_PERMISSION_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Process the result of runtime permission request
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION_CODE) {
			// Example: missing [A, B] with results [GRANTED, DENIED] removes A and leaves [B], so
			// the toast is shown instead of initializing.
			for (int i = grantResults.length - 1; i >= 0; i--) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					missingPermission.remove(permissions[i]);
				}
			}
		}
		// If all permissions are granted, initialize the device
		if (missingPermission.isEmpty()) {
			mUser.initDevice();
		} else {
			CaptureApplication.getInstance().showToast(getString(R.string.permission_missing));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because checkAndRequestPermissions may call initDevice on it immediately.
		mUser=CaptureApplication.getUserInstance();
		checkAndRequestPermissions();
		// Permits every StrictMode thread check, so calls such as mUser.login() made on the main
		// thread from here and from click handlers are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.user_login);
		// Must run before login(), which reads the text fields and checkboxes bound here.
		initWidget();
		if(mUser.autologin==1 && mUser.remember==1){
			login();
		}
	}

	/**
	 * Time of the last back press that showed the quit hint; 0 makes the first press always show
	 * the hint.
	 */
	private long exitTime = 0;

	// Initialize all the widgets
	private void initWidget() {
		login_username = (EditText) findViewById(R.id.login_username);
		login_password = (EditText) findViewById(R.id.login_password);
		user_login_button = (Button) findViewById(R.id.user_login_button);
		user_register_button = (Button) findViewById(R.id.user_register_button);
		user_login_button.setOnClickListener(this);
		user_register_button.setOnClickListener(this);
		check_remember = (CheckBox) findViewById(R.id.cb1);
		check_login = (CheckBox) findViewById(R.id.cb2);
		textForgot = (TextView) findViewById(R.id.textForgot);
		TextView textVersion = (TextView) findViewById(R.id.textVersion);
		textVersion.setText(CaptureApplication.getInstance().getFullName());

		// Fields are pre-filled only when the user chose remember. Auto-login reads them, so
		// it runs only when remember is on.
		if (mUser.remember == 1) {
			login_username.setText(mUser.username);
			login_password.setText(mUser.password);
		}
		check_remember.setChecked(mUser.remember == 1);
		check_login.setChecked(mUser.autologin == 1);
		login_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String u = login_username.getText().toString().trim();
					// Only warns when the field loses focus with fewer than 4 trimmed characters;
					// it does not block a login.
					if (u.length() < 4)
						CaptureApplication.getInstance().showToast(getString(R.string.username_less4));
				}
			}
		});
		login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String pswd = login_password.getText().toString().trim();
					if (pswd.length() < 4)
						CaptureApplication.getInstance().showToast(getString(R.string.password_less6));
				}
			}
		});
		textForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLogin.this, UserReset.class);
				UserLogin.this.startActivity(intent);
				UserLogin.this.finish();
			}
		});
	}

	// Handle clicks on the login and register buttons
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.user_login_button:
			// The empty-field check runs before the validity check, so an empty field is reported
			// first.
			if (checkEdit()) {
				if(!mUser.isValid()){
					CaptureApplication.getInstance().showToast(getString(R.string.permission_missing));
				}
				else {
					login();
				}
			}
			break;

		case R.id.user_register_button:
			Intent intent = new Intent(this,UserRegister.class);
			this.startActivity(intent);
			this.finish();
			break;
		}
	}

	// Check the info which user inputed
	private boolean checkEdit() {
		// Username is checked before password, so at most one toast appears per tap; both trimmed
		// fields must be non-empty to return true.
		if (login_username.getText().toString().trim().equals("")) {
			CaptureApplication.getInstance().showToast(getString(R.string.username_empty));
		} else if (login_password.getText().toString().trim().equals("")) {
			CaptureApplication.getInstance().showToast(getString(R.string.password_empty));
		} else {

			return true;
		}
		return false;
	}

	/**
	 * Login interface
	 */
	private void login() {
		// Checked again here because auto-login from onCreate reaches this method without going
		// through onClick.
		if(!mUser.isValid()){
			CaptureApplication.getInstance().showToast(getString(R.string.permission_missing));
			return;
		}

		// Writes the trimmed inputs and checkbox states into the shared user before login, so they
		// become the remember and auto-login values that onCreate and initWidget read.
		mUser.username=login_username.getText().toString().trim();
		mUser.password=login_password.getText().toString().trim();
		mUser.remember=check_remember.isChecked()?1:0;
		mUser.autologin=check_login.isChecked()?1:0;
		int result=mUser.login();
		// A checked account still needs status 1 to open CaptureActivity; otherwise it is reported
		// as not active.
		if(mUser.checked()){
			if(mUser.status()==1) {
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivity(intent);
				this.finish();
			}
			else{
				CaptureApplication.getInstance().showToast(getString(R.string.login_no_active));
			}
		}
		else{
			// Failed results map to toasts: 0 no internet, -1 wrong user, -2 wrong password, -3
			// wrong device; any other value shows nothing.
			if(result==0) {
				CaptureApplication.getInstance().showToast(getString(R.string.no_internet));
			}
			else if(result==-1){
				CaptureApplication.getInstance().showToast(getString(R.string.login_wrong_user));
			}
			else if(result==-2){
				CaptureApplication.getInstance().showToast(getString(R.string.login_wrong_password));
			}
			else if(result==-3){
				CaptureApplication.getInstance().showToast(getString(R.string.longin_wrong_device));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at 10000 ms stores that time; a press at 11500 ms is within 2000 ms
			// and exits the process, while one at 12500 ms only shows the hint again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				CaptureApplication.getInstance().showToast(
						getString(R.string.click_agian_quit_app));
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
