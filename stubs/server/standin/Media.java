// Stand-in for the operator's media relays (UDP echo, TLS echo for "nnarsg") and balance page.
// No mixing, transcoding, call lookup or billing: it echoes what it gets and serves a fixed text.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class Media {
    static final String HOST = "127.0.0.1";
    static final String PASSWORD = "standin";
    private static Path keyStore;
    private static Path trustStore;

    final DatagramSocket silent;
    final DatagramSocket echo;
    final SSLServerSocket tls;
    final HttpServer http;
    final AtomicInteger echoed = new AtomicInteger();
    final AtomicInteger frames = new AtomicInteger();
    /** How many of the next call registrations are answered "callnotfound". */
    final AtomicInteger refusals = new AtomicInteger();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    Media(int mediaPort, int tlsPort, int httpPort, String balance) throws Exception {
        silent = new DatagramSocket(new InetSocketAddress(HOST, 0));
        echo = new DatagramSocket(new InetSocketAddress(HOST, mediaPort));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys()[0])) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        tls.bind(new InetSocketAddress(HOST, tlsPort), 50);
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        byte[] text = balance.getBytes(StandardCharsets.UTF_8);
        http.createContext("/balance", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, text.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(text);
            }
        });
        http.start();
        daemon(this::echoLoop);
        daemon(this::acceptLoop);
    }

    /**
     * Key store and trust store for 127.0.0.1: the run's trust store (javax.net.ssl.trustStore) and
     * the server.p12 beside it where the build made them, else made once per JVM with keytool.
     */
    static synchronized Path[] keys() throws Exception {
        String runTrust = System.getProperty("javax.net.ssl.trustStore");
        if (keyStore == null && runTrust != null && Files.exists(Path.of(runTrust).resolveSibling("server.p12"))) {
            trustStore = Path.of(runTrust);
            keyStore = trustStore.resolveSibling("server.p12");
        }
        if (keyStore == null) {
            Path dir = Files.createTempDirectory("standin-tls");
            Path ks = dir.resolve("server.p12");
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", ks.toString(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore server = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                server.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", server.getCertificate("standin"));
            Path ts = dir.resolve("trust.p12");
            try (OutputStream out = Files.newOutputStream(ts)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            for (Path f : new Path[]{dir, ks, ts}) f.toFile().deleteOnExit();
            keyStore = ks;
            trustStore = ts;
        }
        return new Path[]{keyStore, trustStore};
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-media");
        t.setDaemon(true);
        t.start();
    }

    private void echoLoop() {
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!closed) {
            try {
                p.setLength(buf.length);
                echo.receive(p);
                // The reply goes back to the packet's own source address and port.
                echo.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                echoed.incrementAndGet();
            } catch (Exception e) {
                if (echo.isClosed()) return;
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = tls.accept();
                open.add(s);
                daemon(() -> serve(s));
            } catch (Exception e) {
                if (tls.isClosed()) return;
            }
        }
    }

    /** Reads the 64-byte call registration, answers "success", then echoes every chunk. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (in.readNBytes(64).length < 64) return;
            if (refusals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                out.write("callnotfound".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write("success".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                frames.incrementAndGet();
            }
        } catch (Exception e) {
            // The peer went away; nothing to clean up beyond the socket.
        } finally {
            open.remove(s);
        }
    }

    void close() {
        closed = true;
        silent.close();
        echo.close();
        try {
            tls.close();
        } catch (Exception e) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
        http.stop(0);
    }
}
