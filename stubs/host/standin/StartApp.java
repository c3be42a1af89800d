package standin;

import android.content.Intent;

import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app as README says: the stand-in server running and StartActivity launched in
 * Robolectric, printing what the screen shows.
 */
@RunWith(HostRunner.class)
public final class StartApp {

    @Test
    public void start() {
        StandInServer.Options options = new StandInServer.Options();
        StandInServer server = Host.start(options);
        try {
            StartActivity activity = Host.launch(StartActivity.class, new Intent());
            System.out.println("Stand-in server: SIP 127.0.0.1:" + server.sipPort() + ", opcode "
                    + options.opcodes + " (type it without the app id 210), user " + options.user + ", password "
                    + options.password);
            System.out.println("== StartActivity ==");
            System.out.print(Host.screen(activity.getWindow().getDecorView()));
        } finally {
            Host.stop();
        }
    }
}
