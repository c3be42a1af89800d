/*
 * Checks that an SslConnection to a port where nothing listens accepts sends without delivering
 * them, and that its thread ends on its own.
 */
package com.selsafen.sip.media.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class SslConnectionTest {

    @Test
    public void refusedConnectionFailsItsSendsAndEndsItsReader() throws Exception {
        int port;
        // The server binds a free port and closes it at once, so connecting to that port is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        SslConnection connection = new SslConnection("127.0.0.1", port, null, 0, 2, "");
        // Each send returns 0 bytes written once the connection has failed.
        assertEquals(0, connection.send(new byte[64], 64));
        assertEquals(0, connection.send(new byte[40], 40));
        // As a daemon, the thread cannot keep the test JVM alive if it hangs.
        connection.setDaemon(true);
        connection.start();
        connection.join(5000);
        assertFalse(connection.isAlive());
    }
}
