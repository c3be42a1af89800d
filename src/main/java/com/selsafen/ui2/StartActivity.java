/*
 * Runs the login screen: it restores saved settings and credentials, applies per-build switches
 * from manifest meta-data, and either goes straight to MainActivity or waits for the user to
 * submit. submit prefixes the entered opcode with SettingsActivity.appId, saves it with the
 * credentials, shows a progress dialog and passes the opcode to SipEngine through connectToServer.
 * The OpcodeListener methods handle the outcome. onEvent records the opcode in ContactDatabase,
 * writes server addresses and media options into the default SharedPreferences and opens
 * MainActivity. onInvalidOpcode and onConnectionTimeout dismiss the dialog and show a toast.
 * Static fields carry the current opcode, the credentials and this instance to those callbacks.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.skc.lite.app.R;
import com.selsafen.database.ContactDatabase;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zoolu.c.f.e;

/**
 * Implements OpcodeListener so that onEvent, onInvalidOpcode and onConnectionTimeout below can end
 * the wait that submit starts.
 */
public class StartActivity extends Activity implements OpcodeListener{
    private final static String LOG_TAG = "stratactivity";
    /**
     * Holds the full opcode, including the appId prefix added in submit. onCreate treats a
     * non-null value as a sign that a login was saved earlier. It is static, so the listener
     * callbacks read the same value.
     */
    public static  String opcode = null;
    /**
     * These are assigned through this in onCreate. Being static, they are shared by every
     * instance, and onEvent writes them back to preferences.
     */
    public static  String userName = null;
    public static  String password = null;
    public static String dispName = null;
    SharedPreferences prefs = null;
    String savedUrl = null;
    /**
     * Loaded from userAutoLoginPreference in onCreate, and forced to false when storeUpdateMode is
     * "2".
     */
    boolean autoLogin=false;
    private CheckBox autoLoginBox = null;
    //Login Submit Button
    Button opButton;
    //Opcode
    EditText opText;
    //Display Name
    EditText dispNameField;
    //Username
    EditText usernameField;
    //password
    EditText passwordField;

    //OPCODE to be checked
    String fullOpcode;

    /**
     * Application context used for toasts and permission checks inside the listener callbacks and
     * dialog handlers.
     */
    public static Context appContext;

    private CheckBox showPasswordBox = null;
    /**
     * Created anew on each submit and null until the first submit, which is why onDestroy and the
     * callbacks null-check it.
     */
    ProgressDialog progressDialog;
    ContactDatabase dbHelper;
    Handler timeoutHandler;

    /**
     * Set from the "op" meta-data key when "platinum" is "true". When it is non-null, the opcode
     * field is hidden and submit sends this value instead of the typed one.
     */
    String opcodeOverride = null;
    String brand = null;
    ApplicationInfo appInfo = null;
    Runnable timeoutRunnable;

    /**
     * Request code that onRequestPermissionsResult acts on; results carrying any other code are
     * ignored.
     */
    private static final int REQUEST_PERMISSIONS = 106;
    /**
     * Read from the "storeupdate" preference with a default of "1"; the value "2" turns off
     * auto-login for this launch.
     */
    String storeUpdateMode;
    String regId = null;
    /**
     * Set to the newest instance in onCreate. The callbacks use it for runOnUiThread, the progress
     * dialog and starting MainActivity.
     */
    public static StartActivity activity;

    public static String gcmAndUrlKey = "gcm_and_url";

    public static String storeUpdateKey="storeupdate";

    /**
     * Preference key that submit reads into regId.
     */
    public static String regIdKey="regid";

    /**
     * JSON text from the "ptime" entry of the last event that had one. It keeps its old value when
     * a later event lacks that entry, and onEvent parses it on the UI thread.
     */
    public static String packetTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startactivity);

        // permitAll turns off every StrictMode check for the main thread, so disk or network calls
        // made on it are not flagged or penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Start the service
        try {
            // Keeps the start intent in SettingsActivity.pendingIntent before starting SipEngine.
            // Any exception from the start is ignored, and onCreate carries on.
            SettingsActivity.pendingIntent = new Intent(this, SipEngine.class);
            startService(SettingsActivity.pendingIntent);
        }
        catch (Exception e){
        }

        appContext = getApplicationContext();

        // onEvent and the other listener methods go through this static reference rather than
        // their own instance, so it is set before the login flow can begin.
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        savedUrl = prefs.getString(SettingsActivity.userHostPreference, null);

        opcode = prefs.getString(SettingsActivity.opcodePreference, null);
        storeUpdateMode  =  prefs.getString(storeUpdateKey,"1");

        // Set up the show password checkbox.
        showPasswordBox = (CheckBox) findViewById(R.id.showpassword);

        this.usernameField = (EditText)this.findViewById(R.id.username);
        this.passwordField = (EditText)this.findViewById(R.id.password);

        autoLoginBox = (CheckBox)this.findViewById(R.id.autologin);
        opButton = (Button) this.findViewById(R.id.opButton);
        opText = (EditText) this.findViewById(R.id.opTxt);
        dispNameField = (EditText) this.findViewById(R.id.dispName);

        SettingsActivity.volBoosterFlag = prefs.getBoolean(SettingsActivity.volBoosterPreference , false);
        SettingsActivity.spkBoosterFlag = prefs.getBoolean(SettingsActivity.spkBoosterPreference,false);
        // Gain factors are derived from string preferences: a stored "100" gives 100/1000.0 + 1.0
        // = 1.1, and "0" gives 1.0. A value that is not a number makes parseDouble throw, and
        // onCreate fails.
        SettingsActivity.micGain = Double.parseDouble(prefs.getString(SettingsActivity.micVolumePreference , "100"))/1000.0+1.0;
        SettingsActivity.spkGain = Double.parseDouble(prefs.getString(SettingsActivity.spkVolumePreference , "100"))/1000.0+1.0;

        // userName, password and dispName are static, so these assignments also replace any values
        // held from an earlier instance.
        this.autoLogin = prefs.getBoolean(
                SettingsActivity.userAutoLoginPreference, false);
        this.userName = prefs.getString(SettingsActivity.userNamePreference, "");
        this.password = prefs.getString(SettingsActivity.userPasswordPreference, "");
        this.dispName = prefs.getString(SettingsActivity.displayNamePreference, "");

        dbHelper = new ContactDatabase(this);

        // Saves the auto-login choice as soon as the box changes, not only on submit.
        autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        StartActivity.this).edit();
                if (isChecked == true) {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, true);
                    editor.commit();
                    editor.apply();
                } else {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });

        // When checked, only the password variation flag is set, with no input class. When
        // unchecked, the text class is combined with the password variation.
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        try {
            // Reads per-build switches from the application's manifest meta-data. The keys
            // "bgColor", "platinum", "brand" and "settings" must all be present. get returns null
            // for a missing key, calling toString on that null throws NullPointerException, and
            // only NameNotFoundException is caught here.
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String bgColorsCheck = appInfo.metaData.get("bgColor").toString();
            String platinumCheck = appInfo.metaData.get("platinum").toString().trim();
            brand = appInfo.metaData.getString("brand").toString();
            String settingsCheck = appInfo.metaData.get("settings").toString().trim();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    this).edit();
            // semiplatinumPreference records whether the trimmed "platinum" value is exactly
            // "true". "op" is read, and must exist, only in that case.
            if(platinumCheck.equals("true")){
                opcodeOverride = appInfo.metaData.get("op").toString();
                editor.putBoolean(SettingsActivity.semiplatinumPreference,true);
                editor.commit();
                editor.apply();

            }
            else
            {
                editor.putBoolean(SettingsActivity.semiplatinumPreference,false);
                editor.commit();
                editor.apply();

            }

            if (bgColorsCheck != null  ){
                // A meta-data value written as the text "null" clears bgColorPreference; any other
                // value is stored as it is.
                if (!bgColorsCheck.equals("null")){
                    editor.putString(SettingsActivity.bgColorPreference,bgColorsCheck);
                    editor.commit();
                    editor.apply();
                }
                else
                {
                    editor.putString(SettingsActivity.bgColorPreference,null);
                    editor.commit();
                    editor.apply();
                }
            }
            // With an override in place, the opcode field is hidden because submit ignores its
            // text.
            if(opcodeOverride != null)
            {
                opText.setVisibility(View.GONE);
            }

            // settingsPreference is true only for the trimmed value "true"; anything else stores
            // false.
            if(settingsCheck.equals("true")){

                editor.putBoolean(SettingsActivity.settingsPreference,true);
                editor.commit();
                editor.apply();

            }
            else
            {
                editor.putBoolean(SettingsActivity.settingsPreference,false);
                editor.commit();
                editor.apply();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Store update mode "2" blocks auto-login for this launch without changing the saved
        // auto-login preference.
        if (storeUpdateMode.equals("2")) {
            autoLogin = false;
        }

        // Auto-login also needs a saved opcode. finish does not stop onCreate, so the fields below
        // are still filled before the activity closes.
        if (autoLogin == true && opcode != null) {
            this.finish();
            Intent startIntent = new Intent(StartActivity.this,MainActivity.class);
            startActivity(startIntent);
        }

        if (opcode != null) {
            dispNameField.setText(dispName);
            // Drops the first three characters of the saved opcode, which submit stored as
            // SettingsActivity.appId followed by the typed code. If appId were "abc" and the user
            // typed "123", the saved "abc123" shows here as "123". This removes the whole prefix
            // only when appId is three characters long. A saved opcode shorter than three
            // characters would throw.
            opText.setText(opcode.substring(3,opcode.length()));
            usernameField.setText(userName);
            passwordField.setText(password);
        }

    }

    // Permission result for Marshmallow
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(LOG_TAG, "Permission callback called-------");
        // Only the REQUEST_PERMISSIONS code is handled.
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {

                // Each of the three permissions starts as granted, so perms.get never returns null
                // in the check below. Real results overwrite these defaults when grantResults is
                // not empty.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                Log.e("apppermission", "Contacts,Audio,PhoneState  services permission granted" + grantResults.length + " |" +grantResults.toString()+" | "+permissions.toString());
                // On API 23 and up, the live permission state decides the next step. With all
                // three granted and non-blank saved credentials, this screen is skipped. Otherwise
                // submit(null) runs the normal login path, which shows the credentials dialog when
                // a field is empty.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                    if (this.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)  {
                        if (opcode != null && userName != null && password != null && !userName.trim().equals("")&& !password.trim().equals("")) {
                            this.finish();
                            Intent startIntent = new Intent(StartActivity.this,MainActivity.class);
                            startActivity(startIntent);
                        }
                        else{

                            submit(null);


                        }
                    }
                }
                // An empty grantResults leaves nothing to inspect, so no rationale dialog or toast
                // follows. The loop relies on permissions and grantResults having the same length,
                // which the platform provides.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // These comparisons unbox Integer values; none can be null because all three
                    // keys were put above.
                    if (perms.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    {
                        // All Permissions Granted
                        Log.d(LOG_TAG, "Contacts,Audio,PhoneState  services permission granted");

                    } else {
                        // Permission Denied
                        Log.d(LOG_TAG, "Some permissions are not granted ask again ");

                        // shouldShowRequestPermissionRationale is true for a permission the user
                        // denied without choosing not to be asked again, so a second request can
                        // still succeed. Otherwise only the settings toast is left.
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)
                                || shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)
                                || shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE))  {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // OK goes back through NetworkUtils.checkPermissions,
                                            // the same call submit makes; Cancel does nothing.
                                            NetworkUtils.checkPermissions(appContext,activity);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Contacts,Audio,PhoneState Permission required for this app").setPositiveButton("OK", dialogClickListener)
                                    .setNegativeButton("Cancel", dialogClickListener).create().show();
                        }
                        else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();


                        }
                    }

                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Removes any pending timeout callback when a handler exists, so it does not run after the
        // activity leaves the foreground.
        if(timeoutHandler!=null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        super.onPause();
    }

    //Called when the Login button is clicked
    public void submit(View view) {

        // The opcode comes from the manifest override when one exists and from the text field
        // otherwise. The appId prefix is added only after the credential check passes.
        fullOpcode = "";
        if(opcodeOverride != null){
            fullOpcode = opcodeOverride;
        }
        else {
            fullOpcode = opText.getText().toString();
        }

        // An empty username or password stops here with an info dialog, and nothing is saved or
        // sent. Only the empty string is rejected, so a field holding only spaces passes.
        if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Info");

            alert.setMessage("Please enter credentials !");
            alert.setCancelable(false);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.create().show();
        } else {

            // Whatever NetworkUtils.checkPermissions returns, this branch and the else branch run
            // the same steps. Each prefixes the opcode, saves it with the credentials and the
            // auto-login choice, shows the progress dialog, updates the static fields and calls
            // connectToServer.
            if (!NetworkUtils.checkPermissions(appContext, activity)) {



                // The prefix is added to the raw field text on every submit, so the field must
                // hold the code without appId, which is how onCreate displays it.
                fullOpcode = SettingsActivity.appId + fullOpcode ;
                regId = prefs.getString(regIdKey, null);


                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        this).edit();
                if(SettingsActivity.debugLogging) {
                    Log.e("OPCODE", "+++++++++++++++++++++++>>  " + fullOpcode);
                }
                // The opcode and credentials are saved before any answer arrives, so they stay
                // stored even if the opcode proves invalid or the connection times out.
                editor.putString(SettingsActivity.opcodePreference, fullOpcode);
                editor.putString(SettingsActivity.displayNamePreference, dispNameField.getText().toString());
                editor.putString(SettingsActivity.userNamePreference, usernameField.getText().toString());
                editor.putString(SettingsActivity.userPasswordPreference, passwordField.getText().toString());

                if (autoLoginBox.isChecked() == true) {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, true);
                } else {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, false);
                }

                editor.commit();
                editor.apply();

                // Each submit creates a new dialog. It stays up until connectToServer fails or one
                // of the listener callbacks dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait loading...");
                progressDialog.show();
                // The static fields are updated before connectToServer, so onEvent stores and
                // rewrites exactly these values.
                opcode = fullOpcode;
                userName = usernameField.getText().toString();
                password = passwordField.getText().toString();


                connectToServer(opcode);


            }
            else{
                fullOpcode = SettingsActivity.appId + fullOpcode ;
                regId = prefs.getString(regIdKey, null);


                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        this).edit();
                if(SettingsActivity.debugLogging) {
                    Log.e("OPCODE", "+++++++++++++++++++++++>>  " + fullOpcode);
                }
                editor.putString(SettingsActivity.opcodePreference, fullOpcode);
                editor.putString(SettingsActivity.displayNamePreference, dispNameField.getText().toString());
                editor.putString(SettingsActivity.userNamePreference, usernameField.getText().toString());
                editor.putString(SettingsActivity.userPasswordPreference, passwordField.getText().toString());

                if (autoLoginBox.isChecked() == true) {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, true);
                } else {
                    editor.putBoolean(SettingsActivity.userAutoLoginPreference, false);
                }

                editor.commit();
                editor.apply();


                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait loading...");
                progressDialog.show();


                opcode = fullOpcode;
                userName = usernameField.getText().toString();
                password = passwordField.getText().toString();

                connectToServer(opcode);



            }


        }
    }

    /**
     * Sends the opcode only from a build whose package name equals the package_name string
     * resource, and only while a network is connected and available. After a send, the progress
     * dialog stays up. Both failure paths dismiss it and show a toast. A package mismatch also
     * turns auto-login off, so the next onCreate stays on this screen.
     */
    private void connectToServer(final String fullOpcode){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                activity).edit();

        // appInfo is set in onCreate and stays null only if the package lookup failed there.
        if(appInfo.packageName.equals(getResources().getString(R.string.package_name))){

            final ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, and the null
            // check treats that as offline.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {

                    // Records the opcode being fetched and clears serviceRunning in
                    // SettingsActivity before handing the opcode to SipEngine.
                    SettingsActivity.fetchOpcodePreference = fullOpcode;
                    SettingsActivity.serviceRunning = false;
                    SipEngine.getInstance().sendOpcode(fullOpcode);

            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();
            editor.putBoolean(SettingsActivity.userAutoLoginPreference, false);
            editor.commit();
            editor.apply();
        }
    }

    @Override
    public void onDestroy(){
        dbHelper.helper.close();
        // Dismissing the dialog keeps its window from outliving the activity; the field is null if
        // submit never ran.
        if(progressDialog != null) {
            progressDialog.dismiss();

        }
        super.onDestroy();
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Handles a successful opcode lookup. It records the opcode and user name in the opcode table
     * once and takes the server addresses and texts out of event. Then, on the UI thread, it
     * writes them and the media options from packetTime into preferences, and opens MainActivity
     * when an inbound server was given. The work before runOnUiThread runs on the caller's thread.
     */
    @Override
    public void onEvent(final e event)
    {
        ContactDatabase helper = new ContactDatabase(activity);
        int alreadyPresent;
        // Snapshots the static opcode and userName so the lookup and the insert use the same pair.
        final String currentOpcode = opcode;
        final String currentUserName = StartActivity.userName;
        helper.open();
        // Counts the rows for this opcode and user-name pair, with each value passed through
        // escapeSql before it goes inside the quotes.
        Cursor myCursor = helper.query("select * from opcode where opcode='" + escapeSql(currentOpcode) + "' and userName='" + escapeSql(currentUserName) + "'");
        alreadyPresent = myCursor.getCount();
        myCursor.close();
        helper.helper.close();
        // A new pair is inserted once, with serverSent "pending" and the current time in
        // milliseconds. A pair already present is left untouched, so repeated logins add no
        // duplicate rows.
        if (alreadyPresent == 0) {
            ContentValues values = new ContentValues();
            values.put("opcode", currentOpcode);
            values.put("userName", currentUserName);
            values.put("serverSent", "pending");

            long recentActivityTime = System.currentTimeMillis();
            values.put("time", recentActivityTime);
            helper.open();
            helper.insert("opcode", values);
            helper.helper.close();
        }

        String balanceUrl, headerText, footerText,outboundServer,inBoundServer;
        // Each string is taken from event under the key shown. Only "ptime" and "outreg" are
        // guarded by event.d; the others are read unconditionally.
        outboundServer = event.e("out").e();
        balanceUrl = event.e("bal").e();
        inBoundServer = event.e("si").e();
        headerText = event.e("hd").e();
        footerText = event.e("ft").e();
        if(event.d("ptime")){
            packetTime = event.e("ptime").e();
            if(SettingsActivity.debugLogging) {
                Log.e("---------------optimize", "--- optimize" +packetTime);
            }
        }
        String dataInbound;
        try {
            String data;
            // The data address prefers "outreg". It falls back to "out" when "outreg" is absent,
            // null, the text "null" or empty, or when reading it throws.
            if (event.d("outreg")) {
                data = event.e("outreg").e();
                if(data==null || "null".equals(data) || "".equals(data)) {
                    data = event.e("out").e();
                }
            } else {
                data = event.e("out").e();
            }
            dataInbound = data;
        }catch (Exception ex) {
            dataInbound = event.e("out").e();
        }
        final String data = dataInbound;
        // Preference writes, the activity switch and the dialog dismissal all happen on the UI
        // thread. The values read above reach this runnable as effectively final locals.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    if(packetTime != null) {
                        try{
                            // Only a packetTime object that has "type" is applied. Type "R" with
                            // mode "1" or "2", and type "F" with mode "1", each replace
                            // SettingsActivity.packetTimes with the comma-separated "values", so
                            // "20,40" becomes the entries "20" and "40".
                            JSONObject pTimeObj = new JSONObject(packetTime);
                            if(pTimeObj.has("type")){
                                if(pTimeObj.getString("type").equals("R")){
                                    // A missing "mode" key makes getString throw JSONException,
                                    // which skips the rest of this block through the empty catch.
                                    if(pTimeObj.getString("mode").equals("1")){
                                        SettingsActivity.packetTimes.clear();
                                        String[] content=pTimeObj.getString("values").split(",");
                                        for(int i=0;i<content.length;i++){
                                            SettingsActivity.packetTimes.add(content[i]);
                                            if(SettingsActivity.debugLogging) {
                                                Log.e("---------------optimize", "--- optimize" +packetTime);
                                            }
                                        }
                                        // For each matched type and mode, exactly one of
                                        // rtpRandMod1Preference, rtpRandMod2Preference and
                                        // rtpFixedPreference is true. Other combinations leave
                                        // packetTimes and these flags as they were.
                                        editor.putBoolean(SettingsActivity.rtpRandMod1Preference,true);
                                        editor.putBoolean(SettingsActivity.rtpRandMod2Preference,false);
                                        editor.putBoolean(SettingsActivity.rtpFixedPreference,false);
                                        editor.commit();
                                        editor.apply();
                                    }
                                    if(pTimeObj.getString("mode").equals("2")){
                                        SettingsActivity.packetTimes.clear();
                                        String[] content=pTimeObj.getString("values").split(",");
                                        for(int i=0;i<content.length;i++){
                                            SettingsActivity.packetTimes.add(content[i]);
                                            if(SettingsActivity.debugLogging) {
                                                Log.e("---------------optimize", "--- optimize" +packetTime);
                                            }
                                        }
                                        editor.putBoolean(SettingsActivity.rtpRandMod1Preference,false);
                                        editor.putBoolean(SettingsActivity.rtpRandMod2Preference,true);
                                        editor.putBoolean(SettingsActivity.rtpFixedPreference,false);
                                        editor.commit();
                                        editor.apply();
                                    }
                                }
                                if(pTimeObj.getString("type").equals("F")){
                                    if(pTimeObj.getString("mode").equals("1")){
                                        SettingsActivity.packetTimes.clear();
                                        String[] content=pTimeObj.getString("values").split(",");
                                        for(int i=0;i<content.length;i++){
                                            SettingsActivity.packetTimes.add(content[i]);
                                            if(SettingsActivity.debugLogging) {
                                                Log.e("---------------optimize", "--- optimize" +packetTime);
                                            }
                                        }
                                        editor.putBoolean(SettingsActivity.rtpRandMod1Preference,false);
                                        editor.putBoolean(SettingsActivity.rtpRandMod2Preference,false);
                                        editor.putBoolean(SettingsActivity.rtpFixedPreference,true);
                                        editor.commit();
                                        editor.apply();
                                    }
                                }
                                // The optional keys below are applied only when present and not
                                // JSON null. The exceptions are "wifi" and "data", which fall back
                                // to SettingsActivity.ccsTxCodec and SettingsActivity.nnrrsgCodec.
                                if(pTimeObj.has("isstun")&&!pTimeObj.isNull("isstun")){
                                    if(pTimeObj.getString("isstun").equals("true")){
                                        editor.putBoolean(SettingsActivity.stunFromOmsPreference, true);
                                    } else{
                                        editor.putBoolean(SettingsActivity.stunFromOmsPreference, false);
                                    }
                                }
                                if(pTimeObj.has("TSInc")&&!pTimeObj.isNull("TSInc")){
                                    String tcpIncreBy = pTimeObj.getString("TSInc");
                                    // Integer.parseInt throws on non-numeric text, which ends the
                                    // block through the catch. Values put before that point are
                                    // still committed at the end of the runnable, because the same
                                    // editor is used throughout.
                                    editor.putInt(SettingsActivity.tcpSockIncPreference, Integer.parseInt(tcpIncreBy));
                                }
                                if(pTimeObj.has("udpPortCount")&&!pTimeObj.isNull("udpPortCount")){
                                    String udpCount = pTimeObj.getString("udpPortCount");
                                    editor.putInt(SettingsActivity.omsUdpCountPreference, Integer.parseInt(udpCount));
                                }
                                if(pTimeObj.has("TPCount")&&!pTimeObj.isNull("TPCount")){
                                    String tcpCount = pTimeObj.getString("TPCount");
                                    editor.putInt(SettingsActivity.omsTcpCountPreference, Integer.parseInt(tcpCount));
                                }
                                if(pTimeObj.has("TPtime")&&!pTimeObj.isNull("TPtime")){
                                    // Only the first entry of the comma list is stored, so "30,60"
                                    // saves 30.
                                    String[] tcpTime = pTimeObj.getString("TPtime").split(",");
                                    editor.putInt(SettingsActivity.tcpPtimePreference, Integer.parseInt(tcpTime[0]));
                                }
                                if(pTimeObj.has("isvad")&&!pTimeObj.isNull("isvad")){
                                    if(pTimeObj.getString("isvad").equals("true")){
                                        editor.putBoolean(SettingsActivity.vadFromOmsPreference, true);
                                    } else{
                                        editor.putBoolean(SettingsActivity.vadFromOmsPreference, false);
                                    }
                                }
                                if(pTimeObj.has("wifi")&&!pTimeObj.isNull("wifi")){
                                    editor.putString(SettingsActivity.wifiModePreference, pTimeObj.getString("wifi"));
                                }else{
                                    editor.putString(SettingsActivity.wifiModePreference, SettingsActivity.ccsTxCodec);
                                }
                                if(pTimeObj.has("data")&&!pTimeObj.isNull("data")){
                                    editor.putString(SettingsActivity.dataModePreference, pTimeObj.getString("data"));
                                }else{
                                    editor.putString(SettingsActivity.dataModePreference, SettingsActivity.nnrrsgCodec);
                                }

                                // Any rtpmode other than "1" is stored as "0".
                                if(pTimeObj.has("rtpmode")&&!pTimeObj.isNull("rtpmode")){
                                    if(pTimeObj.getString("rtpmode").equals("1")){
                                        editor.putString(SettingsActivity.rtpModePreference, "1");
                                    }
                                    else
                                    {
                                        editor.putString(SettingsActivity.rtpModePreference, "0");
                                    }
                                }
                                // Stores packetTimes as "array_size" plus "Status_0" up to
                                // "Status_(n-1)"; three entries give array_size 3 and Status_0 to
                                // Status_2. Keys left over from a longer earlier list are not
                                // removed, so array_size is what bounds them. The loop writes
                                // whatever packetTimes already holds, even when no type and mode
                                // matched.
                                for (int j = 0; j < SettingsActivity.packetTimes.size(); j++) {
                                    editor.putInt("array_size", SettingsActivity.packetTimes.size());
                                    editor.remove("Status_" + j);
                                    editor.putString("Status_" + j, SettingsActivity.packetTimes.get(j));
                                    editor.commit();
                                    editor.apply();
                                }
                            }
                        }catch(Exception e){

                        }
                    }

                    if(inBoundServer != null && inBoundServer.indexOf(":") != -1) {
                        try {
                            editor.putString(SettingsActivity.userPortPreference, inBoundServer.split(":")[1]);
                            editor.putString(SettingsActivity.userHostPreference, inBoundServer.split(":")[0]);
                        }catch (Exception e){

                        }
                    }
                    else if (inBoundServer != null) {
                        editor.putString(SettingsActivity.userHostPreference, inBoundServer);
                    }
                    // outboundServer must be non-null. A null value throws here and ends in the
                    // outer catch, and the puts made since the last commit are not saved.
                    if(outboundServer.indexOf(":")!=-1){
                        try {
                            editor.putString(SettingsActivity.outboundHostPreference, outboundServer.split(":")[0]);
                            editor.putString(SettingsActivity.outboundPortPreference, outboundServer.split(":")[1]);
                            Log.e("--out--","----"+outboundServer.split(":")[0]+" | "+outboundServer.split(":")[1]);
                        }catch (Exception ex){}
                    }
                    else {
                        editor.putString(SettingsActivity.outboundHostPreference, outboundServer);
                    }
                    // The data address goes to PREF_DUDATA_IP and PREF_DUDATA_PORT using the same
                    // host:port split.
                    if(data.indexOf(":")!=-1){
                        try {
                            editor.putString("PREF_DUDATA_IP", data.split(":")[0]);
                            editor.putString("PREF_DUDATA_PORT", data.split(":")[1]);
                        }catch (Exception ex){}
                    }
                    else {
                        editor.putString("PREF_DUDATA_IP", data);
                    }

                    // Writes the same outbound host and port as the block above, with the same
                    // values and no log line.
                    if(outboundServer.indexOf(":")!=-1){
                        try {
                            editor.putString(SettingsActivity.outboundHostPreference, outboundServer.split(":")[0]);
                            editor.putString(SettingsActivity.outboundPortPreference, outboundServer.split(":")[1]);
                        }catch (Exception ex){}
                    }
                    else {
                        editor.putString(SettingsActivity.outboundHostPreference, outboundServer);
                    }
                    // The current opcode and credentials are written again together with the
                    // header, footer and balance texts, so all of them land in the same commit.
                    editor.putString(SettingsActivity.footerTextPreference, footerText);
                    editor.putString(SettingsActivity.headerTextPreference, headerText);
                    editor.putString(SettingsActivity.balanceUrlPreference, balanceUrl);
                    editor.putString(SettingsActivity.opcodePreference, opcode);
                    editor.putString(SettingsActivity.userNamePreference, userName);
                    editor.putString(SettingsActivity.userPasswordPreference, password);
                    editor.commit();
                    editor.apply();

                    // Only an event with an inbound server opens MainActivity; otherwise the login
                    // screen stays, and the dialog is dismissed below.
                    if (inBoundServer != null) {
                        activity.finish();
                        Intent startIntent = new Intent(activity, MainActivity.class);
                        activity.startActivity(startIntent);
                    }

                    // This runnable already runs on the UI thread, so runOnUiThread carries out
                    // the dismissal at once.
                    if(activity.progressDialog != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.progressDialog.dismiss();
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    // Any exception in the UI work ends here. The dialog is still dismissed so the
                    // screen is not left blocked, and the error is only logged.
                    if(activity.progressDialog != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.progressDialog.dismiss();
                                    }
                                }
                        );
                    }
                    Log.e("ERROR", e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onInvalidOpcode(){
        // Moves to the UI thread, dismisses the dialog if one exists and shows a toast through
        // appContext. The opcode and credentials that submit saved stay in preferences.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(activity.progressDialog != null) {
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.progressDialog.dismiss();
                                        }
                                    }
                            );
                        }
                        Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onConnectionTimeout(){
        // Follows the same steps as onInvalidOpcode, with a timeout message instead.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(activity.progressDialog != null) {
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.progressDialog.dismiss();
                                        }
                                    }
                            );
                        }
                        Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
