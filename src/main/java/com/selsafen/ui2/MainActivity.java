/*
 * Dialer and in-call screen of a SIP client: on creation it registers through SipEngine, lets the
 * user type or pick a number, and on a call swaps to the in-call layout and starts the call.
 * Integer status codes arrive by broadcast at statusReceiver, which shows them on the status line
 * and drives call end, call accepted, incoming call and opcode-request handling. The reply to an
 * opcode request comes back through onEvent, onInvalidOpcode or onConnectionTimeout, which store
 * server settings in shared preferences, clear the pending flags and register again. Ending a call
 * unregisters the receiver, sensor listener and wake lock, then calls onCreate on the same object
 * to rebuild the dialer. The static instance and appContext let background threads and BalanceTask
 * reach the current activity.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.skc.lite.app.R;
import com.selsafen.database.ContactDatabase;
import com.selsafen.sip.CallSession;
import com.selsafen.sip.Registrar;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.sip.media.MediaStream;
import com.selsafen.utils.NetworkUtils;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceStarter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zoolu.c.f.e;

/**
 * Implements SensorEventListener so proximity readings can hold or drop the wake lock, and
 * OpcodeListener so the reply to SipEngine.sendOpcode reaches this activity.
 */
public class MainActivity extends Activity implements
        SensorEventListener, OpcodeListener {

    /**
     * Application context, set in onCreate before loadSettingsFromPrefs runs, because that method
     * and the status handlers pass it to NetworkUtils and ServiceStarter.
     */
    public static Context appContext;
    /**
     * Most recently created activity, set at the start of onCreate; background callbacks and
     * BalanceTask go through it to reach views and the UI thread.
     */
    public static MainActivity instance;
    public static boolean isDebug = false;
    public static int requestOne = 1;
    public static int requestTwo = 2;
    /**
     * Opcode read from opcodePreference in onCreate; sendOpcode sends it and onEvent writes it
     * back to the same preference.
     */
    public static String sipUser = null;
    /**
     * onResume treats "2" as a call that is already connected, shows the in-call row once, then
     * sets it back to "1" on every resume.
     */
    public static String callState = "1";
    /**
     * Set while an opcode request from status 2019 (registration timeout) or 2018 (reset) is
     * pending.
     */
    public static Boolean timeoutRequestPending = false;
    /**
     * Guards status 2018 the way timeoutRequestPending guards 2019; set just before sendOpcode and
     * cleared by onEvent, onInvalidOpcode or onConnectionTimeout.
     */
    public static boolean resetRequestPending = false;
    public static String opcodeKey = "opcode";
    /**
     * Raw ptime JSON taken from the last event that had a ptime entry; it is only overwritten when
     * a later packet also has one, so an event without ptime reapplies the previous JSON.
     */
    public static String ptimeJson = null;

    TextView balanceView;
    /**
     * Registration host from userHostPreference; placeCall uses it as the loggedHost key, so call
     * counts are kept per host.
     */
    String serverAddress;
    /**
     * Volume stream in effect before this activity changes it; restored at call end, before
     * re-registering and at sign-out. onCallEnd restores it before calling onCreate again, so the
     * value read there stays the same.
     */
    int savedVolumeStream;
    TableLayout dtmfLayout;
    String initialNumber;
    SharedPreferences accountPrefs;
    AlertDialog aboutDialog;

    /**
     * Taken in onCreate, then held or released by onSensorChanged; onCallEnd and onDestroy release
     * it.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Either the proximity or the fallback handler, chosen in onCreate; enabled when status 2008
     * arrives and disabled in onCallEnd.
     */
    private com.selsafen.utils.proximity.SensorHandler sensorHandler;

    /**
     * Cursor positions and text shared by appendDigit and the delete-button handler; each handler
     * reads them fresh before use.
     */
    int selectionStart;
    int selectionEnd;
    String textBeforeDelete;
    EditText numberInput;
    Chronometer callTimer;
    ContactDatabase contactDb;
    TableRow beforeDialRow;
    TableRow afterDialRow;
    TextView statusView;
    TextView footerView;
    TextView footerText;
    /**
     * Recreated on every onCreate; because onCallEnd runs onCreate again on this same object, the
     * previous generator is released first.
     */
    ToneGenerator toneGenerator = null;
    MainActivity selfRef = null;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; each must
     * stay distinct or results would go to the wrong branch.
     */
    int requestContact = 1;
    int requestScan = 5;
    int requestCallLog = 4;
    int requestCall = 2;
    int requestReregister = 3;
    boolean isRegistered = false;
    /**
     * Tracks the Bluetooth SCO state toggled by onBluetooth; onCallEnd turns SCO off and clears it
     * when set.
     */
    boolean bluetoothOn = false;
    SharedPreferences settingsPrefs = null;
    /**
     * Volume booster dialog built by onSettingsPad; onCallEnd passes null to it so this dialog is
     * dismissed when a call ends.
     */
    Dialog volumeDialog = null;
    ImageView contactImage = null;
    boolean autoConnect = false;
    /**
     * Non-cancelable dialog shown while an opcode request is pending; the callbacks dismiss
     * whichever dialog this field holds when they run.
     */
    ProgressDialog loadingDialog = null;
    AudioManager audioManager = null;
    Intent settingsIntent = null;
    Intent resultIntent = null;
    /**
     * From settingsPreference; decides whether the first menu item is visible.
     */
    boolean showMenuItem = false;
    String logoText = null;
    String balanceText = null;
    final CharSequence[] optimizationOptions = {"No Optimzation", "Optimization 1", "Optimization 2"};
    /**
     * True from placeCall until onCallEnd; while set, keypad presses send DTMF instead of editing
     * the number, and menu selections are ignored.
     */
    boolean inCall = false;
    com.selsafen.utils.proximity.SensorHandler sensorWrapper = null;
    int wakeLockFlag = PowerManager.FULL_WAKE_LOCK;
    /**
     * Whether the DTMF pad is currently slid in; showKeypadClick flips it on each press.
     */
    boolean keypadShown = false;

    /**
     * Registered in onCreate for mainBroadcastAction and unregistered in onCallEnd and onDestroy.
     * The status extra defaults to -1, which is treated as no status; any other value is first
     * shown as text through getStatusMessage, then acted on by the switch.
     */
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("HandleMessage", intent.getIntExtra("status", -1) + "");

            if (intent.getIntExtra("status", -1) != -1) {
                showStatus(SettingsActivity.getStatusMessage(intent.getIntExtra("status", -1)));
                switch (intent.getIntExtra("status", -1)) {

                    // Codes 2003, 2004, 2005 and 2007 all take the same path: onCallEnd(null)
                    // hangs up and rebuilds the dialer.
                    case 2003:
                        onCallEnd(null);
                        break;
                    case 2004:
                        onCallEnd(null);
                        break;
                    case 2005:
                        onCallEnd(null);
                        break;
                    case 2007:
                        onCallEnd(null);
                        break;
                    // The timer starts before the try block, so a failure taking the Wi-Fi lock or
                    // enabling the sensor handler is only logged and the call still shows its
                    // running time.
                    case 2008:
                        // call accepted
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        startCallTimer();
                        try {
                            NetworkUtils.acquireWifiLock(MainActivity.appContext);
                            sensorHandler.enable();
                        } catch (Exception e) {
                            Log.e("exception callaccepted", " --- > " + e.toString());
                        }
                        break;
                    // Only moves hardware volume keys to the voice-call stream; no timer or sensor
                    // change.
                    case 2009:
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        break;

                    // Starts ProximityService and opens the incoming-call screen, then sends a
                    // broadcast with a plain custom action.
                    case 2011:
                        ServiceStarter.startProximityService(MainActivity.appContext);
                        // The incoming-call screen reports back under requestCall:
                        // onActivityResult reinvites on RESULT_OK and suspends the call on
                        // RESULT_CANCELED.
                        startActivityForResult(new Intent(MainActivity.this, IncomingCallActivity.class), requestCall);
                        Intent i = new Intent();
                        i.setAction("com.tutorialspoint.CUSTOM_INTENT");
                        sendBroadcast(i);
                        break;

                    case 2013:
                        // reset the call timer display
                        final MainActivity activity = MainActivity.this;
                        // Posted to the UI thread; any exception while reading or resetting the
                        // timer text is printed and ignored.
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                try {
                                    Log.e("call time ", "-------------> " + activity.callTimer.getText().toString());
                                    activity.callTimer.setText("0:00");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        break;

                    // 2016 passes exit true, so OK turns auto-login off and returns to
                    // StartActivity; 2017 only informs the user.
                    case 2016:
                        showAlert("Please Contact Administrator", true);
                        break;
                    case 2017:
                        showAlert("Call Limit Exceed!", false);
                        break;

                    case 2018:
                        // A new opcode request is sent only when no call is active and no earlier
                        // request from this code is pending. onEvent clears resetRequestPending once
                        // the reply is handled.
                        if (!SipEngine.getInstance().callSession.isActive() && !resetRequestPending) {

                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                            // A request goes out only with an active, connected and available
                            // network; otherwise a toast is shown and the pending flag stays
                            // clear, so the next 2018 tries again.
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {

                                // Registration is marked false and the pending flag set before
                                // sending, so a repeat 2018 while this request is in flight does
                                // nothing.
                                Registrar.registered = false;
                                SettingsActivity.serviceRunning = true;
                                resetRequestPending = true;

                                // The dialog cannot be cancelled by the user; only onEvent,
                                // onInvalidOpcode or onConnectionTimeout dismiss it.
                                loadingDialog = new ProgressDialog(MainActivity.this);
                                loadingDialog.setTitle("Loading");
                                loadingDialog.setCancelable(false);
                                loadingDialog.setMessage("Please wait loading...");
                                loadingDialog.show();
                                SipEngine.getInstance().sendOpcode(sipUser);
                                Log.e("sam", sipUser);

                            } else {

                                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();

                            }
                        }
                        break;

                    case 2019:
                        // Same flow as 2018, but guarded by timeoutRequestPending, so each of the two
                        // codes can have one request pending.
                        if (!SipEngine.getInstance().callSession.isActive() && !timeoutRequestPending) {

                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                            // Same network check as for 2018; without a usable connection only a
                            // toast is shown and timeoutRequestPending stays false.
                            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {

                                Registrar.registered = false;
                                SettingsActivity.serviceRunning = true;
                                timeoutRequestPending = true;

                                loadingDialog = new ProgressDialog(MainActivity.this);
                                loadingDialog.setTitle("Loading");
                                loadingDialog.setCancelable(false);
                                loadingDialog.setMessage("Please wait loading...");
                                loadingDialog.show();
                                SipEngine.getInstance().sendOpcode(sipUser);

                            } else {

                                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();

                            }
                        }

                        break;

                    default:
                        break;
                }
            }

        }
    };

    boolean speakerOn = false;
    boolean muted = false;

    /**
     * Outside a call, inserts the symbol at the cursor and plays its tone; inside a call, appends
     * it to the in-call DTMF display and sends it over the active session. Example: text "1234"
     * with the cursor at 2, pressing 5 gives "12534" with the cursor at 3.
     */
    private void appendDigit(String symbol) {
        if (!inCall) {
            String dial = numberInput.getText().toString();

            selectionStart = numberInput.getSelectionStart();

            // Hash and star map to the pound and star DTMF tones; "+" plays none. Digits 0 to 9
            // are passed straight as the tone type, which works because ToneGenerator numbers
            // TONE_DTMF_0 through TONE_DTMF_9 as 0 through 9.
            if (symbol.equals("#")) {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
            } else if (symbol.equals("*")) {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
            } else if (symbol.equals("+")) {

            } else {
                toneGenerator.startTone(Integer.parseInt(symbol), 100);
            }

            String newText = dial.substring(0, selectionStart) + symbol + dial.substring(selectionStart, dial.getBytes().length);

            selectionStart++;

            numberInput.setText(newText);

            numberInput.setSelection(selectionStart);
        } else {
            // In-call branch: nothing is sent unless the session is active, and any error while
            // sending is only logged.
            try {
                if (SipEngine.getInstance().callSession.isActive()) {
                    TextView dailedNumber = (TextView) this.findViewById(R.id.dailedNumber_dtmf);
                    String temp = dailedNumber.getText().toString();
                    temp += symbol;
                    dailedNumber.setText(temp);

                    SipEngine.getInstance().callSession.sendDtmf(symbol);

                    Log.e("dtmf", "dtmf==" + symbol);
                }

            } catch (Exception e) {
                Log.e("dtmf", e.toString());

            }

        }
    }

    /**
     * Looks the number up through ContactsContract.PhoneLookup and returns its display name. A
     * null cursor returns null; no match or a null name returns "Unknown". The cursor is closed
     * before returning in the non-null case.
     */
    private String getContactName(final String phoneNumber, Context context) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "Unknown";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) {
            return null;
        } else {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {

                cursor.close();
            }
            if (contactName == null) {

                contactName = "Unknown";

            }
            Log.e("Contact name is ^^^^^^^^^^^^^^^^^^^^^", contactName);
            return contactName;
        }
    }

    /**
     * Sets inCall, resolves the contact name, bumps this number's call-log count for the current
     * host, then swaps to the in-call layout and starts the call through SipEngine.
     */
    private void placeCall(String numberOrSip) {

        inCall = true;
        String contactNamePref;
        String trimmedContactNumber;

        if (numberOrSip.equals("false") && numberOrSip.length() <= 0) {
            contactNamePref = null;
            trimmedContactNumber = numberOrSip;
        } else {
            // The lookup uses the number as typed, while the logged and dialled form has all
            // whitespace removed, for example "12 34 56" becomes "123456".
            contactNamePref = getContactName(numberOrSip, getApplicationContext());

            trimmedContactNumber = numberOrSip.replaceAll("\\s", "");

            Log.e("conatct na ===>", contactNamePref);

            try {
                // Reloading here picks the codec for the network in use right now and sets
                // MediaStream.micEnabled back to true, so a call placed after a muted call starts
                // unmuted.
                loadSettingsFromPrefs();

                // A count of -1 leads to a first log row with count "1"; any other count n is
                // replaced by a row with n + 1. A failure in this block is logged and the call
                // still proceeds.
                int noOfTimesCalled = contactDb.getCallCount(trimmedContactNumber, "1", serverAddress);

                Log.e("No of Times Called:", String.valueOf(noOfTimesCalled));

                if (noOfTimesCalled == -1) {
                    contactDb.addCallLog(trimmedContactNumber, "1", "1", contactNamePref, serverAddress, "00.00");
                } else {
                    // replace the existing log entry with an updated call count
                    contactDb.open();
                    // This host's row is deleted and added again with the count raised by one.
                    // For example, a count of 3 becomes a new row with 4. Other hosts' rows stay.
                    contactDb.delete("contacts_log", "contact_id=? and loggedHost=?", trimmedContactNumber, serverAddress);
                    contactDb.helper.close();
                    contactDb.addCallLog(trimmedContactNumber, "1", String.valueOf(noOfTimesCalled + 1), contactNamePref, serverAddress, "00.00");
                }

            } catch (Exception e) {
                Log.e("Error", e.toString());
                e.printStackTrace();

            }
        }

        // For display only: an unmatched number shows the app name above the number instead of
        // "Unknown".
        String contactName = contactNamePref.equals("Unknown") ? getResources().getString(R.string.app_name) : contactNamePref;

        // Swapping the layout drops the dialer views, so statusView, dtmfLayout and callTimer are
        // re-bound to the in-call views; later status broadcasts then update this screen.
        setContentView(R.layout.activity_aftercall);

        ImageView imageView = (ImageView) findViewById(R.id.caller_imageview);

        // Shows the contact photo, or the default unknown image when the contact has none.
        imageView.setImageBitmap(loadContactPhoto(trimmedContactNumber));

        statusView = (TextView) findViewById(R.id.statusMsg);
        dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
        TextView contactnoTXT = (TextView) findViewById(R.id.phno);

        // The number is drawn under the name, centred, in white at 0.6 of the name's size.
        Spannable westernString = new SpannableString(trimmedContactNumber);
        westernString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, westernString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        westernString.setSpan(new RelativeSizeSpan(0.6f), 0, westernString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        westernString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, westernString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactnoTXT.setText(TextUtils.concat(contactName, "\n", westernString));

        callTimer = (Chronometer) findViewById(R.id.callTimer);
        // callTimer is bound to the in-call chronometer before the call starts; startCallTimer
        // uses this field when status 2008 arrives.
        SipEngine.getInstance().callSession.makeCall(trimmedContactNumber);
    }

    /**
     * Shows a dialog, then on a background thread waits two seconds, restores the saved volume
     * stream and audio mode and registers again. The dialog is dismissed whether registration
     * succeeds or throws.
     */
    private void showLoadingAndReregister(String text) {

        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(text);

        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {

                    Thread.sleep(2000);
                    setVolumeControlStream(savedVolumeStream);
                    AudioModeManager.restoreAudioMode();

                    SipEngine.getInstance().register();

                    progressDialog.dismiss();

                } catch (Exception e) {

                    e.printStackTrace();
                    progressDialog.dismiss();

                }
            }

        }.start();
    }

    /**
     * Reloads packetTimes from the Status_ keys that onEvent writes, and picks the codec
     * configuration for the current network type.
     */
    private void loadSettingsFromPrefs() {
        String networkType = NetworkUtils.getNetworkType(instance);

        SettingsActivity.packetTimes.clear();

        // array_size and the Status_ keys are written by onEvent; with array_size 3 this loads
        // Status_0, Status_1 and Status_2, and with 0 the list stays empty.
        int size = settingsPrefs.getInt("array_size", 0);

        for (int i = 0; i < size; i++)
            SettingsActivity.packetTimes.add(settingsPrefs.getString("Status_" + i, null));

        MediaStream.micEnabled = true;

        // Falls back to 4 when onEvent has never stored a TPtime value.
        SettingsActivity.defaultPtime = settingsPrefs.getInt(SettingsActivity.tcpPtimePreference, 4);

        // If onEvent never stored a codec, the wifi mode falls back to ccsTxCodec and the data
        // mode to nnrrsgCodec.
        String wifiCodec = settingsPrefs.getString(SettingsActivity.wifiModePreference, SettingsActivity.ccsTxCodec);
        String dataCodec = settingsPrefs.getString(SettingsActivity.dataModePreference, SettingsActivity.nnrrsgCodec);
        String cellServiceCodeMobile = NetworkUtils.getSimOperatorIfMobile(appContext);

        // On Wi-Fi the wifi codec is used; on mobile data the data codec is used unless the SIM
        // operator is one of the two listed codes, which get the wifi codec. Any other network
        // type leaves defaultCodecConfig as it was.
        if (networkType.equals(SettingsActivity.wifiMode)) {
            SettingsActivity.defaultCodecConfig = wifiCodec;
        } else if (networkType.equals(SettingsActivity.mobileDataMode)) {
            if (!cellServiceCodeMobile.equals("42402") && !cellServiceCodeMobile.equals("4242")) {
                SettingsActivity.defaultCodecConfig = dataCodec;
            } else {
                SettingsActivity.defaultCodecConfig = wifiCodec;
            }
        }

        if (SettingsActivity.debugLogging) {
            Log.e("omssetup ", "--REGISTER_FROM->  simOpCode = " + cellServiceCodeMobile + " SettingsActivity.mparam = " + SettingsActivity.defaultCodecConfig);
        }
    }

    /**
     * Skips null and the literal text "null", leaving the previous status on screen.
     */
    private void showStatus(String text) {
        if (text != null && !text.equals("null")) {
            statusView.setText(text);
        }
    }

    /**
     * Reads the contact's PHOTO_URI and decodes it through MediaStore. The cursor is closed on
     * both branches before decoding; no match, a null or empty path, or any decoding error falls
     * through to the bundled unknown image.
     */
    private Bitmap loadContactPhoto(String number) {
        ContentResolver cr = this.getContentResolver();

        Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);

        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            cursor.close();

            if (path != null) {
                try {

                    if (!path.equals("")) {
                        Bitmap photo = MediaStore.Images.Media.getBitmap(cr, Uri.parse(path));
                        return photo;
                    }

                } catch (FileNotFoundException E) {

                } catch (IOException E) {

                } catch (Exception E) {

                }
            }

        } else {
            cursor.close();
        }
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
        return photo;

    }

    /**
     * Static so BalanceTask holds no activity reference; the fetched text is written into
     * whichever activity instance points to when the task finishes.
     */
    private static void loadBalance() {
        new BalanceTask().execute();
    }

    /**
     * Asks before leaving. On yes: reports offline, restores audio, then on a background thread
     * marks every phone_book row offline, waits two seconds, shuts down SipEngine, stops the
     * service, finishes and kills the process.
     */
    private void confirmExit() {

        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this).setTitle("Exit").setMessage("Do you want to Exit ?").setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        SipEngine.getRegistrar().notifyOffline();

                        final ProgressDialog pd = new ProgressDialog(MainActivity.this);
                        pd.setMessage("Please wait Signing out...");
                        pd.show();
                        setVolumeControlStream(savedVolumeStream);
                        AudioModeManager.restoreAudioMode();

                        new Thread() {

                            @Override
                            public void run() {

                                try {
                                    SipEngine.getInstance().clearNotifications();

                                    Log.e("Unregister all", "Offline all contacts");
                                    ContentValues values = new ContentValues();
                                    values.put("status", "offline");
                                    contactDb.open();
                                    // A null where clause updates every row of phone_book. Any
                                    // failure in this block is ignored so the shutdown steps below
                                    // still run.
                                    contactDb.update("phone_book", values, null, null);
                                    contactDb.helper.close();

                                } catch (Exception E) {

                                }

                                try {
                                    Thread.sleep(2000);
                                    SipEngine.getInstance().shutdown();
                                    stopService(SettingsActivity.pendingIntent);
                                    pd.dismiss();
                                    finish();
                                    // Killing the process ends the whole app, so no code after
                                    // this point runs.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }

                }).create();
        myQuittingDialogBox.show();
    }

    private void clearNumber() {
        numberInput.setText("");
    }

    @Override
    public void onInvalidOpcode() {
        // Dismisses the loading dialog shown for an opcode request and reports the failure. The
        // in-progress flags are cleared, so a later 2018 or 2019 sends a new request.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetRequestPending = false;
                timeoutRequestPending = false;
                // The dialog exists only when a 2018 or 2019 request was actually sent, hence the
                // null check before dismissing it.
                if (MainActivity.instance.loadingDialog != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.loadingDialog.dismiss();
                        }
                    });
                }
                Toast.makeText(MainActivity.appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With exit true, OK also turns off auto-login, clears Registrar.registered and returns to
     * StartActivity.
     */
    public void showAlert(String message, final boolean exit) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (exit) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    edit.putBoolean(SettingsActivity.userAutoLoginPreference, false);
                    edit.commit();
                    edit.apply();
                    Registrar.registered = false;
                    finish();
                    startActivity(new Intent(MainActivity.this, StartActivity.class));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles the reply to sendOpcode. The packet values are read on the calling thread, then
     * stored into shared preferences on the UI thread, after which the pending flags are cleared
     * and SipEngine registers again with the new settings.
     */
    @Override
    public void onEvent(e packet) {
        final String outTmp = packet.e("out").e();
        final String balTmp = packet.e("bal").e();
        final String siTmp = packet.e("si").e();
        final String hdTmp = packet.e("hd").e();
        final String ftTmp = packet.e("ft").e();

        // ptime is replaced only when the packet carries it; otherwise the previous JSON in
        // ptimeJson is applied again below.
        if (packet.d("ptime")) {
            ptimeJson = packet.e("ptime").e();
        }

        String dataAddress;

        // The data address prefers outreg; a null, "null" or empty outreg, a packet without it, or
        // any exception while reading it falls back to the out value.
        try {
            if (packet.d("outreg")) {
                dataAddress = packet.e("outreg").e();
                if (dataAddress == null || "null".equals(dataAddress) || "".equals(dataAddress))
                    dataAddress = packet.e("out").e();
            } else {
                dataAddress = packet.e("out").e();
            }

        } catch (Exception e) {
            dataAddress = packet.e("out").e();

        }

        // Copied into a final local so the Runnable below can use it.
        final String dataTmp = dataAddress;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
                    SharedPreferences.Editor edit = prefs.edit();

                    // The JSON is parsed outside the inner try: a malformed string goes to the
                    // outer catch and nothing below is stored. An error while reading a field is
                    // caught by the inner catch instead; edits made before it stay in the editor
                    // and are committed with the addresses further down.
                    if (MainActivity.ptimeJson != null) {

                        JSONObject jObject = new JSONObject(MainActivity.ptimeJson);
                        try {

                            // Each recognised type and mode replaces packetTimes with the
                            // comma-split "values" and sets exactly one of the three RTP flags:
                            // R/1 sets RandMod1, R/2 sets RandMod2, F/1 sets Fixed. Any other
                            // combination leaves the list and the flags unchanged.
                            if (jObject.getString("type").equals("R")) {

                                if (jObject.getString("mode").equals("1")) {
                                    SettingsActivity.packetTimes.clear();
                                    String valueList = jObject.getString("values");
                                    // The values string is split on commas, so "20,40,60" gives a
                                    // list of three entries in that order.
                                    String[] values = valueList.split(",");
                                    for (int i = 0; i < values.length; i++) {
                                        SettingsActivity.packetTimes.add(values[i]);
                                        if (SettingsActivity.debugLogging) {
                                            Log.e("---------------optimize", "--- optimize" + ptimeJson);
                                        }
                                    }
                                    edit.putBoolean(SettingsActivity.rtpRandMod1Preference, true);
                                    edit.putBoolean(SettingsActivity.rtpRandMod2Preference, false);
                                    edit.putBoolean(SettingsActivity.rtpFixedPreference, false);
                                }
                                if (jObject.getString("mode").equals("2")) {
                                    SettingsActivity.packetTimes.clear();
                                    String valueList = jObject.getString("values");
                                    String[] values = valueList.split(",");
                                    for (int i = 0; i < values.length; i++) {
                                        SettingsActivity.packetTimes.add(values[i]);
                                        if (SettingsActivity.debugLogging) {
                                            Log.e("---------------optimize", "--- optimize" + ptimeJson);
                                        }
                                    }
                                    edit.putBoolean(SettingsActivity.rtpRandMod1Preference, false);
                                    edit.putBoolean(SettingsActivity.rtpRandMod2Preference, true);
                                    edit.putBoolean(SettingsActivity.rtpFixedPreference, false);
                                }
                            }
                            if (jObject.getString("type").equals("F")) {

                                if (jObject.getString("mode").equals("1")) {
                                    SettingsActivity.packetTimes.clear();
                                    String valueList = jObject.getString("values");
                                    String[] values = valueList.split(",");
                                    for (int i = 0; i < values.length; i++) {
                                        SettingsActivity.packetTimes.add(values[i]);
                                        if (SettingsActivity.debugLogging) {
                                            Log.e("---------------optimize", "--- optimize" + ptimeJson);
                                        }
                                    }
                                    edit.putBoolean(SettingsActivity.rtpRandMod1Preference, false);
                                    edit.putBoolean(SettingsActivity.rtpRandMod2Preference, false);
                                    edit.putBoolean(SettingsActivity.rtpFixedPreference, true);

                                }
                            }
                            // STUN
                            if (jObject.has("isstun") && !jObject.isNull("isstun")) {
                                if (jObject.getString("isstun").equals("true")) {
                                    edit.putBoolean(SettingsActivity.stunFromOmsPreference, true);
                                } else {
                                    edit.putBoolean(SettingsActivity.stunFromOmsPreference, false);
                                }
                            }
                            // TSInc
                            if (jObject.has("TSInc") && !jObject.isNull("TSInc")) {
                                String tsInc = jObject.getString("TSInc");
                                edit.putInt(SettingsActivity.tcpSockIncPreference, Integer.parseInt(tsInc));
                            }
                            // udpPortCount
                            if (jObject.has("udpPortCount") && !jObject.isNull("udpPortCount")) {
                                String udpPortCount = jObject.getString("udpPortCount");
                                edit.putInt(SettingsActivity.omsUdpCountPreference, Integer.parseInt(udpPortCount));
                            }
                            // TPCount
                            if (jObject.has("TPCount") && !jObject.isNull("TPCount")) {
                                String tpCount = jObject.getString("TPCount");
                                edit.putInt(SettingsActivity.omsTcpCountPreference, Integer.parseInt(tpCount));
                            }
                            // TPtime
                            if (jObject.has("TPtime") && !jObject.isNull("TPtime")) {
                                // TPtime may be a comma list; only its first entry is stored, so
                                // "20,40" stores 20.
                                String[] tcpPtime = jObject.getString("TPtime").split(",");
                                edit.putInt(SettingsActivity.tcpPtimePreference, Integer.parseInt(tcpPtime[0]));
                            }
                            // VAD
                            if (jObject.has("isvad") && !jObject.isNull("isvad")) {
                                if (jObject.getString("isvad").equals("true")) {
                                    edit.putBoolean(SettingsActivity.vadFromOmsPreference, true);
                                } else {
                                    edit.putBoolean(SettingsActivity.vadFromOmsPreference, false);
                                }
                            }
                            // Wifi and mobile data codec configuration values
                            if (jObject.has("wifi") && !jObject.isNull("wifi")) {
                                String wifiCodecMode = jObject.getString("wifi");
                                edit.putString(SettingsActivity.wifiModePreference, wifiCodecMode);

                            } else {
                                edit.putString(SettingsActivity.wifiModePreference, SettingsActivity.ccsTxCodec);
                            }
                            if (jObject.has("data") && !jObject.isNull("data")) {
                                String dataCodecMode = jObject.getString("data");
                                edit.putString(SettingsActivity.dataModePreference, dataCodecMode);

                            } else {
                                edit.putString(SettingsActivity.dataModePreference, SettingsActivity.nnrrsgCodec);
                            }
                            // "1" is stored as "1"; any other non-null value is stored as "0".
                            if (jObject.has("rtpmode") && !jObject.isNull("rtpmode")) {
                                if (jObject.getString("rtpmode").equals("1")) {
                                    edit.putString(SettingsActivity.rtpModePreference, "1");
                                } else {
                                    edit.putString(SettingsActivity.rtpModePreference, "0");
                                }
                            }

                            // Stores each list entry as Status_i together with array_size, the
                            // layout loadSettingsFromPrefs reads back. A list of two writes
                            // Status_0 and Status_1 and array_size 2; older keys beyond that index
                            // are not read because loading stops at array_size.
                            for (int i = 0; i < SettingsActivity.packetTimes.size(); i++) {
                                edit.putInt("array_size", SettingsActivity.packetTimes.size());
                                edit.remove("Status_" + i);
                                edit.putString("Status_" + i, SettingsActivity.packetTimes.get(i));
                            }

                            edit.commit();
                            edit.apply();
                        } catch (Exception e) {
                            Log.e("ERROR 1", e.toString());
                        }
                    }

                    // "host:port" is split into host and port, for example "host:5060" stores host
                    // and 5060. Without a colon only the host is stored and the previous port
                    // stays.
                    if (siTmp.indexOf(":") != -1) {
                        try {
                            edit.putString(SettingsActivity.userPortPreference, siTmp.split(":")[1]);
                            edit.putString(SettingsActivity.userHostPreference, siTmp.split(":")[0]);
                        } catch (Exception e) {
                            Log.e("ERROR 2", e.toString());
                        }
                    } else {
                        edit.putString(SettingsActivity.userHostPreference, siTmp);
                    }

                    // Same split for the outbound proxy: text before the colon is the host, after
                    // it the port.
                    if (outTmp.indexOf(":") != -1) {
                        try {
                            edit.putString(SettingsActivity.outboundHostPreference, outTmp.split(":")[0]);
                            edit.putString(SettingsActivity.outboundPortPreference, outTmp.split(":")[1]);
                        } catch (Exception ex) {
                            Log.e("ERROR 23", ex.toString());
                        }
                    } else {
                        edit.putString(SettingsActivity.outboundHostPreference, outTmp);

                    }

                    // Same split for the data address, stored under the PREF_DUDATA keys; a split
                    // error here is ignored.
                    if (dataTmp.indexOf(":") != -1) {
                        try {
                            edit.putString("PREF_DUDATA_IP", dataTmp.split(":")[0]);
                            edit.putString("PREF_DUDATA_PORT", dataTmp.split(":")[1]);
                        } catch (Exception ex) {

                        }
                    } else {
                        edit.putString("PREF_DUDATA_IP", dataTmp);
                    }

                    // Turning auto-login on is what onCreate later reads into isRegistered;
                    // footer, header and balance URL are the values onCreate shows.
                    edit.putBoolean(SettingsActivity.userAutoLoginPreference, true);
                    edit.putString(SettingsActivity.footerTextPreference, ftTmp);
                    edit.putString(SettingsActivity.headerTextPreference, hdTmp);
                    edit.putString(SettingsActivity.balanceUrlPreference, balTmp);
                    edit.putString(SettingsActivity.opcodePreference, sipUser);
                    edit.putBoolean(SettingsActivity.userAutoLoginPreference, true);

                    edit.commit();
                    edit.apply();

                    // Pending flags are cleared here so a later 2018 or 2019 may send a new
                    // request; loadSettings applies the stored values before registering, and a
                    // registration failure is ignored.
                    if (siTmp != null) {
                        resetRequestPending = false;
                        timeoutRequestPending = false;
                        SettingsActivity.serviceRunning = true;
                        SettingsActivity.loadSettings(appContext).toString();
                        try {
                            SipEngine.getInstance().register();
                        } catch (Exception e) {

                        }

                    }
                    if (instance.loadingDialog != null) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                instance.loadingDialog.dismiss();
                            }
                        });
                    }

                } catch (Exception E) {
                    if (instance.loadingDialog != null) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetRequestPending = false;
                                timeoutRequestPending = false;
                                SettingsActivity.serviceRunning = true;
                                instance.loadingDialog.dismiss();
                            }
                        });
                    }
                    Log.e("ERROR 678", E.getMessage());
                    E.printStackTrace();
                }
            }
        });

    }

    /**
     * Same cleanup as onInvalidOpcode: clears both pending flags, dismisses the loading dialog if
     * one exists and shows a timeout toast.
     */
    @Override
    public void onConnectionTimeout() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetRequestPending = false;
                timeoutRequestPending = false;

                if (MainActivity.instance.loadingDialog != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.loadingDialog.dismiss();
                        }
                    });
                }

                Toast.makeText(MainActivity.appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the base is set to now, so the
     * timer counts from 0:00. Errors, such as no chronometer in the current layout, are only
     * printed.
     */
    public void startCallTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Keypad handler. Presses are ignored once the number field holds 40 or more characters;
     * otherwise the key flashes and its symbol goes to appendDigit.
     */
    public void numberOnClick(View view) {

        if (numberInput.getText().toString().length() >= 40) {
            return;
        }

        // Fades to transparent and back: 100 ms each way, because one reverse repeat follows the
        // first run.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(100);
        anim.setInterpolator(new LinearInterpolator());
        anim.setBackgroundColor(getResources().getColor(android.R.color.white));
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);

        switch (view.getId()) {
            case R.id.num_one:
                appendDigit("1");
                break;
            case R.id.num_two:
                appendDigit("2");
                break;
            case R.id.num_three:
                appendDigit("3");
                break;
            case R.id.num_four:
                appendDigit("4");
                break;
            case R.id.num_five:
                appendDigit("5");
                break;
            case R.id.num_six:
                appendDigit("6");
                break;
            case R.id.num_seven:
                appendDigit("7");
                break;
            case R.id.num_eight:
                appendDigit("8");
                break;
            case R.id.num_nine:
                appendDigit("9");
                break;
            case R.id.num_star:
                appendDigit("*");
                break;
            case R.id.num_zero:
                appendDigit("0");
                break;
            case R.id.num_hash:
                appendDigit("#");
                break;
            default:
                break;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * Dispatches on the request code. Call-log and scan results copy the "result" extra into the
     * number field; a picked contact fills it with a phone number; the incoming-call screen and
     * re-register requests act on the SIP session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.e("onActivityResult", intent + "");
        Log.e("onActivityResult", requestCode + "  " + resultCode);

        if (requestCode == requestCallLog) {

            if (resultCode == RESULT_OK) {

                String callLogResultOne = intent.getStringExtra("result");

                numberInput.setText(callLogResultOne);

            }

        }

        if (requestCode == requestScan) {
            if (resultCode == RESULT_OK) {
                String callLogResultOne = intent.getStringExtra("result");

                numberInput.setText(callLogResultOne);
            }
        }
        // For a picked contact, HAS_PHONE_NUMBER "1" leads to a query of phone rows by the same
        // _ID. Each number is reduced to letters and digits, so "+12 (34) 56" becomes "123456",
        // and if several rows match the last one is left in the field.
        if ((requestCode == requestContact) && (intent != null)) {
            if (resultCode == RESULT_OK) {
                clearNumber();
                Uri contentUri = intent.getData();
                Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                        String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        boolean has_Number = Boolean.parseBoolean((hasNumber.equalsIgnoreCase("1") ? "true" : "false"));

                        if (has_Number) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{id}, null);
                            while (phones.moveToNext()) {
                                String contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                contactNumber = contactNumber.replaceAll("[^a-zA-Z0-9]+", "");
                                numberInput.setText(contactNumber);
                            }
                            phones.close();
                        }
                    }
                    cursor.close();
                }
            }
        } else if ((requestCall == requestCode) && (RESULT_OK == resultCode)) {
            SipEngine.getInstance().callSession.reinvite();
            clearNumber();
            onCallStatus(null);
        } else if ((requestCall == requestCode) && (RESULT_CANCELED == resultCode)) {
            SipEngine.getInstance().callSession.suspendCall();
        } else if (requestCode == requestReregister) {
            SipEngine.getRegistrar().notifyOffline();
            SipEngine.getInstance().register();
        }
    }

    /**
     * During an active call Back does nothing; otherwise it asks to exit. super is never called,
     * so Back never finishes the activity by itself.
     */
    @Override
    public void onBackPressed() {
        if (!SipEngine.getInstance().callSession.isActive()) {
            confirmExit();
        }
    }

    /**
     * Toggles Bluetooth SCO routing and its icon. Any exception is swallowed, in which case
     * bluetoothOn and the icon keep their earlier state.
     */
    public void onBluetooth(View button) {
        ImageButton bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);
        Log.e("bluetooth adapter ", "=====> " + audioManager.isBluetoothA2dpOn() + "bluetooth adapter===++ => " + audioManager.isBluetoothScoOn());
        try {

            if (!bluetoothOn) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                bluetoothOn = true;
                bluetooth.setImageResource(R.drawable.ic_bluetooth_on);
                bluetooth.setColorFilter(Color.argb(255, 255, 255, 255));
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                bluetoothOn = false;
                bluetooth.setImageResource(R.drawable.ic_bluetooth);
            }

        } catch (Exception e) {
        }

    }

    /**
     * No call starts while the status line shows the message for 403, 1001 or 2018. An empty field
     * is filled with the newest contacts_log entry without dialling, so a second press calls it.
     */
    public void onCallClick(View v) {

        NetworkUtils.checkPermissions(appContext, instance);

        if (!statusView.getText().toString().equals(SettingsActivity.getStatusMessage(403))
                && !statusView.getText().toString().equals(SettingsActivity.getStatusMessage(1001))
                && !statusView.getText().toString().equals(SettingsActivity.getStatusMessage(2018))) {
            speakerOn = false;
            muted = false;
            String num = numberInput.getText().toString();
            if ("".equals(num)) {

                // no number entered: redial the last logged contact
                contactDb.open();
                Cursor callCursor = contactDb.query("select * from contacts_log ORDER BY _id DESC LIMIT 1");

                Log.e("contact name", callCursor.toString());
                if (callCursor != null) {
                    if (callCursor.moveToFirst()) {
                        try {

                            String contactString = callCursor.getString(callCursor.getColumnIndex("contact_id"));

                            numberInput.setText(contactString);

                            Log.e("contact name", callCursor.getString(callCursor.getColumnIndex("contact_id")));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    callCursor.close();

                }
            } else if (!"".equals(num)) {

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {

                    String connectionType = NetworkUtils.getNetworkType(MainActivity.instance);
                    String cellServiceCodeMobile = NetworkUtils.getSimOperatorIfMobile(MainActivity.appContext);

                    // A SIM operator different from the one used at registration forces
                    // re-registration first. Otherwise the call goes through when the current
                    // network equals registerFrom, or on Wi-Fi when registerFrom is not
                    // mobileData. For example, registered from mobileData and now on Wi-Fi, it
                    // re-registers instead of calling.
                    if (!SettingsActivity.simOperatorCode.equals(cellServiceCodeMobile)) {
                        showStatus("ReRegistering...");
                        showLoadingAndReregister("network change identified ReRegistering...");

                    } else if (connectionType.equals(SettingsActivity.registerFrom)) {

                        placeCall(num);

                    } else if (connectionType.equals("wifi") && !"mobileData".equals(SettingsActivity.registerFrom)) {
                        placeCall(num);

                    } else {

                        showStatus("Registering...");
                        showLoadingAndReregister("network change identified ReRegistering...");

                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

    public void onCallConf(View button) {
    }

    /**
     * Tears the call down in order: dismisses the volume dialog, stops ProximityService, restores
     * the volume stream, hangs up, shows the dialer, refreshes the balance, turns SCO off, and
     * releases the sensor, receiver and wake lock before rebuilding through onCreate.
     */
    public void onCallEnd(View button) {

        onSettingsPad(null);

        inCall = false;
        Context mContext = MainActivity.appContext;
        Intent serviceInstance = new Intent(mContext, ProximityService.class);
        mContext.stopService(serviceInstance);
        setVolumeControlStream(savedVolumeStream);

        // Hang-up runs on its own thread so the UI thread can go on rebuilding the screen; an
        // error there is only printed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SipEngine.getInstance().callSession.hangUp();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).start();
        setContentView(R.layout.activity_main);
        loadBalance();

        if (bluetoothOn) {
            bluetoothOn = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        try {

            sensorHandler.disable();
            sensorManager.unregisterListener(this);
            // onCreate below registers the receiver and takes a new wake lock again.
            unregisterReceiver(statusReceiver);
            proximityWakeLock.release();

        } catch (Exception e) {
            Log.e("exception callend", e.getMessage());
        }

        // Runs the full setup again on this same object with an empty Bundle: receiver,
        // registration, tone generator, sensors, wake lock and dialer views.
        onCreate(new Bundle());

    }

    /**
     * Opens the call log only when checkPermissions returns true; the chosen number returns under
     * requestCallLog.
     */
    public void onCallHistoryClick(View v) {

        if (!NetworkUtils.checkPermissions(appContext, instance)) {

        } else {

            Intent intent = new Intent(this, ListCallLogs.class);
            startActivityForResult(intent, requestCallLog);
        }

    }

    public void onCallHold(View button) {
    }

    /**
     * Toggles speakerphone and its icon; the ADJUST_SAME call leaves the volume as it is and only
     * shows the volume panel.
     */
    public void onCallLoud(View button) {
        ImageButton loud = (ImageButton) findViewById(R.id.call_loud);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

        if (speakerOn == false) {
            speakerOn = true;
            audioManager.setSpeakerphoneOn(true);
            loud.setImageResource(R.drawable.speakerloud);
        } else {
            speakerOn = false;
            audioManager.setSpeakerphoneOn(false);
            loud.setImageResource(R.drawable.speaker);
        }

    }

    /**
     * Swaps the dial button for the end button on the current layout.
     */
    public void onCallStatus(View button) {

        ImageButton dial = (ImageButton) findViewById(R.id.phone_dial);
        ImageButton end = (ImageButton) findViewById(R.id.phone_end);
        dial.setVisibility(View.GONE);
        end.setVisibility(View.VISIBLE);
    }

    public void onCallmute(View button) {
        ImageButton mute = (ImageButton) findViewById(R.id.call_mute);

        // Mute clears MediaStream.micEnabled. loadSettingsFromPrefs sets it back to true,
        // so each placed call starts unmuted.
        if (muted == false) {
            MediaStream.micEnabled = false;
            muted = true;

            mute.setImageResource(R.drawable.muted);
        } else {
            MediaStream.micEnabled = true;
            muted = false;

            mute.setImageResource(R.drawable.mutee);
        }

    }

    /**
     * Opens the contact picker limited to phone entries; the choice returns under requestContact.
     */
    public void onContactClick(View v) {

        if (!NetworkUtils.checkPermissions(appContext, instance)) {

        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, requestContact);
        }

    }

    /**
     * The volume stream is saved first, before anything in this method changes it. The receiver is
     * registered with RECEIVER_NOT_EXPORTED on API 33 and later, where that flag exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        savedVolumeStream = getVolumeControlStream();
        super.onCreate(savedInstanceState);
        IntentFilter statusFilter = new IntentFilter(SettingsActivity.mainBroadcastAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusFilter);
        }
        // instance must be set before loadSettingsFromPrefs, which passes it to
        // NetworkUtils.getNetworkType.
        instance = this;
        StartActivity.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        balanceView = (TextView) findViewById(R.id.balance);
        contactDb = new ContactDatabase(this);

        // permitAll stops StrictMode from flagging disk and network work done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        selfRef = this;

        // Get preferences
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These preferences are written by onEvent: footer, balance URL, header text, host and
        // opcode come from the last opcode reply.
        String footerString = settingsPrefs.getString(SettingsActivity.footerTextPreference, null);
        balanceText = settingsPrefs.getString(SettingsActivity.balanceUrlPreference, null);
        isRegistered = settingsPrefs.getBoolean(SettingsActivity.userAutoLoginPreference, false);
        autoConnect = settingsPrefs.getBoolean(SettingsActivity.semiplatinumPreference, false);
        serverAddress = settingsPrefs.getString(SettingsActivity.userHostPreference, null);
        logoText = settingsPrefs.getString(SettingsActivity.headerTextPreference, null);
        showMenuItem = settingsPrefs.getBoolean(SettingsActivity.settingsPreference, false);
        sipUser = settingsPrefs.getString(SettingsActivity.opcodePreference, null);

        footerView = (TextView) findViewById(R.id.footer);

        footerText = (TextView) findViewById(R.id.footer_txt);
        footerText.setSelected(true);

        // The footer is shown unless the stored value is null or the text "null".
        if (footerString != null && !footerString.equals("null")) {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(footerString);
        } else {
            footerText.setText("");
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
        View customView = inflator.inflate(R.layout.actionbar_layout, null);
        Button logoHeader = (Button) customView.findViewById(R.id.logo1);

        if (logoText != null) {
            logoHeader.setText(logoText);
        }
        actionBar.setCustomView(customView, layoutParams);

        // Needed because onCallEnd calls onCreate again on the same object while a generator may
        // already exist.
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        // appContext is set before loadSettingsFromPrefs, which passes it to
        // getSimOperatorIfMobile. Any failure loading settings or registering is swallowed so the
        // dialer still appears.
        appContext = getApplicationContext();
        try {
            loadSettingsFromPrefs();
            SipEngine.getInstance().register();
        } catch (Exception E) {

        }

        MainActivity activity = MainActivity.instance;

        // The proximity handler is used when SensorHandler.isSupported accepts the ECLAIR level,
        // otherwise the fallback; either is attached to this activity.
        if (com.selsafen.utils.proximity.SensorHandler.isSupported(Build.VERSION_CODES.ECLAIR)) {
            sensorHandler = new com.selsafen.utils.proximity.ProximitySensorHandler();
        } else {
            sensorHandler = new com.selsafen.utils.proximity.FallbackSensorHandler();
        }

        sensorHandler.attach(activity);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock taken at creation; onSensorChanged then holds or drops it as readings
        // arrive.
        proximityWakeLock = powerManager.newWakeLock(wakeLockFlag, "SipService");
        // Not reference counted, so a single release drops the lock however often it was acquired.
        // onCallEnd and onDestroy release it too.
        proximityWakeLock.setReferenceCounted(false);
        proximityWakeLock.acquire();

        // The current audio mode is saved so sign-out and re-registration can restore it with
        // restoreAudioMode.
        AudioModeManager.backupAudioMode();
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.e("VOLUME", "------> " + getVolumeControlStream());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
        afterDialRow = (TableRow) findViewById(R.id.afterDialRow);

        callTimer = (Chronometer) findViewById(R.id.callTimer);

        LinearLayout zeroButton = (LinearLayout) findViewById(R.id.num_zero);

        ImageButton backButton = (ImageButton) findViewById(R.id.backDelete);
        numberInput = (EditText) findViewById(R.id.dailedNumber);

        // A number passed in the PhoneNumber extra is prefilled in the field.
        initialNumber = getIntent().getStringExtra("PhoneNumber");

        numberInput.setText(initialNumber);

        statusView = (TextView) findViewById(R.id.statusMsg);

        // Back-delete: with no selection and the cursor after the first character it deletes the
        // character before the cursor, so "12345" with the cursor at 3 gives "1245" and cursor 2.
        // A selection from 1 to 3 gives "145" with the cursor at 1. A cursor at 0 changes nothing.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                selectionStart = numberInput.getSelectionStart();

                selectionEnd = numberInput.getSelectionEnd();

                textBeforeDelete = numberInput.getText().toString();

                String newText = textBeforeDelete;

                if (selectionStart == 0 && selectionEnd == 0) {
                    Log.i("No Phone numbers found", textBeforeDelete);
                } else {

                    if (selectionStart == selectionEnd && selectionStart > 0) {

                        // no selection: delete the character before the cursor
                        String numText = textBeforeDelete.substring(0, selectionStart);

                        String textAfter = textBeforeDelete.substring(selectionStart, textBeforeDelete.getBytes().length);

                        numText = numText.substring(0, numText.getBytes().length - 1);

                        newText = numText + textAfter;

                        selectionStart--;

                    } else if (selectionStart != selectionEnd) {

                        // delete the selected range
                        String numText = textBeforeDelete.substring(0, selectionStart);

                        String textAfter = textBeforeDelete.substring(selectionEnd, textBeforeDelete.getBytes().length);

                        newText = numText + textAfter;

                    }
                }

                numberInput.setText(newText);
                numberInput.setSelection(selectionStart);
            }
        });

        // Long-pressing zero inserts "+", which plays no tone.
        zeroButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                appendDigit("+");
                return true;
            }
        });

        backButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                clearNumber();
                return true;
            }
        });

        NetworkUtils.checkPermissions(appContext, MainActivity.instance);

    }

    /**
     * The first menu item is shown only when settingsPreference was true when onCreate ran.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        if (showMenuItem) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    /**
     * The receiver may already be unregistered by onCallEnd, so that failure is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {

        }
        proximityWakeLock.release();
        super.onDestroy();

    }

    /**
     * Signs out without asking and without marking contacts offline. The outer thread reports
     * offline and restores audio; the inner thread waits two seconds, shuts down SipEngine, stops
     * the service, finishes and kills the process.
     */
    public void onExistsClick(View v) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Please Wait Signing out...");
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {

                    SipEngine.getRegistrar().notifyOffline();

                    setVolumeControlStream(savedVolumeStream);
                    AudioModeManager.restoreAudioMode();

                    new Thread() {
                        @Override
                        public void run() {

                            try {
                                SipEngine.getInstance().clearNotifications();

                            } catch (Exception e) {

                            }

                            try {

                                Thread.sleep(2000);
                                SipEngine.getInstance().shutdown();
                                stopService(SettingsActivity.pendingIntent);
                                pd.dismiss();
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }.start();

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }.start();

    }

    /**
     * While inCall is set every item is ignored. Every path returns true, marking the selection
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (inCall) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.nav_myaccount:

                LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.activity_about, null);

                TextView password = (TextView) view.findViewById(R.id.password);
                TextView balance = (TextView) view.findViewById(R.id.balance);

                try {
                    // The stored password is shown with every "OTP" removed, next to the balance
                    // held in AccountInfo.
                    password.setText("Password : " + settingsPrefs.getString(SettingsActivity.userPasswordPreference, "").replace("OTP", ""));

                    balance.setText("Balance     : " + com.selsafen.utils.AccountInfo.balance);

                } catch (Exception e) {
                    Log.e("exception", " -- " + e.getMessage());
                }
                aboutDialog = new AlertDialog.Builder(new ContextThemeWrapper(instance, R.style.AlertDialogCustom)).setView(view).setTitle("ABOUT").setNegativeButton("EXIT", null).create();

                aboutDialog.getWindow().setSoftInputMode(1024);
                aboutDialog.show();
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));

                break;

            case R.id.action_signout:
                // The defaults are written only when the user answers yes.
                new AlertDialog.Builder(this).setTitle("Reset Username/Password").setMessage("Do you want to Reset?").setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putBoolean(SettingsActivity.userAutoLoginPreference, false);
                                // Reset writes auto-login off, port 5060, empty hosts and outbound
                                // port 345, then stops SipEngine and its service and returns to
                                // StartActivity; shutdown errors are ignored so the return still
                                // happens.
                                edit.putString(SettingsActivity.userPortPreference, "5060");
                                edit.putString(SettingsActivity.userHostPreference, "");
                                edit.putString(SettingsActivity.outboundHostPreference, "");
                                edit.putString(SettingsActivity.outboundPortPreference, "345");
                                edit.commit();
                                edit.apply();
                                try {
                                    Registrar.registered = false;
                                    SipEngine.getInstance().shutdown();
                                    stopService(SettingsActivity.pendingIntent);
                                } catch (Exception e) {

                                }

                                finish();
                                startActivity(new Intent(MainActivity.this, StartActivity.class));
                            }

                        }).create().show();

                break;

            case R.id.action_policy:
                startActivity(new Intent(this, Privacypolicy.class));

                break;

            case R.id.action_exit:
                confirmExit();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Only request code 106 is handled. All three permissions start as granted and are overwritten
     * by the results, so one left out of the request counts as granted. If any is denied, a toast
     * is shown when none of the three should show a rationale; otherwise a dialog asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("stratactivity", "Permission callback called-------");
        switch (requestCode) {
            case 106: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("stratactivity", "Contacts,Audio,PhoneState  services permission granted");
                    } else {
                        Log.d("stratactivity", "Some permissions are not granted ask again ");
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                        } else {
                            // Both buttons share this listener; only OK acts, by running the
                            // permission check again.
                            DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            NetworkUtils.checkPermissions(appContext, instance);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

                            new AlertDialog.Builder(this).setMessage("Contacts,Audio,PhoneState Permission required for this app").setPositiveButton("OK", negative)
                                    .setNegativeButton("Cancel", negative).create().show();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every resume refreshes the balance. If callState is "2", the in-call row is shown with the
     * remote user and the timer starts; callState is then reset so this happens once.
     */
    @Override
    protected void onResume() {
        NetworkUtils.checkPermissions(appContext, instance);

        loadBalance();

        if (callState.equals("2")) {
            showStatus("connected");
            beforeDialRow.setVisibility(View.GONE);
            afterDialRow.setVisibility(View.VISIBLE);

            clearNumber();
            EditText num = numberInput;
            CallSession callSession = SipEngine.getInstance().callSession;
            num.setText(CallSession.remoteUser);

            onCallStatus(null);
            startCallTimer();

        }
        callState = "1";
        super.onResume();

    }

    /**
     * A distance of exactly 0 takes the wake lock if it is not held; any other reading releases it
     * if held.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];

        if (distance == 0) {

            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
            Log.i("MainActivity", "onSensorChanged locked - " + distance);
        } else {
            if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
                Log.i("MainActivity", "onSensorChanged unlocked- " + distance);
            }
        }
    }

    /**
     * Opens the ListCDR screen.
     */
    public void onSettingsClick(View v) {

        startActivity(new Intent(this, ListCDR.class));

    }

    /**
     * Passing null only dismisses the open volume dialog, as onCallEnd does. A real button builds
     * the volume booster dialog from stored progress values, default "100". Each slider is enabled
     * only when both its static flag and its preference are true.
     */
    public void onSettingsPad(View button) {

        if (button == null) {
            if (volumeDialog != null)
                volumeDialog.dismiss();

        } else {

            volumeDialog = new Dialog(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            final View view = inflater.inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));

            volumeDialog.setTitle("Volume Booster");

            volumeDialog.setContentView(view);
            final CheckBox micBoost = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
            final CheckBox spkBoost = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);
            SeekBar micSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
            SeekBar spkSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);
            micSeekBar.setProgress(Integer.parseInt(settingsPrefs.getString(SettingsActivity.micVolumePreference, "100")));
            spkSeekBar.setProgress(Integer.parseInt(settingsPrefs.getString(SettingsActivity.spkVolumePreference, "100")));

            if (SettingsActivity.volBoosterFlag && settingsPrefs.getBoolean(SettingsActivity.volBoosterPreference, false)) {
                micSeekBar.setEnabled(true);
                micBoost.setChecked(true);

            } else {
                micSeekBar.setEnabled(false);
                micBoost.setChecked(false);
            }
            if (SettingsActivity.spkBoosterFlag && settingsPrefs.getBoolean(SettingsActivity.spkBoosterPreference, false)) {
                spkBoost.setChecked(true);
                spkSeekBar.setEnabled(true);
            } else {
                spkBoost.setChecked(false);
                spkSeekBar.setEnabled(false);
            }

            micBoost.setOnClickListener(new View.OnClickListener() {
                // Each listener has its own editor, created when the dialog is built; a checkbox
                // click updates the static flag, the slider and the preference together.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                SeekBar micSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);

                @Override
                public void onClick(View arg0) {
                    if (micBoost.isChecked()) {
                        SettingsActivity.volBoosterFlag = true;
                        micSeekBar.setEnabled(true);
                        editor.putBoolean(SettingsActivity.volBoosterPreference, true);
                    } else {
                        SettingsActivity.volBoosterFlag = false;
                        micSeekBar.setEnabled(false);
                        editor.putBoolean(SettingsActivity.volBoosterPreference, false);
                    }
                    editor.commit();
                    editor.apply();
                }
            });

            spkBoost.setOnClickListener(new View.OnClickListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                SeekBar spkSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

                @Override
                public void onClick(View arg0) {
                    if (spkBoost.isChecked()) {
                        SettingsActivity.spkBoosterFlag = true;
                        spkSeekBar.setEnabled(true);
                        editor.putBoolean(SettingsActivity.spkBoosterPreference, true);
                    } else {
                        SettingsActivity.spkBoosterFlag = false;
                        spkSeekBar.setEnabled(false);
                        editor.putBoolean(SettingsActivity.spkBoosterPreference, false);
                    }
                    editor.commit();
                    editor.apply();

                }

            });

            micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Gain is progress / 1000 + 1, so progress 0 gives 1.0, 100 gives 1.1 and 500
                    // gives 1.5. It applies live while dragging; the progress is stored only when
                    // the drag stops.
                    double micVolume = (double) progress / 1000 + 1;
                    SettingsActivity.micGain = micVolume;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SettingsActivity.micGain = (double) seekBar.getProgress() / 1000 + 1;
                    editor.putString(SettingsActivity.micVolumePreference, String.valueOf(seekBar.getProgress()));
                    editor.commit();
                    editor.apply();

                    Log.e("mic volume progress", "===> " + String.valueOf((double) seekBar.getProgress()));
                }
            });
            spkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Speaker gain uses the same formula as the microphone, stored under
                    // spkVolumePreference when the drag stops.
                    double spkVolume = (double) progress / 1000 + 1;
                    SettingsActivity.spkGain = spkVolume;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SettingsActivity.spkGain = (double) seekBar.getProgress() / 1000 + 1;
                    editor.putString(SettingsActivity.spkVolumePreference, String.valueOf(seekBar.getProgress()));
                    editor.commit();
                    editor.apply();
                    Log.e("spk volume progress", "===> " + String.valueOf((double) seekBar.getProgress()));
                }
            });

            volumeDialog.show();
        }
    }

    /**
     * Slides the DTMF pad in from its own height over 500 ms, or slides it out and hides it.
     * dtmfLayout is bound in placeCall, so this works on the in-call layout.
     */
    public void showKeypadClick(View button) {

        ImageButton keypad = (ImageButton) findViewById(R.id.show_dtmf);

        if (!keypadShown) {

            dtmfLayout.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, dtmfLayout.getHeight(), 0.0f);
            anim.setDuration(500);
            dtmfLayout.startAnimation(anim);
            keypadShown = true;
            keypad.setImageResource(R.drawable.keypadiconon);
        } else {
            TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, dtmfLayout.getHeight());
            anim.setDuration(500);
            dtmfLayout.startAnimation(anim);
            dtmfLayout.setVisibility(View.INVISIBLE);

            keypadShown = false;
            keypad.setImageResource(R.drawable.keypadicon);
        }
    }

    /**
     * Fetches the balance on a background thread and writes it into the balance view of the
     * current instance. The result is cast to String, and a failure such as no balance view in the
     * current layout is only printed.
     */
    private static final class BalanceTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            return NetworkUtils.fetchBalance();
        }

        @Override
        protected void onPostExecute(Object result) {
            String balance = (String) result;
            try {
                TextView balanceView = (TextView) instance.findViewById(R.id.balance);
                balanceView.setText(balance);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
