/*
 * Drives one SIP voice call at a time over a shared transport. It builds the local session
 * description, places outgoing calls with extra headers, handles the library's dialog callbacks,
 * and starts or stops the matching audio stream. Each callback reports progress as a numeric
 * status through the engine's broadcasts. localSdp is shared state that buildSdpOffer rebuilds
 * before every offer and startMedia rebuilds again with the negotiated codec. sipSession is set
 * either by makeCall or by the incoming-call callback, so hangUp, reinvite, suspendCall and
 * sendDtmf need one of those to have run.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.skc.lite.app.R;
import com.selsafen.model.UserProfile;
import com.selsafen.sip.codec.Codec;
import com.selsafen.sip.codec.CodecRegistry;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.sip.media.MediaStream;
import com.selsafen.sip.media.ssl.SslAudioStream;
import com.selsafen.sip.media.udp.UdpAudioStream;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.NetworkUtils;
import com.selsafen.utils.ServiceStarter;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.b.i;
import org.zoolu.c.c.f;
import org.zoolu.c.e.m;
import org.zoolu.e.n;

public final class CallSession extends org.zoolu.c.c.c implements org.zoolu.c.c.e {
    /**
     * Static, so other classes can read the caller of the latest incoming call; the incoming-call
     * callback sets it.
     */
    public static String remoteUser = "";
    static String speakerMode = "Speaker";
    SharedPreferences prefs = null;
    org.zoolu.c.g.f transport = null;
    /**
     * Guards startMedia so the stream starts only once per call; makeCall resets it to true.
     */
    private boolean mediaNotStarted = true;
    Handler handler = null;
    org.zoolu.c.a.a localAddress = null;
    SipEngine engine = null;
    /**
     * Text form of the local session description, rebuilt by buildSdpOffer and read whenever an
     * offer or answer is handed to the session.
     */
    String localSdp;
    org.zoolu.c.a.a remoteAddress = null;
    /**
     * Null until makeCall or the incoming-call callback sets it; most call methods dereference it.
     */
    protected f sipSession = null;
    UserProfile profile = null;
    MediaStream mediaStream = null;

    public CallSession(SipEngine engine, org.zoolu.c.g.f transport) {
        this.engine = engine;
        this.transport = transport;
        this.profile = SettingsActivity.loadSettings(engine.getApplicationContext());
        this.localAddress = new org.zoolu.c.a.a(this.profile.userName + "@" + this.profile.host);
        this.remoteAddress = new org.zoolu.c.a.a(this.transport.b(this.localAddress.b.a()));
        buildSdpOffer(null);
    }

    private void buildSdpOffer(CodecRegistry.StreamConfig sc) {
        // Starts from a fresh description tied to user@host and the loopback address, and buildSdp
        // then adds one audio entry on a random port, so each offer gets a new port.
        this.localSdp = new i(this.profile.userName + "@" + this.profile.host, "127.0.0.1").toString();
        buildSdp("audio", NetworkUtils.randomPort(), sc);
    }

    // Offers every known codec when no stream config is given, otherwise only the negotiated one
    private void buildSdp(String type, int port, CodecRegistry.StreamConfig sc) {
        i sdp = new i(this.localSdp);
        Vector<String> formats = new Vector<>();
        Vector<org.zoolu.b.a> attributes = new Vector<>();
        if (sc == null) {
            for (int pt : CodecRegistry.getCodecTypes()) {
                Codec c = CodecRegistry.getCodec(pt);
                formats.add(String.valueOf(pt));
                // Each rtpmap reads payload type, encoding name and clock rate; a codec with type
                // 8, name PCMA and rate 8000 would give "8 PCMA/8000".
                attributes.add(new org.zoolu.b.a("rtpmap", String.format("%d %s/%d", Integer.valueOf(pt), c.getEncodingName(), Integer.valueOf(c.getClockRate()))));
            }
        } else {
            formats.add(String.valueOf(sc.payloadType));
            attributes.add(new org.zoolu.b.a("rtpmap", String.format("%d %s/%d", Integer.valueOf(sc.payloadType), sc.codec.getEncodingName(), Integer.valueOf(sc.codec.getClockRate()))));
        }
        // Payload type 101 is appended after the codecs in both branches, giving the attributes
        // "101 telephone-event/8000" and "101 0-15".
        formats.add("101");
        attributes.add(new org.zoolu.b.a("rtpmap", String.format("%d telephone-event/%d", Integer.valueOf(101), Integer.valueOf(8000))));
        attributes.add(new org.zoolu.b.a("fmtp", String.format("%d 0-15", Integer.valueOf(101))));
        sdp.a(new org.zoolu.b.c(new org.zoolu.b.d(type, port, "RTP/AVP", formats), null, attributes));
        // The text is serialised again so the next buildSdp or send sees the added media entry.
        this.localSdp = sdp.toString();
    }

    private void startMedia() {
        // The session's current local description is parsed for the negotiated codec. localSdp is
        // then rebuilt to offer only that codec and handed back to the session before the remote
        // description is read.
        i localSdpDescriptor = new i(this.sipSession.c());
        CodecRegistry.StreamConfig sc = CodecRegistry.parseCodec(localSdpDescriptor);
        buildSdpOffer(sc);
        this.sipSession.a(this.localSdp);
        i remoteSdpDescriptor = new i(this.sipSession.b());
        CodecRegistry.StreamConfig remoteConfig = CodecRegistry.parseCodec(remoteSdpDescriptor);
        // The remote port comes from the audio entry of the remote description.
        int remotePort = remoteSdpDescriptor.a("audio").a.b();
        n origin = new n(localSdpDescriptor.d.toString());
        // The first two values returned by s() are skipped, and the third is taken as the local IP
        // address.
        origin.s();
        origin.s();
        String localIpAddress = origin.s();
        int localPort = 0;
        Enumeration e = localSdpDescriptor.g.elements();
        // If several audio entries exist, the last one's port wins; localPort stays 0 when none is
        // found.
        while (e.hasMoreElements()) {
            org.zoolu.b.d mediaDesc = ((org.zoolu.b.c) e.nextElement()).a;
            String mediaType = mediaDesc.a();
            if (mediaType.equals("audio")) {
                localPort = mediaDesc.b();
            }
        }
        // Stops a second stream from starting when startMedia runs again for the same call, as it
        // does from reinvite.
        if (this.mediaNotStarted) {
            this.mediaNotStarted = false;
            // The first marker found in defaultCodecConfig picks the stream class; a config that
            // matches neither gets the plain UDP stream.
            if (SettingsActivity.defaultCodecConfig.contains("nnarsg")) {
                this.mediaStream = new SslAudioStream(MainActivity.appContext, localIpAddress, localPort, remotePort, remoteConfig);
            } else if (SettingsActivity.defaultCodecConfig.contains("ccxxsp")) {
                this.mediaStream = new com.selsafen.sip.media.udp2.UdpAudioStream(MainActivity.appContext, localIpAddress, localPort, remotePort, remoteConfig);
            } else {
                this.mediaStream = new UdpAudioStream(MainActivity.appContext, localIpAddress, localPort, remotePort, remoteConfig);
            }
            this.mediaStream.start();
        }
    }

    private void stopMedia() {
        // The null check lets stopMedia run more than once, for example from hangUp after the BYE
        // callback has already stopped the stream.
        if (this.mediaStream != null) {
            this.mediaStream.stop();
            this.mediaStream = null;
        }
    }

    public final void hangUp() {
        // Status 2002 goes out first, so the five-second reset to idle is scheduled even if a
        // later step throws.
        this.engine.broadcastStatus(2002);
        this.sipSession.f();
        stopMedia();
        this.engine.clearNotifications();
        AudioModeManager.restoreAudioMode();
    }

    public final void makeCall(String numberToCall) {
        // Reset so that the answer callback can start a fresh stream for this call.
        this.mediaNotStarted = true;
        ServiceStarter.startProximityService(MainActivity.appContext);
        this.engine.broadcastStatus(2010);
        org.zoolu.c.a.b calledAddress = new org.zoolu.c.a.b(numberToCall, this.profile.host, this.profile.port);
        org.zoolu.c.a.a callingAddress = new org.zoolu.c.a.a(numberToCall + "@" + this.profile.host);
        // A fresh offer listing every codec, on a new random port, is built for each outgoing
        // call.
        buildSdpOffer(null);
        org.zoolu.c.f.e cmd = org.zoolu.c.f.f.a(this.transport, calledAddress, callingAddress, this.localAddress, this.remoteAddress, this.localSdp);
        this.sipSession = new f(this.transport, this.localAddress, this.profile.userName, this.profile.realm, this.profile.password, this);
        String imei = "";
        try {
            // Any exception here, such as a SecurityException, leaves imei at its initial value
            // instead of aborting the call.
            imei = ((TelephonyManager) MainActivity.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
        }
        try {
            // Refreshed on each call so the mparam header below carries the installed version
            // code.
            SettingsActivity.versionCode = String.valueOf(MainActivity.appContext.getPackageManager().getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        m mIMEI = new m("imei", imei);
        m mopcode = new m("opcode", this.profile.opCode);
        m mParamheader = null;
        m mSetidHeader = null;
        if (SettingsActivity.defaultCodecConfig.contains("nnarsg")) {
            // The first ten characters of defaultCodecConfig are needed here; with defaultPtime
            // set to 2, the middle of the value reads "+tr40".
            mParamheader = new m("mparam", SettingsActivity.defaultCodecConfig.substring(0, 10) + "+tr" + (SettingsActivity.defaultPtime * 20) + ":16:" + this.profile.opCode + ":A" + SettingsActivity.versionCode);
            // Each branch takes the last three characters of defaultCodecConfig for setid, so the
            // config must be at least three characters long.
            mSetidHeader = new m("setid", SettingsActivity.defaultCodecConfig.substring(SettingsActivity.defaultCodecConfig.length() - 3));
        } else if (SettingsActivity.defaultCodecConfig.contains("ccxxsp")) {
            mParamheader = new m("mparam", "001:ccxxsp+sp:16:" + this.profile.opCode + ":" + this.profile.opCode + ":A" + SettingsActivity.versionCode);
            mSetidHeader = new m("setid", SettingsActivity.defaultCodecConfig.substring(SettingsActivity.defaultCodecConfig.length() - 3));
        } else {
            mParamheader = new m("mparam", SettingsActivity.defaultCodecConfig + ":" + this.profile.opCode + ":" + this.profile.opCode + ":A" + SettingsActivity.versionCode);
            mSetidHeader = new m("setid", SettingsActivity.defaultCodecConfig.substring(SettingsActivity.defaultCodecConfig.length() - 3));
        }
        m mbuild = new m("build", "1008");
        // The headers are added in the order opcode, imei, mparam, build, setid, before the
        // request is handed to sipSession.a.
        cmd.a(mopcode, false);
        cmd.a(mIMEI, false);
        cmd.a(mParamheader, false);
        cmd.a(mbuild, false);
        cmd.a(mSetidHeader, false);
        this.sipSession.a(cmd);
        // Audio routing switches into call mode after the request is handed over; hangUp,
        // suspendCall and the BYE callback restore it.
        AudioModeManager.enterCallMode();
    }

    @Override
    public final void a(org.zoolu.c.c.a dialog, String reason, org.zoolu.c.f.e resp) {
        // Broadcasts 2008 and starts media before building the ongoing notification; the
        // superclass handler runs last.
        this.engine.broadcastStatus(2008);
        startMedia();
        String channelid = "10001";
        Notification.Builder builder = new Notification.Builder(this.engine);
        // Android 8 and later post the notification under id 0 without startForeground. Older
        // versions use id 12345 for both startForeground and notify, and add a tap intent that
        // opens MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the notify call that uses its id.
            NotificationChannel channel = new NotificationChannel(channelid, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            assert this.engine.notificationManager != null;
            builder.setTicker("Airtel Dialer");
            builder.setContentText("Call Connected");
            builder.setContentTitle("Airtel Dialer");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setOngoing(true);
            builder.setChannelId(channelid);
            this.engine.notificationManager.createNotificationChannel(channel);
            this.engine.notificationManager.notify(0, builder.build());
        } else {
            Intent notificationIntent = new Intent(this.engine, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this.engine, 0, notificationIntent, 0);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The chronometer shows elapsed call time; setUsesChronometer exists from Jelly
                // Bean onward.
                builder.setUsesChronometer(true);
            }
            builder.setContentIntent(contentIntent);
            builder.setTicker("Airtel Dialer");
            builder.setContentText("Call Connected");
            builder.setContentTitle("Airtel Dialer");
            this.engine.startForeground(12345, builder.getNotification());
            this.engine.notificationManager.notify(12345, builder.getNotification());
        }
        super.a(dialog, reason, resp);
    }

    @Override
    public final void a(org.zoolu.c.c.a dialog, org.zoolu.c.f.e invite) {
        // Broadcasts 2012 and records the dialog's call id before startMedia runs, so the id is in
        // place if that call creates an SslAudioStream.
        this.engine.broadcastStatus(2012);
        SslAudioStream.callId = "call_id: " + dialog.a();
        startMedia();
        super.a(dialog, invite);
    }

    @Override
    public final void a(f session, org.zoolu.c.a.a caller) {
        // Broadcasts 2011, keeps the caller's user part in remoteUser, calls session.d() and
        // adopts the session, so later hangUp or DTMF calls act on it.
        this.engine.broadcastStatus(2011);
        remoteUser = caller.b.a();
        session.d();
        this.sipSession = session;
    }

    public final void reinvite() {
        AudioModeManager.enterCallMode();
        // A full offer is rebuilt, matched against the session's description by org.zoolu.b.e.a,
        // and the matched text goes to sipSession.a after startMedia, which only starts a stream
        // if none has started for this call.
        buildSdpOffer(null);
        i localdescpt = new i(this.localSdp);
        i remoteDescrpt = new i(this.sipSession.c());
        i sess = new i(localdescpt.b, remoteDescrpt.c, localdescpt.d, remoteDescrpt.e);
        sess.a(localdescpt.g);
        i matched = org.zoolu.b.e.a(localdescpt, remoteDescrpt);
        startMedia();
        this.sipSession.a(matched.toString());
    }

    // Sends the first character as a DTMF digit in a SIP INFO request
    public final void sendDtmf(String input) {
        // Only the first character is sent, so "5#" sends Signal=5 with Duration=160; an empty
        // string throws StringIndexOutOfBoundsException.
        char digit = input.charAt(0);
        org.zoolu.c.d.c dialog = (org.zoolu.c.d.c) this.sipSession.c;
        org.zoolu.c.f.e info = org.zoolu.c.f.b.a(dialog, "INFO");
        info.a("application/dtmf-relay", "Signal=" + digit + "\r\nDuration=160");
        dialog.a(info);
    }

    @Override
    public final void b(org.zoolu.c.c.a dialog, String reason, org.zoolu.c.f.e bye) {
        // After the general status 2007, the checks run in order and only the first match is
        // broadcast. For example, reason "Limit Exceed" with response code 402 broadcasts 402, not
        // 2017. When nothing matches, only 2007 is sent.
        stopMedia();
        this.engine.broadcastStatus(2007);
        AudioModeManager.restoreAudioMode();
        if (reason.contains("Reset")) {
            this.engine.broadcastStatus(2018);
        } else if (bye.o().a() == 402) {
            this.engine.broadcastStatus(402);
        } else if (reason.contains("Limit Exceed")) {
            this.engine.broadcastStatus(2017);
        } else if (reason.contains("Contact Admin")) {
            this.engine.broadcastStatus(2016);
        } else if (reason.contains("Dialer Update")) {
            this.engine.broadcastStatus(2020);
        } else if (bye.o().a() == 404) {
            this.engine.broadcastStatus(404);
        }
        this.engine.clearNotifications();
        super.b(dialog, reason, bye);
    }

    @Override
    public final void b(org.zoolu.c.c.a dialog, org.zoolu.c.f.e invite) {
        // Records the dialog's call id for the secure stream, then broadcasts 2009.
        SslAudioStream.callId = "call_id: " + dialog.a();
        this.engine.broadcastStatus(2009);
        super.b(dialog, invite);
    }

    public final void suspendCall() {
        // Status 2007 also schedules the five-second reset to idle before the session's e() runs.
        this.engine.broadcastStatus(2007);
        this.sipSession.e();
        AudioModeManager.restoreAudioMode();
    }

    @Override
    public final void c(org.zoolu.c.c.a dialog, org.zoolu.c.f.e bye) {
        this.engine.broadcastStatus(2005);
        this.engine.clearNotifications();
        super.c(dialog, bye);
    }

    @Override
    public final void d(org.zoolu.c.c.a dialog, org.zoolu.c.f.e resp) {
        this.engine.broadcastStatus(2003);
        this.engine.clearNotifications();
        super.d(dialog, resp);
    }

    public final boolean isActive() {
        // True only when a session exists and its b() reports 6, 1 or 2; false before any call has
        // been made or received.
        return this.sipSession != null && (this.sipSession.b(6) || this.sipSession.b(1) || this.sipSession.b(2));
    }

    @Override
    public final void e(org.zoolu.c.c.a dialog, org.zoolu.c.f.e ack) {
        // Broadcasts 2004, and hangUp then broadcasts 2002, so two five-second idle resets are
        // scheduled.
        this.engine.broadcastStatus(2004);
        hangUp();
        this.engine.clearNotifications();
        super.e(dialog, ack);
    }
}
