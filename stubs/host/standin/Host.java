// Host stand-in: what Android itself does for the app, under Robolectric (see the class comment).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.selsafen.sip.PresenceListener;
import com.selsafen.sip.Registrar;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/**
 * Host stand-in: what Android itself would do for the app under Robolectric. It starts the stand-in
 * server, points the app's server addresses at it, creates started services, grants the runtime
 * permissions as a user would, has a proximity sensor and an empty address book, uses Android's
 * own host name verifier, and gives AudioRecord a microphone that runs in real time and AudioTrack a
 * speaker (Speaker). The media peer's certificate is trusted as an installed one by the run's trust
 * store, which the build makes (javax.net.ssl.trustStore in pom.xml).
 */
public final class Host {
    public static StandInServer server;
    static final Map<String, ServiceController<?>> services = new HashMap<>();
    /** Phase of the tone the microphone stand-in records: 400 Hz at 8 kHz. */
    static double phase;

    private Host() {
    }

    public static StandInServer start(StandInServer.Options options) {
        server = StandInServer.start(options);
        SettingsActivity.primaryServerAddress = "127.0.0.1:" + server.sipPort();
        SettingsActivity.secondaryServerAddress = "127.0.0.1:" + server.sipPort();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(phase));
                    phase += 2 * Math.PI * 400 / 8000;
                }
                try {
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        return server;
    }

    /** Builds and shows an activity, creating any service it started. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        startServices();
        return controller.get();
    }

    /** Opens the activity the given one started last, as Android would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Robolectric records startService and stopService calls only; the host acts on them. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.nanoTime() < end);
        return false;
    }

    /** Shuts the app's engine and the stand-in server down. */
    public static void stop() {
        SipEngine engine = SipEngine.getInstance();
        if (engine != null) {
            // A call still up ends with the process: its audio stops, and the peer hears a BYE.
            if (engine.callSession != null && engine.callSession.isActive()) {
                engine.callSession.hangUp();
            }
            engine.shutdown();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        services.clear();
        // What a new process of the app starts with.
        Registrar.registered = false;
        Registrar.unregistered = false;
        SettingsActivity.serviceRunning = false;
        MainActivity.resetRequestPending = false;
        MainActivity.timeoutRequestPending = false;
        MainActivity.callState = "1";
        PresenceListener.onlineContacts.clear();
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** What the screen shows: each shown view with an id, one line each. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view instanceof TextView) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(((TextView) view).getText());
            if (view instanceof Checkable) {
                out.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
