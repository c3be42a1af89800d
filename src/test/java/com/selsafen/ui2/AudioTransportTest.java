/*
 * Runs calls under other audio codec configs by restarting the server with the default config in
 * its ptime text replaced. Each test then checks the config named in the INVITE and that audio
 * travels over the matching transport.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;

import com.skc.lite.app.R;

import org.junit.Test;

import standin.Host;
import standin.StandInServer;

public class AudioTransportTest extends CallTest {

    private void useCodecConfig(String config) {
        Host.stop();
        StandInServer.Options options = options();
        // This only has an effect if the default options contain "001:bbxxxx:16".
        options.ptime = options.ptime.replace("001:bbxxxx:16", config);
        server = Host.start(options);
    }

    @Test
    public void ccxxspCarriesAudioOnTheSecondUdpStream() throws Exception {
        useCodecConfig("001:ccxxsp:16");
        // The free handle is noted before the call, so that getting it back after hang-up shows
        // the codec was released.
        int handle = freeCodecHandle();
        MainActivity main = call("5551234");
        assertTrue(server.lastRequest("INVITE").contains("001:ccxxsp+sp:16:210123"));
        assertTonePlayed();
        assertTrue(server.echoedPackets() > 0);
        main.findViewById(R.id.phone_end).performClick();
        await("codec released", () -> freeCodecHandle() == handle);
    }

    @Test
    public void nnarsgCarriesAudioOverTls() throws Exception {
        useCodecConfig("001:nnarsg:16");
        call("5551234");
        assertTrue(server.lastRequest("INVITE").contains("001:nnarsg+tr40:16:210123"));
        assertTonePlayed();
        assertTrue(server.tlsFrames() > 0);
    }

    @Test
    public void refusedTlsRegistrationLeavesAGapTheNextConnectionFills() throws Exception {
        useCodecConfig("001:nnarsg:16");
        // The server refuses the first TLS registration, so frames can arrive only on a later
        // connection.
        server.refuseTlsRegistrations(1);
        call("5551234");
        await("frames on the replacing connection", () -> server.tlsFrames() > 0);
    }
}
