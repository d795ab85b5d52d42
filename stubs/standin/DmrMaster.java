package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * STAND-IN for a DMR master server, which can't be had here. It is no part of the app: it lets
 * OdtpClient and HbpClient run against something real on this machine. JDK only; it listens on
 * 127.0.0.1 alone, one UDP port for ODTP ("REWIND01" frames) and one for HBP (Homebrew).
 *
 * It does: ODTP challenge / SHA-256(challenge + passphrase) login (a wrong answer gets a second
 * CHALLENGE, which the client takes as a refusal), keep-alive replies, subscriptions and
 * cancelling, relay of voice header / audio frames / terminator and embedded data; HBP RPTL ->
 * RPTACK + salt, RPTK with SHA-256(salt + passphrase) (MSTNAK when wrong), RPTC, RPTPING ->
 * MSTPONG, RPTCL, DMRD relay (MSTNAK to a peer it does not know, so that peer logs in again).
 * Group voice goes to ODTP sessions subscribed to the TG and to every other HBP peer; private
 * voice goes to the session subscribed to / logged in with that id (an HBP peer id of 9 digits
 * is the DMR id * 100 + an ESSID). HBP voice is also handed to ODTP sessions (AMBE taken from
 * the bursts). A call into 9990 (group or private) is not relayed: once it ends it is played
 * back to its caller unchanged (same source, destination and call type, one voice frame every
 * 60 ms). A peer silent for 20 s is dropped.
 * It does not: relay ODTP voice to HBP peers (that needs full DMR LC framing), route between
 * masters, time slots or colour codes, data calls, talker alias of its own, or any database.
 *
 * Run: java stubs/standin/DmrMaster.java ODTP_PORT HBP_PORT PASSPHRASE   (0 = any free port)
 */
public final class DmrMaster implements AutoCloseable {

    static final int PARROT = 9990;
    static final long TIMEOUT_MS = 20000, CALL_IDLE_MS = 1500, FRAME_MS = 60, PARROT_DELAY_MS = 1000;

    // ODTP packet types, as OdtpClient uses them.
    static final byte[] SIGN = "REWIND01".getBytes(StandardCharsets.US_ASCII);
    static final int KEEP_ALIVE = 0, CLOSE = 1, CHALLENGE = 2, AUTHENTICATION = 3;
    static final int PRIVATE_VOICE = 5, GROUP_VOICE = 7, SUBSCRIPTION = 0x0901, CANCELLING = 0x0902;
    static final int AUDIO_FRAME = 0x0920, VOICE_HEADER = 0x0921, VOICE_TERMINATOR = 0x0922, EMBEDDED_DATA = 0x0927;

    private final int odtpPortWanted, hbpPortWanted;
    private final byte[] pass;
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket odtpSock, hbpSock;
    private ScheduledExecutorService timer;
    private volatile boolean running;
    /** Where log lines go; main() prints them, tests may leave it quiet. */
    public volatile Consumer<String> log = s -> {};

    private final Map<SocketAddress, Odtp> odtp = new HashMap<>();
    private final Map<SocketAddress, Hbp> hbp = new HashMap<>();

    /** One call being received from a client. */
    static final class Call {
        final Object from; final int src, dst; final boolean priv;
        long last = System.currentTimeMillis();
        boolean odtpHeader;                         // ODTP receivers have had the voice header
        final List<byte[]> rec;                      // the parrot's recording, else null
        Call(Object from, int src, int dst, boolean priv) {
            this.from = from; this.src = src; this.dst = dst; this.priv = priv;
            rec = dst == PARROT ? new ArrayList<>() : null;
        }
    }

    static final class Odtp {
        final SocketAddress addr; int id; byte[] nonce; long nonceMs; boolean authed;
        long last = System.currentTimeMillis(); int seq, rtSeq;
        final Set<Long> subs = new HashSet<>(); Call call;
        Odtp(SocketAddress addr) { this.addr = addr; }
        boolean listens(int kind, int id) { return subs.contains(((long) kind << 32) | (id & 0xffffffffL)); }
    }

    static final class Hbp {
        final SocketAddress addr; final int id; final byte[] salt; int state; // 0 salt sent, 1 key ok, 2 connected
        String callsign = ""; long last = System.currentTimeMillis();
        final Map<Integer, Call> calls = new HashMap<>(); final Set<Integer> ended = new HashSet<>();
        Hbp(SocketAddress addr, int id, byte[] salt) { this.addr = addr; this.id = id; this.salt = salt; }
        boolean is(int dmrId) { return id == dmrId || (id > 0xFFFFFF && id / 100 == dmrId); }
    }

    public DmrMaster(int odtpPort, int hbpPort, String passphrase) {
        odtpPortWanted = odtpPort; hbpPortWanted = hbpPort;
        pass = passphrase.getBytes(StandardCharsets.UTF_8);
    }

    public synchronized DmrMaster start() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        odtpSock = new DatagramSocket(new InetSocketAddress(lo, odtpPortWanted));
        hbpSock = new DatagramSocket(new InetSocketAddress(lo, hbpPortWanted));
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "dmr-master-timer"); t.setDaemon(true); return t; });
        timer.scheduleAtFixedRate(this::sweep, 500, 500, TimeUnit.MILLISECONDS);
        listen(odtpSock, this::onOdtp, "odtp");
        listen(hbpSock, this::onHbp, "hbp");
        return this;
    }

    public int odtpPort() { return odtpSock.getLocalPort(); }
    public int hbpPort() { return hbpSock.getLocalPort(); }

    @Override public synchronized void close() {
        if (!running) return;
        running = false;
        for (Odtp s : odtp.values()) if (s.authed) odtpSend(s, CLOSE, new byte[0]);
        odtp.clear(); hbp.clear();
        timer.shutdownNow();
        odtpSock.close(); hbpSock.close();
    }

    interface Handler { void handle(SocketAddress from, byte[] data) throws Exception; }

    private void listen(DatagramSocket sock, Handler h, String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { sock.receive(p); } catch (Exception e) { break; }
                try {
                    synchronized (this) { h.handle(p.getSocketAddress(), Arrays.copyOf(buf, p.getLength())); }
                } catch (Exception e) { log.accept(name + ": " + e); }
            }
        }, "dmr-master-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- ODTP

    private void onOdtp(SocketAddress from, byte[] d) throws Exception {
        if (d.length < 18 || !Arrays.equals(Arrays.copyOf(d, 8), SIGN)) return;
        int cmd = le16(d, 8);
        byte[] body = Arrays.copyOfRange(d, 18, Math.min(d.length, 18 + le16(d, 16)));
        Odtp s = odtp.get(from);
        long now = System.currentTimeMillis();
        if (cmd == KEEP_ALIVE) {
            if (s == null) odtp.put(from, s = new Odtp(from));
            s.last = now;
            if (body.length >= 4) s.id = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (s.authed) odtpSend(s, KEEP_ALIVE, new byte[0]);
            // One challenge at a time: a second one tells the client its answer was refused.
            else if (s.nonce == null || now - s.nonceMs > 3000) challenge(s);
            return;
        }
        if (s == null) return;
        s.last = now;
        if (cmd == AUTHENTICATION && !s.authed && s.nonce != null) {
            byte[] want = MessageDigest.getInstance("SHA-256").digest(concat(s.nonce, pass));
            if (MessageDigest.isEqual(want, body)) {
                s.authed = true; s.nonce = null;
                log.accept("ODTP " + s.id + " logged in from " + from);
                odtpSend(s, KEEP_ALIVE, new byte[0]);
            } else {
                log.accept("ODTP " + s.id + " wrong passphrase");
                challenge(s);
            }
            return;
        }
        if (cmd == CLOSE) { endCall(s.call); odtp.remove(from); log.accept("ODTP " + s.id + " closed"); return; }
        if (!s.authed) return;
        switch (cmd) {
            case SUBSCRIPTION:
            case CANCELLING: {
                if (body.length < 8) return;
                ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                long key = ((long) b.getInt() << 32) | (b.getInt() & 0xffffffffL);
                if (cmd == SUBSCRIPTION) s.subs.add(key); else s.subs.remove(key);
                log.accept("ODTP " + s.id + (cmd == SUBSCRIPTION ? " +" : " -") + (key >>> 32) + ":" + (int) key);
                break;
            }
            case VOICE_HEADER: {
                if (body.length < 9) return;
                int dst = be24(body, 3), src = be24(body, 6);
                boolean priv = (body[0] & 0x3f) == 0x03;
                Call c = s.call;
                // The same call again (a repeated header) only refreshes it.
                if (c != null && c.src == src && c.dst == dst && c.priv == priv) { c.last = now; return; }
                endCall(c);
                s.call = c = new Call(s, src, dst, priv);
                log.accept("ODTP " + (priv ? "private " : "group ") + src + " -> " + dst);
                relayOdtp(c, VOICE_HEADER, body);
                break;
            }
            case AUDIO_FRAME:
            case EMBEDDED_DATA: {
                // Audio and embedded data (e.g. talker alias LCs) follow the header of the call.
                Call c = s.call;
                if (c == null) return;
                c.last = now;
                relayOdtp(c, cmd, body);
                break;
            }
            case VOICE_TERMINATOR:
                endCall(s.call); s.call = null;
                break;
            default: break;
        }
    }

    private void challenge(Odtp s) {
        s.nonce = new byte[16]; random.nextBytes(s.nonce); s.nonceMs = System.currentTimeMillis();
        odtpSend(s, CHALLENGE, s.nonce);
    }

    /** Passes one ODTP packet of a call on, or records it for the parrot. */
    private void relayOdtp(Call c, int cmd, byte[] body) {
        if (c.rec != null) { c.rec.add(concat(new byte[]{(byte) (cmd >> 8), (byte) cmd}, body)); return; }
        for (Odtp r : odtpTargets(c)) odtpSend(r, cmd, body);
    }

    private List<Odtp> odtpTargets(Call c) {
        List<Odtp> out = new ArrayList<>();
        for (Odtp r : odtp.values())
            if (r.authed && r != c.from && (c.priv ? r.listens(PRIVATE_VOICE, c.dst) || r.id == c.dst
                    || (r.id > 0xFFFFFF && r.id / 100 == c.dst) : r.listens(GROUP_VOICE, c.dst))) out.add(r);
        return out;
    }

    private void odtpSend(Odtp s, int cmd, byte[] body) {
        boolean burst = cmd >= 0x0910 && cmd <= EMBEDDED_DATA;
        ByteBuffer b = ByteBuffer.allocate(18 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (s) {
            b.put(SIGN).putShort((short) cmd).putShort((short) (cmd >= 0x0910 && cmd <= AUDIO_FRAME ? 1 : 0))
                    .putInt(burst ? ++s.rtSeq : ++s.seq).putShort((short) body.length).put(body);
        }
        send(odtpSock, s.addr, b.array());
    }

    // ---------------------------------------------------------------- HBP

    private void onHbp(SocketAddress from, byte[] d) throws Exception {
        String tag = new String(d, 0, Math.min(d.length, 7), StandardCharsets.US_ASCII);
        Hbp p = hbp.get(from);
        long now = System.currentTimeMillis();
        if (p != null) p.last = now;
        if (tag.startsWith("RPTL") && d.length >= 8) {
            // A repeated RPTL before RPTK gets the same salt again.
            if (p == null || p.state != 0 || p.id != be32(d, 4)) {
                byte[] salt = new byte[4]; random.nextBytes(salt);
                hbp.put(from, p = new Hbp(from, be32(d, 4), salt));
            }
            send(hbpSock, from, concat(ascii("RPTACK"), p.salt));
        } else if (tag.startsWith("DMRD")) {
            if (p == null || p.state != 2) { if (d.length >= 15) nak(from, be32(d, 11)); return; }
            if (d.length >= 53) dmrd(p, d);
        } else if (tag.startsWith("RPTPING")) {
            if (p == null || p.state != 2) nak(from, d.length >= 11 ? be32(d, 7) : 0);
            else send(hbpSock, from, concat(ascii("MSTPONG"), be32(p.id)));
        } else if (tag.startsWith("RPTCL")) {
            if (p != null) { hbp.remove(from); log.accept("HBP " + p.id + " closed"); }
        } else if (tag.startsWith("RPTK") && d.length >= 40) {
            if (p == null || p.state != 0 || be32(d, 4) != p.id) { nak(from, be32(d, 4)); return; }
            byte[] want = MessageDigest.getInstance("SHA-256").digest(concat(p.salt, pass));
            if (MessageDigest.isEqual(want, Arrays.copyOfRange(d, 8, 40))) {
                p.state = 1;
                send(hbpSock, from, concat(ascii("RPTACK"), be32(p.id)));
            } else {
                log.accept("HBP " + p.id + " wrong passphrase");
                hbp.remove(from);
                nak(from, p.id);
            }
        } else if (tag.startsWith("RPTC") && d.length >= 8) {
            if (p == null || p.state == 0 || be32(d, 4) != p.id) { nak(from, be32(d, 4)); return; }
            p.state = 2;
            p.callsign = new String(d, 8, Math.min(8, d.length - 8), StandardCharsets.US_ASCII).trim();
            log.accept("HBP " + p.id + " " + p.callsign + " connected from " + from);
            send(hbpSock, from, concat(ascii("RPTACK"), be32(p.id)));
        }
    }

    private void nak(SocketAddress to, int id) { send(hbpSock, to, concat(ascii("MSTNAK"), be32(id))); }

    /** One DMRD packet from a connected peer: byte 15 = slot 0x80, private 0x40, frame type 0x30, data type / voice seq 0x0f. */
    private void dmrd(Hbp p, byte[] d) {
        int bits = d[15] & 0xff, frameType = (bits >> 4) & 3, dtype = bits & 0x0f, stream = be32(d, 16);
        boolean terminator = frameType == 2 && dtype == 2;
        Call c = p.calls.get(stream);
        if (c == null) {
            if (terminator || p.ended.contains(stream)) return;
            c = new Call(p, be24(d, 5), be24(d, 8), (bits & 0x40) != 0);
            p.calls.put(stream, c);
            log.accept("HBP " + (c.priv ? "private " : "group ") + c.src + " -> " + c.dst);
        }
        c.last = System.currentTimeMillis();
        if (c.rec != null) c.rec.add(d.clone());
        else {
            for (Hbp r : hbp.values())
                if (r != p && r.state == 2 && (!c.priv || r.is(c.dst))) send(hbpSock, r.addr, d);
            // The same voice for ODTP listeners: a header, the three AMBE frames of each burst.
            if (frameType == 0 || frameType == 1) {
                if (!c.odtpHeader) { c.odtpHeader = true; for (Odtp r : odtpTargets(c)) odtpSend(r, VOICE_HEADER, odtpHeader(c)); }
                byte[] ambe = ambeOf(d);
                for (Odtp r : odtpTargets(c)) odtpSend(r, AUDIO_FRAME, ambe);
            }
        }
        if (terminator) { p.calls.remove(stream); p.ended.add(stream); endCall(c); }
    }

    static byte[] odtpHeader(Call c) {
        byte[] h = new byte[12];
        h[0] = (byte) (c.priv ? 0x03 : 0x00);
        h[3] = (byte) (c.dst >> 16); h[4] = (byte) (c.dst >> 8); h[5] = (byte) c.dst;
        h[6] = (byte) (c.src >> 16); h[7] = (byte) (c.src >> 8); h[8] = (byte) c.src;
        return h;
    }

    /** The 216 AMBE bits of a DMRD burst: burst bits 0-107 and 156-263, around the 48-bit middle. */
    static byte[] ambeOf(byte[] d) {
        byte[] out = new byte[27];
        for (int i = 0; i < 216; i++) {
            int j = 160 + (i < 108 ? i : i + 48);   // burst starts at byte 20 = bit 160
            if (((d[j >> 3] >> (7 - (j & 7))) & 1) != 0) out[i >> 3] |= (byte) (1 << (7 - (i & 7)));
        }
        return out;
    }

    // ---------------------------------------------------------------- calls, parrot, timeouts

    /** A call is over: ODTP listeners get the terminator, a parrot recording is played back. */
    private void endCall(Call c) {
        if (c == null) return;
        if (c.rec != null) { parrot(c); return; }
        if (c.from instanceof Odtp || c.odtpHeader) for (Odtp r : odtpTargets(c)) odtpSend(r, VOICE_TERMINATOR, new byte[0]);
    }

    private void parrot(Call c) {
        if (c.rec.isEmpty()) return;
        log.accept("parrot: playing " + c.rec.size() + " packets back to " + c.src);
        long t = PARROT_DELAY_MS;
        if (c.from instanceof Odtp s) {
            for (byte[] r : c.rec) {
                int cmd = ((r[0] & 0xff) << 8) | (r[1] & 0xff);
                if (cmd == AUDIO_FRAME) t += FRAME_MS;
                later(t, () -> odtpSend(s, cmd, Arrays.copyOfRange(r, 2, r.length)));
            }
            later(t + FRAME_MS, () -> odtpSend(s, VOICE_TERMINATOR, new byte[0]));
        } else {
            Hbp p = (Hbp) c.from;
            byte[] stream = be32(random.nextInt());
            int seq = 0;
            for (byte[] r : c.rec) {
                byte[] out = r.clone();
                System.arraycopy(stream, 0, out, 16, 4);
                out[4] = (byte) seq++;
                int frameType = (out[15] >> 4) & 3;
                if (frameType == 0 || frameType == 1) t += FRAME_MS;
                later(t, () -> send(hbpSock, p.addr, out));
            }
        }
    }

    private void later(long ms, Runnable r) {
        try { timer.schedule(() -> { synchronized (this) { if (running) r.run(); } }, ms, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) { }
    }

    /** Every 0.5 s: ends calls with no frames for 1.5 s and drops peers silent for 20 s. */
    private synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Iterator<Odtp> it = odtp.values().iterator(); it.hasNext(); ) {
            Odtp s = it.next();
            if (s.call != null && now - s.call.last > CALL_IDLE_MS) { endCall(s.call); s.call = null; }
            if (now - s.last > TIMEOUT_MS) { it.remove(); log.accept("ODTP " + s.id + " timed out"); }
        }
        for (Iterator<Hbp> it = hbp.values().iterator(); it.hasNext(); ) {
            Hbp p = it.next();
            for (Iterator<Map.Entry<Integer, Call>> ci = p.calls.entrySet().iterator(); ci.hasNext(); ) {
                Map.Entry<Integer, Call> e = ci.next();
                if (now - e.getValue().last > CALL_IDLE_MS) { ci.remove(); p.ended.add(e.getKey()); endCall(e.getValue()); }
            }
            if (p.ended.size() > 64) p.ended.clear();
            if (now - p.last > TIMEOUT_MS) { it.remove(); log.accept("HBP " + p.id + " timed out"); }
        }
    }

    // ---------------------------------------------------------------- bytes

    private void send(DatagramSocket sock, SocketAddress to, byte[] data) {
        try { sock.send(new DatagramPacket(data, data.length, to)); } catch (Exception e) { log.accept("send: " + e.getMessage()); }
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
    static int le16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    static int be24(byte[] b, int o) { return ((b[o] & 0xff) << 16) | ((b[o + 1] & 0xff) << 8) | (b[o + 2] & 0xff); }
    static int be32(byte[] b, int o) { return ((b[o] & 0xff) << 24) | be24(b, o + 1); }
    static byte[] be32(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/standin/DmrMaster.java ODTP_PORT HBP_PORT PASSPHRASE");
            System.exit(2);
        }
        DmrMaster m = new DmrMaster(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        m.log = System.out::println;
        m.start();
        System.out.println("DMR master stand-in on 127.0.0.1: ODTP udp " + m.odtpPort() + ", HBP udp " + m.hbpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(m::close));
        Thread.currentThread().join();
    }
}
