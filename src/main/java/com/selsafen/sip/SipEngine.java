/*
 * A long-running service that owns the single SIP transport and wires the message, subscribe and
 * notify handlers to it. The constructor builds the transport and its handlers, and onCreate
 * publishes the instance and prepares the notification manager and the status intent. register()
 * then creates the registrar and a fresh CallSession on the same transport. Other classes reach
 * the service through the static instance and report call progress through broadcastStatus.
 */
package com.selsafen.sip;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.selsafen.database.ContactDatabase;
import com.selsafen.model.UserProfile;
import com.selsafen.sip.rtp.NullSipListener;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.NetworkUtils;

import java.util.Locale;

import org.zoolu.c.c.h;
import org.zoolu.c.g.f;

public class SipEngine extends IntentService {
    public static String autoLoginKey = "user_autologin";
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    static SipEngine instance = null;
    /**
     * Static and replaced on each register(); its registerAgent is stopped before the next one is
     * created.
     */
    public static Registrar registrar = null;
    SubscribeHandler subscribeHandler = null;
    String tag = SipEngine.class.getName();
    Cursor cursor = null;
    org.zoolu.c.c.d callManager = null;
    public CallSession callSession = null;
    ContactDatabase dbHelper;
    Intent pendingIntent = null;
    Handler handler = null;
    MessageListener messageListener = null;
    UserProfile profile = null;
    NullSipListener nullListener = null;
    private f sipTransport = null;
    Intent statusIntent = null;
    NotificationManager notificationManager = null;

    /**
     * Runs before onCreate, so instance, notificationManager and statusIntent are still null at
     * this point.
     */
    public SipEngine() {
        super("SIPSERVICE");
        this.dbHelper = new ContactDatabase(this);
        this.handler = new Handler();
        String ip = NetworkUtils.getLocalIpAddress();
        // An unknown local address falls back to the loopback address so the transport can still
        // be built.
        if (ip == null || ip.equals("")) {
            ip = "127.0.0.1";
        }
        try {
            // Changes the process-wide default locale, which String.format and similar calls use;
            // a failure is only logged.
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception e) {
            Log.e("Exception at Locale Manager", "::" + e);
        }
        // One transport on a random port serves every handler; MESSAGE, SUBSCRIBE and NOTIFY
        // requests are routed to their listeners below.
        this.sipTransport = new f(ip, NetworkUtils.randomPort());
        this.messageListener = new MessageListener(this, this.sipTransport);
        this.sipTransport.a(new org.zoolu.c.g.c("MESSAGE"), this.messageListener);
        this.subscribeHandler = new SubscribeHandler();
        this.sipTransport.a(new org.zoolu.c.g.c("SUBSCRIBE"), this.subscribeHandler);
        this.sipTransport.a(new org.zoolu.c.g.c("NOTIFY"), new PresenceListener());
    }

    public static SipEngine getInstance() {
        return instance;
    }

    public static Registrar getRegistrar() {
        return registrar;
    }

    public final void broadcastStatus(final int status) {
        // statusIntent is created in onCreate, so this needs the service to exist. The same intent
        // is reused, and its status extra is overwritten on every call.
        this.statusIntent.putExtra("status", status);
        sendBroadcast(this.statusIntent);
        // Terminal call states are followed by a reset to idle after five seconds
        if (status == 2004 || status == 2003 || status == 2002 || status == 2007) {
            // A new thread is started for each terminal status. The 1000 it sends is not terminal,
            // so no further reset follows; for example, hangUp sends 2002 and five seconds later
            // 1000.
            new Thread() {
                @Override
                public final void run() {
                    try {
                        sleep(5000);
                        SipEngine.this.broadcastStatus(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        }
    }

    public final void sendOpcode(String opcode) {
        this.sipTransport.a((org.zoolu.c.a.b) null);
        // The opcode becomes the remote user of the MESSAGE, and the body is the literal text
        // opcode.
        this.messageListener.sendOpcodeMessage(opcode, "opcode");
    }

    public final void updateContactStatus(String contactNumber, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        this.dbHelper.open();
        // Matches rows whose phno equals contactNumber; closing the helper afterwards means the
        // next database use needs open() again.
        this.dbHelper.update("phone_book", values, "phno=?", new String[]{contactNumber});
        Log.e("Updated contact status", "updated");
        this.dbHelper.helper.close();
    }

    public final void register() {
        // The profile is reloaded on each call, so changed settings take effect at the next
        // registration.
        this.profile = SettingsActivity.loadSettings(getApplicationContext());
        if (this.profile.outBoundEnabled) {
            this.sipTransport.a(new org.zoolu.c.a.b(this.profile.outBound, this.profile.outBoundPort));
        }
        // The old call manager and registration agent are stopped before new ones are attached
        // to the same transport.
        if (this.callManager != null) {
            this.callManager.a();
            this.callManager = null;
        }
        if (registrar != null) {
            if (registrar.registerAgent != null) {
                registrar.registerAgent.b();
            }
        }
        this.sipTransport.a(new org.zoolu.c.a.b(this.profile.outBound, this.profile.outBoundPort));
        registrar = new Registrar(this, this.sipTransport);
        // Cleared before the new agent is created and started.
        Registrar.unregistered = false;
        registrar.registerAgent = new h(registrar.sender, registrar.address, registrar.localUri, registrar.contactUri, registrar.settings.userName, registrar.settings.realm, registrar.settings.password, registrar);
        // The opcode must be set on the agent before a() starts it.
        registrar.registerAgent.u = registrar.settings.opCode;
        // The call session exists before registering, since the success callback asks it.
        this.callSession = new CallSession(this, this.sipTransport);
        this.callManager = new org.zoolu.c.c.d(this.sipTransport, this.callSession);
        registrar.registerAgent.a();
    }

    public final void shutdown() {
        if (this.sipTransport != null) {
            // The transport's a() runs first; a failure while clearing notifications is ignored so
            // that shutdown completes.
            this.sipTransport.a();
        }
        try {
            clearNotifications();
        } catch (Exception e) {
        }
    }

    public final void clearNotifications() {
        // Cancelling every notification happens only on Android 8 and later; on earlier versions
        // stopForeground(true) removes the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager.cancelAll();
        }
        stopForeground(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.statusIntent = new Intent(SettingsActivity.mainBroadcastAction);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task clears the call notification before the default handling runs.
        clearNotifications();
        super.onTaskRemoved(rootIntent);
    }
}
