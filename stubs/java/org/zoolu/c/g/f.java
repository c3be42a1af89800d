// Stand-in for the bundled SIP library's provider: one UDP transport on its own JAIN-SIP stack,
// which does the parsing, transactions and dialogs; the library's own transport is not rebuilt.
package org.zoolu.c.g;

import gov.nist.core.StackLogger;
import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.stack.HopImpl;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.f.e;

public class f implements SipListener {
    public static final HeaderFactory H = new HeaderFactoryImpl();
    public static final AddressFactory A = new AddressFactoryImpl();
    public static final MessageFactory M = new MessageFactoryImpl();
    static final Random RND = new SecureRandom();
    static final AtomicInteger STACKS = new AtomicInteger();

    /** Receives a client transaction's responses; r is null when it times out. */
    public interface T {
        void z(ClientTransaction t, e r);
    }

    public final String ip;
    public final int port;
    public final SipProvider sp;
    /** In-dialog requests go to the call registered under their Call-ID. */
    public final Map<String, g> calls = new ConcurrentHashMap<>();
    final Map<String, g> methods = new ConcurrentHashMap<>();
    final SipStackImpl stack;
    final Timer timer = new Timer(true);
    volatile org.zoolu.c.a.b proxy;

    public f(String ip, int port) {
        this.ip = ip;
        this.port = port;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "zoolu-" + STACKS.incrementAndGet());
        p.setProperty("javax.sip.ROUTER_PATH", R.class.getName());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", Q.class.getName());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        p.setProperty("gov.nist.javax.sip.CONGESTION_CONTROL_TIMEOUT", "0");
        try {
            stack = new SipStackImpl(p);
            ((R) stack.getRouter()).p = this;
            // Bound on all interfaces, so loopback peers are reached from and answered on 127.0.0.1.
            sp = stack.createSipProvider(stack.createListeningPoint("0.0.0.0", port, ListeningPoint.UDP));
            sp.addSipListener(this);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    /** Client transaction T1 in ms, from the system property sip.t1. */
    public static int t1() {
        return Integer.getInteger("sip.t1", 500);
    }

    public final void a(c method, g listener) {
        if (listener == null) methods.remove(method.m);
        else methods.put(method.m, listener);
    }

    public final void a(org.zoolu.c.a.b proxy) {
        this.proxy = proxy;
    }

    public final void a() {
        timer.cancel();
        sp.removeSipListener(this);
        EventScanner es = stack.getEventScanner();
        // JAIN-SIP's UDP processor cannot stop before its thread has started; retry until it has.
        for (int i = 0; i < 100; i++) {
            try {
                stack.stop();
                break;
            } catch (NullPointerException x) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        // The stopped event thread only ends after one more event.
        if (es != null) es.addEvent(new EventWrapper(new EventObject(sp), null));
    }

    public final String b(String user) {
        return (user == null || user.isEmpty() ? "" : user + "@") + ip + ":" + port;
    }

    public final String f() {
        return Long.toHexString(RND.nextLong() & Long.MAX_VALUE) + "@" + ip;
    }

    public static String g() {
        return Integer.toHexString(RND.nextInt() & Integer.MAX_VALUE);
    }

    public static long e() {
        return 1;
    }

    public final void sendMessage(e m) {
        try {
            if (m.msg instanceof Response) {
                if (m.st != null) m.st.sendResponse((Response) m.msg);
                else sp.sendResponse((Response) m.msg);
            } else {
                sp.sendRequest((Request) m.msg);
            }
        } catch (Exception x) {
        }
    }

    public final ViaHeader via() {
        try {
            ViaHeader v = H.createViaHeader(ip, port, ListeningPoint.UDP, "z9hG4bK" + g() + g());
            v.setRPort();
            return v;
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    public static SipURI uri(org.zoolu.c.a.b u) {
        try {
            return (SipURI) A.createURI(u.toString());
        } catch (Exception x) {
            throw new IllegalArgumentException(u.toString(), x);
        }
    }

    public static Address addr(org.zoolu.c.a.a a) {
        try {
            return A.createAddress(a.toString());
        } catch (Exception x) {
            throw new IllegalArgumentException(a.toString(), x);
        }
    }

    /** Sends the request in a new client transaction whose responses go to t. */
    public final ClientTransaction send(e req, T t) throws SipException {
        ClientTransaction ct = sp.getNewClientTransaction((Request) req.msg);
        ct.setRetransmitTimer(t1());
        ct.setApplicationData(t);
        ct.sendRequest();
        return ct;
    }

    /** Answers a 401/407 challenge to ct with a digest, resent in a new transaction. */
    public final ClientTransaction auth(e resp, ClientTransaction ct, String user, String pass) throws SipException {
        UserCredentials uc = new UserCredentials() {
            public String getUserName() { return user; }
            public String getPassword() { return pass; }
            public String getSipDomain() { return ip; }
        };
        ClientTransaction n = stack.getAuthenticationHelper((t, realm) -> uc, H)
                .handleChallenge((Response) resp.msg, ct, sp, 5);
        n.setRetransmitTimer(t1());
        n.setApplicationData(ct.getApplicationData());
        n.sendRequest();
        return n;
    }

    public final TimerTask later(Runnable r, long ms) {
        TimerTask t = new TimerTask() {
            public void run() { r.run(); }
        };
        try {
            timer.schedule(t, ms);
        } catch (IllegalStateException x) {
        }
        return t;
    }

    public void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        String method = r.getMethod();
        e m = new e(r);
        m.st = ev.getServerTransaction();
        try {
            if (m.st == null && !Request.ACK.equals(method)) m.st = sp.getNewServerTransaction(r);
        } catch (Exception x) {
            return;
        }
        g l = calls.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
        if (l == null) l = methods.get(method);
        if (l != null) l.a(this, m);
        else if (!Request.ACK.equals(method)) {
            boolean dialog = method.equals(Request.BYE) || method.equals(Request.CANCEL) || method.equals(Request.INFO);
            sendMessage(org.zoolu.c.f.f.a(m, dialog ? 481 : 405, null, null));
        }
    }

    public void processResponse(ResponseEvent ev) {
        ClientTransaction ct = ev.getClientTransaction();
        if (ct != null && ct.getApplicationData() instanceof T) ((T) ct.getApplicationData()).z(ct, new e(ev.getResponse()));
    }

    public void processTimeout(TimeoutEvent ev) {
        ClientTransaction ct = ev.getClientTransaction();
        if (!ev.isServerTransaction() && ct != null && ct.getApplicationData() instanceof T) ((T) ct.getApplicationData()).z(ct, null);
    }

    public void processIOException(IOExceptionEvent ev) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    public void processDialogTerminated(DialogTerminatedEvent ev) {
    }

    /** Sends every request to the outbound proxy when one is set, else by Route or request URI. */
    public static final class R implements Router {
        volatile f p;

        public R(SipStack s, String outboundProxy) {
        }

        public Hop getOutboundProxy() {
            org.zoolu.c.a.b x = p == null ? null : p.proxy;
            return x == null ? null : hop(uri(x));
        }

        public Hop getNextHop(Request r) {
            Hop h = getOutboundProxy();
            if (h != null) return h;
            RouteHeader rt = (RouteHeader) r.getHeader(RouteHeader.NAME);
            return hop((SipURI) (rt != null ? rt.getAddress().getURI() : r.getRequestURI()));
        }

        public ListIterator getNextHops(Request r) {
            return null;
        }

        static Hop hop(SipURI u) {
            return new HopImpl(u.getHost(), u.getPort() > 0 ? u.getPort() : 5060, ListeningPoint.UDP);
        }
    }

    /** Keeps the stack's logging silent. */
    public static final class Q implements StackLogger {
        public void logStackTrace() {}
        public void logStackTrace(int l) {}
        public int getLineCount() { return 0; }
        public void logException(Throwable t) {}
        public void logDebug(String s) {}
        public void logDebug(String s, Exception x) {}
        public void logTrace(String s) {}
        public void logFatalError(String s) {}
        public void logError(String s) {}
        public boolean isLoggingEnabled() { return false; }
        public boolean isLoggingEnabled(int l) { return false; }
        public void logError(String s, Exception x) {}
        public void logWarning(String s) {}
        public void logInfo(String s) {}
        public void disableLogging() {}
        public void enableLogging() {}
        public void setBuildTimeStamp(String s) {}
        public void setStackProperties(Properties p) {}
        public String getLoggerName() { return "zoolu"; }
    }
}
