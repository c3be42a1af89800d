/*
 * A login screen that stores the entered username, password and auto-login choice in the default
 * SharedPreferences and then opens MainActivity. onCreate fills the fields from the saved values
 * and shows the package version name unless the semiplatinum flag is set. It ticks the auto-login
 * box only when a username, a password and the auto-login flag are all saved. Ticking or unticking
 * the box saves the choice at once, apart from login. login() refuses to go on without an active
 * connection or without both fields filled in.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.skc.lite.app.R;

public class LoginActivity extends Activity  {

	String savedUserName,savedPassword,savedHost,savedPort;
	EditText usernameField;
	EditText passwordField;
	
	private CheckBox autoLoginBox = null;
	boolean autoLogin = false;
	TextView versionText = null ;
	/**
	 * These preference keys are public and static, and the saved values are read back under these
	 * names.
	 */
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_PORT = "userName_port";
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_HOST = "user_host";
	public static String PREF_AUTOLOGIN = "user_autologin";

	public void login(View view) {
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both cases show the same
		// toast.
		if (activeNetworkInfo == null || activeNetworkInfo.isConnected() == false) {
			Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
		}
		else {
			// Only fully empty fields are rejected. A value of spaces passes.
			if(usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle("Info");
				// The OK button has no action of its own, and clicking it just dismisses the
				// dialog.
				builder.setMessage("Please enter credentials !") .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
				AlertDialog welcomeDialog = builder.create();
				welcomeDialog.show();
			}
			else {
					try {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(LoginActivity.PREF_USERNAME, usernameField.getText().toString());
						editor.putString(LoginActivity.PREF_PASSWORD, passwordField.getText().toString());
						// Saves the current state of the box, so a login also confirms the
						// auto-login choice.
						if(autoLoginBox.isChecked()){
							editor.putBoolean(LoginActivity.PREF_AUTOLOGIN, true);
						}
						else{
							editor.putBoolean(LoginActivity.PREF_AUTOLOGIN, false);
						}
						// commit writes synchronously, and apply after it queues the same editor
						// again.
						editor.commit();
						editor.apply();
						
						//Call the next Activity 
						Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
						// finish() only schedules closing, so startActivity still runs, and the
						// login screen is not left on the back stack.
						finish();
						startActivity(mainActivity);
						} catch (Exception e) {
						e.printStackTrace();
						}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.login);
		  usernameField = (EditText)findViewById(R.id.username);
		  passwordField = (EditText)findViewById(R.id.password);
		  versionText = (TextView)findViewById(R.id.versioncode);
		  autoLoginBox = (CheckBox)this.findViewById(R.id.autologin);
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		  autoLogin = settings.getBoolean(LoginActivity.PREF_AUTOLOGIN,false);
		  boolean islatest  = settings.getBoolean(LoginActivity.PREF_SEMIPLATINUM,false);

		   // When the semiplatinum flag is set, the version text keeps whatever the layout gives
		   // it.
		   if(islatest == false){
		   	try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				String version = pInfo.versionName;
				versionText.setText(version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		  }
		   
		    savedUserName= settings.getString(PREF_USERNAME,"");
		    savedPassword= settings.getString(PREF_PASSWORD,"");
		    savedHost= settings.getString(PREF_HOST,"");
		    savedPort= settings.getString(PREF_PORT,"");
		    usernameField.setText(savedUserName);
		    passwordField.setText(savedPassword);

		    // For example, a saved username with an empty password leaves the box unticked even
		    // when auto-login is stored as true.
		    if(!savedUserName.equals("") && !savedPassword.equals("") && autoLogin)
		    {
		    	autoLoginBox.setChecked(true);
		    }else
		    {
		    	autoLoginBox.setChecked(false);
		    }
		    
		    // The listener is attached after the initial setChecked, so restoring the box state
		    // does not rewrite the preference.
		    autoLoginBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
		         @Override
		         public void onCheckedChanged(CompoundButton buttonView,
		           boolean isChecked) {
		          
		          // Each toggle is written at once with its own editor, whether or not the user
		          // then logs in.
		          if(isChecked){
		          	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		  			SharedPreferences.Editor editor = settings.edit();
		  			editor.putBoolean(LoginActivity.PREF_AUTOLOGIN, true);
		  			editor.commit();
		  	        editor.apply();
		          }else{
		        	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		  			SharedPreferences.Editor editor = settings.edit();
		  			editor.putBoolean(LoginActivity.PREF_AUTOLOGIN, false);
		  			editor.commit();
		  	        editor.apply();
		          }



		         }  
		        });
	}
	
	}
