// Stand-in for the operator's servers: opcode (sign-in) MESSAGE server, SIP registrar and call
// peer, UDP/TLS media relays and balance page, all on 127.0.0.1. SIP is handled by JAIN-SIP.
// Not rebuilt: accounts, billing, call routing to real callees, media relaying between parties.
// Everything it sends goes to the source address of the request it answers or was told about.
package standin;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.message.SIPMessage;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.Header;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class StandInServer implements AutoCloseable {
    static final String HOST = Media.HOST;
    private static final AtomicInteger STACKS = new AtomicInteger();
    private static final Pattern SIGNAL = Pattern.compile("Signal=\\s*(\\S+)");

    /** Settings; ports of 0 are picked free at start. */
    public static class Options {
        public Set<String> opcodes = new HashSet<>(Set.of("210123"));
        public String user = "1001";
        public String password = "secret";
        public String realm = "standin";
        public String balance = "12.50";
        public String header = "Stand-in";
        public String footer = "stand-in footer";
        public String ptime = "{\"type\":\"R\",\"mode\":\"1\",\"values\":\"2,2\",\"TSInc\":\"1\",\"udpPortCount\":\"50\","
                + "\"TPCount\":\"50\",\"TPtime\":\"2\",\"isvad\":\"false\",\"isstun\":\"false\","
                + "\"wifi\":\"001:bbxxxx:16\",\"data\":\"001:bbxxxx:16\",\"rtpmode\":\"0\"}";
        public int sip;
        public int media;
        public int tls;
        public int http;
    }

    private interface Task {
        void run() throws Exception;
    }

    private final Options o;
    private final ThreadGroup group = new ThreadGroup("standin");
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private final HeaderFactoryImpl hf = new HeaderFactoryImpl();
    private final AddressFactoryImpl af = new AddressFactoryImpl();
    private final MessageFactoryImpl mf = new MessageFactoryImpl();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> lastRequests = new HashMap<>();
    private final Map<Integer, String> lastResponses = new HashMap<>();
    private final List<String> dtmf = new CopyOnWriteArrayList<>();
    private Media media;
    private SipStackImpl stack;
    private SipProvider provider;
    private Address self;
    private int sipPort;
    private volatile int registerCode, refuseCode, callStatus;
    private volatile String registerReason, refuseReason;
    private volatile InetSocketAddress client, callPeer;
    private volatile Dialog call;
    private volatile ClientTransaction invite;
    private volatile boolean silentCalls;

    private StandInServer(Options o) {
        this.o = o;
    }

    public static StandInServer start(Options o) {
        StandInServer s = new StandInServer(o);
        // Started from a daemon thread of its own group, so the stack's threads are daemons too
        // and close() can interrupt the ones JAIN-SIP leaves waiting.
        FutureTask<Void> init = new FutureTask<>(() -> {
            s.open();
            return null;
        });
        Thread t = new Thread(s.group, init, "standin-start");
        t.setDaemon(true);
        t.start();
        try {
            init.get();
        } catch (Exception e) {
            s.close();
            throw new IllegalStateException("stand-in server did not start", e.getCause() != null ? e.getCause() : e);
        }
        return s;
    }

    /** Arguments: sip port, then optional media, tls and http ports. Runs until killed. */
    public static void main(String[] args) throws Exception {
        Options o = new Options();
        int[] p = new int[4];
        for (int i = 0; i < args.length && i < 4; i++) p[i] = Integer.parseInt(args[i]);
        o.sip = p[0];
        o.media = p[1];
        o.tls = p[2];
        o.http = p[3];
        StandInServer s = start(o);
        System.out.println("sip=" + s.sipPort() + " silent=" + s.silentPort() + " media=" + s.mediaPort()
                + " tls=" + s.tlsPort() + " http=" + s.httpPort() + " truststore=" + s.trustStore());
        Thread.currentThread().join();
    }

    private void open() throws Exception {
        media = new Media(o.media, o.tls, o.http, o.balance);
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "standin-" + STACKS.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", org.zoolu.c.g.f.Q.class.getName());
        p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        // One worker takes the datagrams, so requests in a dialog (two quick DTMF INFOs) are checked
        // in the order they came, as one socket reader would; a thread each could reorder them.
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = new SipStackImpl(p);
        ListeningPoint lp = null;
        for (int i = 0; lp == null; i++) {
            int port = o.sip;
            if (port == 0) {
                try (DatagramSocket d = new DatagramSocket(new InetSocketAddress(HOST, 0))) {
                    port = d.getLocalPort();
                }
            }
            try {
                lp = stack.createListeningPoint(HOST, port, "udp");
            } catch (Exception e) {
                if (o.sip != 0 || i > 5) throw e;
            }
        }
        sipPort = lp.getPort();
        self = af.createAddress("sip:standin@" + HOST + ":" + sipPort);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(new Sip());
        stack.start();
    }

    @Override
    public void close() {
        try {
            if (stack != null) stack.stop();
        } catch (Exception e) {
        }
        if (media != null) media.close();
        group.interrupt();
    }

    public int sipPort() {
        return sipPort;
    }

    public int silentPort() {
        return media.silent.getLocalPort();
    }

    public int mediaPort() {
        return media.echo.getLocalPort();
    }

    public int tlsPort() {
        return media.tls.getLocalPort();
    }

    public int httpPort() {
        return media.http.getAddress().getPort();
    }

    public String balanceUrl() {
        return "http://" + HOST + ":" + httpPort() + "/balance";
    }

    /** PKCS12 store holding only the TLS media certificate, for javax.net.ssl.trustStore. */
    public Path trustStore() {
        return call(() -> Media.keys()[1]);
    }

    public String trustStorePassword() {
        return Media.PASSWORD;
    }

    /** Answers REGISTER with this code instead of the digest flow; 0 restores it. */
    public void failRegister(int code, String reason) {
        registerReason = reason;
        registerCode = code;
    }

    /** Answers INVITE with this code after 100 Trying; 0 answers calls again. */
    public void refuseCalls(int code, String reason) {
        refuseReason = reason;
        refuseCode = code;
    }

    /** With true, INVITEs get no answer at all, so the caller's transaction times out. */
    public void ignoreCalls(boolean ignore) {
        silentCalls = ignore;
    }

    /** Cancels the server's INVITE to the client before it is answered. */
    public void cancelCall() {
        ClientTransaction ct = invite;
        if (ct == null) throw new IllegalStateException("no call");
        run(() -> provider.getNewClientTransaction(ct.createCancel()).sendRequest());
    }

    /** True once a request of this method has been received, waiting up to ms for it. */
    public synchronized boolean awaitRequest(String method, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!requests.contains(method)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized String lastRequest(String method) {
        return lastRequests.get(method);
    }

    /** Last response with this status to a request the server sent. */
    public synchronized String lastResponse(int code) {
        return lastResponses.get(code);
    }

    /** Status of the latest response to the server's INVITE, 0 before any. */
    public int lastCallStatus() {
        return callStatus;
    }

    public List<String> dtmf() {
        return new ArrayList<>(dtmf);
    }

    public int echoedPackets() {
        return media.echoed.get();
    }

    /** Answers the next count TLS call registrations with "callnotfound". */
    public void refuseTlsRegistrations(int count) {
        media.refusals.set(count);
    }

    public int tlsFrames() {
        return media.frames.get();
    }

    /** Ends the current call with BYE. */
    public void hangUp() {
        Dialog d = call;
        if (d == null) throw new IllegalStateException("no call");
        run(() -> {
            Request bye = d.createRequest(Request.BYE);
            retarget(bye);
            d.sendRequest(provider.getNewClientTransaction(bye));
        });
    }

    /** Calls the registered client from fromUser, offering G.729 on the UDP media port. */
    public void callClient(String fromUser) {
        run(() -> {
            Request r = request(Request.INVITE, fromUser);
            r.setContent(sdp(mediaPort()), hf.createContentTypeHeader("application", "sdp"));
            ClientTransaction ct = provider.getNewClientTransaction(r);
            callStatus = 0;
            callPeer = client;
            call = ct.getDialog();
            invite = ct;
            ct.sendRequest();
        });
    }

    public void subscribeClient(String fromUser) {
        run(() -> {
            Request r = request(Request.SUBSCRIBE, fromUser);
            r.addHeader(hf.createEventHeader("presence"));
            r.addHeader(hf.createExpiresHeader(3600));
            provider.getNewClientTransaction(r).sendRequest();
        });
    }

    /** Sends NOTIFY with this Event ("presence" or "offline") from fromUser. */
    public void notifyClient(String fromUser, String event) {
        run(() -> {
            Request r = request(Request.NOTIFY, fromUser);
            r.addHeader(hf.createEventHeader(event));
            r.addHeader(hf.createSubscriptionStateHeader("active"));
            provider.getNewClientTransaction(r).sendRequest();
        });
    }

    private static void run(Task t) {
        call(() -> {
            t.run();
            return null;
        });
    }

    private static <T> T call(java.util.concurrent.Callable<T> c) {
        try {
            return c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An out-of-dialog request to the registered client's source address. */
    private Request request(String method, String fromUser) throws Exception {
        InetSocketAddress c = client;
        if (c == null) throw new IllegalStateException("no client has registered");
        SipURI target = af.createSipURI(o.user, c.getAddress().getHostAddress());
        target.setPort(c.getPort());
        Address from = af.createAddress("sip:" + fromUser + "@" + HOST + ":" + sipPort);
        List<ViaHeader> via = new ArrayList<>(List.of(hf.createViaHeader(HOST, sipPort, "udp", null)));
        Request r = mf.createRequest(target, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(af.createAddress(target), null),
                via, hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(from));
        return r;
    }

    /** In-dialog requests go to where the call's requests came from, not to the peer's Contact. */
    private void retarget(Request r) throws Exception {
        InetSocketAddress p = callPeer;
        SipURI u = (SipURI) r.getRequestURI();
        u.setHost(p.getAddress().getHostAddress());
        u.setPort(p.getPort());
        r.removeHeader(RouteHeader.NAME);
    }

    private static String sdp(int port) {
        return "v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=standin\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + port + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n";
    }

    static String md5(String s) {
        return call(() -> java.util.HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    private Response response(Request req, int code, String reason, Header... headers) throws Exception {
        Response r = mf.createResponse(code, req);
        if (reason != null) r.setReasonPhrase(reason);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (code > 100 && to.getTag() == null) to.setTag(Integer.toHexString(System.identityHashCode(req)));
        for (Header h : headers) if (h != null) r.addHeader(h);
        return r;
    }

    private void handle(RequestEvent ev, Request req, String m) throws Exception {
        SIPMessage msg = (SIPMessage) req;
        InetSocketAddress src = new InetSocketAddress(msg.getPeerPacketSourceAddress(), msg.getPeerPacketSourcePort());
        // Responses follow the top Via, so it is pinned to the packet's source.
        ViaHeader via = (ViaHeader) req.getHeader(ViaHeader.NAME);
        via.setReceived(src.getAddress().getHostAddress());
        via.setParameter("rport", String.valueOf(src.getPort()));
        if (m.equals(Request.ACK) || m.equals(Request.INVITE) && silentCalls) return;
        ServerTransaction st = ev.getServerTransaction();
        try {
            if (st == null) st = provider.getNewServerTransaction(req);
        } catch (TransactionUnavailableException e) {
            // The app's NOTIFY has no Subscription-State, so it is answered statelessly.
        }
        switch (m) {
            case Request.MESSAGE:
                String user = ((SipURI) req.getRequestURI()).getUser();
                String sip = HOST + ":" + sipPort;
                reply(st, !o.opcodes.contains(user) ? response(req, 404, null)
                        : response(req, 200, null, hf.createHeader("out", sip), hf.createHeader("bal", balanceUrl()),
                        hf.createHeader("si", sip), hf.createHeader("hd", o.header), hf.createHeader("ft", o.footer),
                        hf.createHeader("ptime", o.ptime)));
                break;
            case Request.REGISTER:
                client = src;
                reply(st, register(req));
                break;
            case Request.INVITE:
                reply(st, response(req, 100, null));
                if (refuseCode != 0) {
                    reply(st, response(req, refuseCode, refuseReason));
                    break;
                }
                // A re-INVITE (To already tagged) is answered without ringing; a new call rings a moment first.
                if (((ToHeader) req.getHeader(ToHeader.NAME)).getTag() == null) {
                    reply(st, response(req, 180, null));
                    Thread.sleep(300);
                }
                boolean tls = String.valueOf(req.getHeader("mparam")).contains("nnarsg");
                Response ok = response(req, 200, null, hf.createContactHeader(self));
                ok.setContent(sdp(tls ? tlsPort() : mediaPort()), hf.createContentTypeHeader("application", "sdp"));
                callPeer = src;
                call = st.getDialog();
                reply(st, ok);
                break;
            case Request.INFO:
                byte[] body = req.getRawContent();
                Matcher d = SIGNAL.matcher(body == null ? "" : new String(body, StandardCharsets.UTF_8));
                if (d.find()) dtmf.add(d.group(1));
                reply(st, response(req, 200, null));
                break;
            default:
                reply(st, response(req, 200, null));
        }
    }

    private void reply(ServerTransaction st, Response r) throws Exception {
        if (st != null) st.sendResponse(r);
        else provider.sendResponse(r);
    }

    /** Digest registrar (RFC 2617, qop optional): 401 challenge, then 200 or 403. */
    private Response register(Request req) throws Exception {
        if (registerCode != 0) return response(req, registerCode, registerReason);
        AuthorizationHeader a = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (a == null) {
            WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
            w.setRealm(o.realm);
            w.setNonce(nonce);
            w.setAlgorithm("MD5");
            return response(req, 401, null, w);
        }
        String ha1 = md5(o.user + ":" + a.getRealm() + ":" + o.password);
        String ha2 = md5(req.getMethod() + ":" + a.getParameter("uri"));
        String qop = a.getQop();
        String expect = md5(ha1 + ":" + nonce + ":" + (qop == null ? "" : a.getParameter("nc") + ":" + a.getCNonce() + ":" + qop + ":") + ha2);
        if (!o.user.equals(a.getUsername()) || !nonce.equals(a.getNonce()) || !expect.equalsIgnoreCase(a.getResponse())) {
            return response(req, 403, null);
        }
        int expires = req.getExpires() != null ? req.getExpires().getExpires() : 3600;
        return response(req, 200, null, hf.createExpiresHeader(expires), (ContactHeader) req.getHeader(ContactHeader.NAME));
    }

    private final class Sip implements SipListener {
        @Override
        public void processRequest(RequestEvent ev) {
            Request req = ev.getRequest();
            String m = req.getMethod();
            try {
                handle(ev, req, m);
            } catch (Exception e) {
                // A retransmission racing its transaction, or a peer that went away.
            }
            synchronized (StandInServer.this) {
                requests.add(m);
                lastRequests.put(m, req.toString());
                StandInServer.this.notifyAll();
            }
        }

        @Override
        public void processResponse(ResponseEvent ev) {
            Response r = ev.getResponse();
            CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
            synchronized (StandInServer.this) {
                lastResponses.put(r.getStatusCode(), r.toString());
            }
            if (!Request.INVITE.equals(cseq.getMethod())) return;
            callStatus = r.getStatusCode();
            Dialog d = ev.getDialog();
            if (r.getStatusCode() == 200 && d != null) {
                try {
                    Request ack = d.createAck(cseq.getSeqNumber());
                    retarget(ack);
                    d.sendAck(ack);
                } catch (Exception e) {
                    // The call is gone; nothing to acknowledge.
                }
            }
        }

        @Override
        public void processTimeout(TimeoutEvent ev) {
        }

        @Override
        public void processIOException(IOExceptionEvent ev) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent ev) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent ev) {
        }
    }
}
