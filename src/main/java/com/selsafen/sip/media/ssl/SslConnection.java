/*
 * Wraps one TLS media connection. The constructor connects, handshakes and checks the host name.
 * send either performs the 64-byte call handshake or writes an audio frame, and run is the receive
 * loop that feeds incoming frames to the owning MediaStream. A successful handshake is what starts
 * the receive thread, so send with the handshake packet has to come before any audio. The owner
 * stops the loop by clearing running.
 */
package com.selsafen.sip.media.ssl;

import android.util.Log;

import com.selsafen.sip.media.MediaStream;
import com.selsafen.ui2.SettingsActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SslConnection extends Thread {
    int tid = 0;
    InputStream is = null;
    OutputStream os = null;
    /**
     * Checked only between reads, so clearing it from another thread takes effect once the current
     * read returns or times out.
     */
    boolean running = true;
    boolean closed = false;
    SSLSocket socket = null;
    MediaStream listener;
    /**
     * Each receive read asks for up to ptime * 20 bytes.
     */
    int ptime;
    String host;
    int port;
    String callId;

    public SslConnection(String host, int port, MediaStream listener, int tid, int ptime, String callId) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.ptime = ptime;
        this.tid = tid;
        this.callId = callId;
        try {
            if (SettingsActivity.debugLogging) {
                Log.e("SSl", ">>>>>>>>>>>>>SSL-TCPConnect>>>>>>>>>" + host + " | p = " + port + "  TID=" + tid);
            }
            // Null key and trust managers select the platform defaults, so the server certificate
            // is checked against the default trust store.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory factory = sslContext.getSocketFactory();

            this.socket = (SSLSocket) new Tls12SocketFactory(factory).createSocket(host, port);
            socket.setUseClientMode(true);
            socket.startHandshake();
            // A plain SSLSocket does not check the host name during the TLS handshake, so the
            // default HTTPS verifier is applied to the session here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
            }
            is = socket.getInputStream();
            os = socket.getOutputStream();
            socket.setTcpNoDelay(true);
            // This 60 s read timeout covers the handshake reply in send and the receive loop. A
            // reply slower than that counts as 0, which the caller may retry.
            socket.setSoTimeout(60000);
        } catch (Exception e) {
            // A failure is only printed. The object is still returned with null streams, and send
            // then reports 0.
            e.printStackTrace();
        }
    }

    /**
     * Length 64 is reserved for the handshake. The reply is read once into 64 bytes and matched by
     * substring: success gives 1, a missing or closing call gives -1, and anything else gives 0.
     * Any other length is written as audio and returns 1.
     */
    public final int send(byte[] dataToSend, int length) {
        int result = 0;
        try {
            if (length == 64) {
                os.write(dataToSend, 0, length);
                os.flush();
                byte[] buffer = new byte[64];
                // At end of stream bytesRead is -1, so the String constructor throws, and the
                // catch below turns that into 0.
                int bytesRead = is.read(buffer);
                String value = new String(buffer, 0, bytesRead);
                if (value.contains("success")) {
                    result = 1;
                    if (SettingsActivity.debugLogging) {
                        Log.e("", "SSl Connection code success :" + new String(buffer, 0, bytesRead) + "  TID=" + tid);
                    }
                } else if (value.contains("callnotfound") || value.contains("404- Not found") || value.contains("callunderclose")) {
                    if (SettingsActivity.debugLogging) {
                        Log.e("", "SSl Connection callnotfound / 404 / close : " + new String(buffer, 0, bytesRead) + "  TID=" + tid);
                    }
                    result = -1;
                } else {
                    if (SettingsActivity.debugLogging) {
                        Log.e("", "SSl  Connection  failed  : " + new String(buffer, 0, bytesRead) + "  TID=" + tid);
                    }
                }
            } else {
                if (SettingsActivity.debugLogging) {
                    Log.e("SSl", "tx:" + length + " tid=" + tid);
                }
                os.write(dataToSend, 0, length);
                os.flush();
                return 1;
            }
        } catch (Exception e) {
            // A failed write or read, or streams left null by a failed connect, is a failed send.
            e.printStackTrace();
            result = 0;
            return result;
        }
        if (result == 1) {
            try {
                // A second successful handshake on the same object makes Thread.start throw
                // IllegalThreadStateException, which is caught and printed.
                start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public final void run() {
        this.running = true;
        while (this.running) {
            try {
                byte[] response = new byte[this.ptime * 20];
                int bytesRead = is.read(response, 0, ptime * 20);
                // A return of 0 or -1 (end of stream) ends the loop, and so does a failed read.
                // The 60 s timeout is logged and the loop continues.
                if (bytesRead > 0) {
                    if (SettingsActivity.debugLogging) {
                        Log.e(" SSl Recv Len  <<< ", bytesRead + "--   TID=" + tid);
                    }
                    listener.decodeMedia(response, bytesRead);
                } else {
                    if (SettingsActivity.debugLogging) {
                        Log.e(" SSl after peer close 0 <<< ", bytesRead + "  TID=" + tid);
                    }
                    running = false;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof SocketTimeoutException)) {
                    running = false;
                }
            }
        }
        try {
            if (!this.closed) {
                socket.close();
                this.running = false;
                this.closed = true;
                if (SettingsActivity.debugLogging) {
                    Log.e("Socket Close", "  TID=" + tid);
                }
            } else if (SettingsActivity.debugLogging) {
                Log.e("Socket Close", " Already close method invoke");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
