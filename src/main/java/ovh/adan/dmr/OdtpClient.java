/*
 * Runs a UDP client that logs in to a server using a little-endian framed protocol, keeps the
 * session alive, and translates voice between that protocol and 53-byte DMRD packets. runOnce owns
 * the socket and receive loop on its caller's thread. It answers the SHA-256 challenge, treats the
 * first keep-alive reply as login, and routes header, audio and terminator frames through
 * rxHeader, rxAudio and rxEnd into onDmrd. sendDmrd converts the other way on the caller's thread.
 * Talkgroup and scan changes run on a single-thread executor, and send numbers packets under lock
 * so these threads can share the socket.
 */
package ovh.adan.dmr;

import android.net.Network;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Cliente ODTP.
 *
 * Encapsula las partes que difieren del formato DMRD clásico:
 *   1) cabecera LE (sign/cmd/flags/seq/bodyLen);
 *   2) subscripciones por TG, enviadas como delta respecto a lo ya suscrito;
 *   3) ráfagas de audio con 3 tramas AMBE de 9 octetos (216 b), convertidas
 *      a/desde los 33 octetos de DMRD.
 *
 * El alias del interlocutor llega en EMBEDDED_DATA (0x0927).
 */
public final class OdtpClient implements NetClient {

    public static final Companion Companion = new Companion();

    private final String host;
    private final int port;
    private final String passphrase;
    private final int login;
    private final int radioId;
    private final Network network;
    private final Function1 onStatus;
    private final Function1 onLog;
    private final Function1 onDmrd;

    @Override public boolean getConnected() { return connected; }
    @Override public boolean getEverConnected() { return everConnected; }
    @Override public boolean getAuthRejected() { return authRejected; }

    private volatile boolean running;
    private volatile boolean connected = false;
    private volatile boolean everConnected = false;
    private volatile boolean authRejected = false;
    private volatile DatagramSocket socket;
    private volatile InetAddress addr;

    /**
     * Both counters are pre-incremented in send, so the first packet of each kind carries 1.
     */
    private int seq = 0;       // contador de control
    private int rtSeq = 0;     // contador de ráfaga

    // Escucha (MT): tramas ODTP → DMRD.
    private int rxStream = 0;
    /**
     * Index of the next audio frame in the current received call; it restarts at 0 with each new
     * header.
     */
    private int rxPos = 0;
    private int rxSrc;
    private int rxDst;
    /**
     * A received header is private when the low six bits of its first byte equal 3.
     */
    private boolean rxPriv = false;
    // Llamada en curso; una cabecera tras 1 s sin tramas abre otra.
    private DmrVoice.VoiceStream rxVoice = null;
    /**
     * Time of the last header or audio frame; rxHeader compares against it to apply the one-second
     * rule.
     */
    private long rxFrameMs = 0;

    /**
     * Stream id whose voice header was last sent, or -1 when none is open; it makes the header go
     * out only once per stream.
     */
    private int txStream = -1;

    private volatile int tg;
    /**
     * Replaced as a whole by setScan rather than modified, and read by resubscribe on another
     * thread.
     */
    private volatile Set<Integer> scan;
    /**
     * Group ids last sent to the server as subscribed; resubscribe diffs against it and replaces
     * it.
     */
    private Set<Integer> subscribed = Collections.emptySet();
    private final TalkerAlias alias = new TalkerAlias();

    /**
     * Guards only the two sequence counters and packet assembly in send.
     */
    private final Object lock = new Object();

    private final ExecutorService io =
            Executors.newSingleThreadExecutor();
    private void runAsync(Function0 r) {
        // Once stop has shut the executor down, later requests are rejected and silently dropped.
        try { io.execute(new CallbackRunnable(3, r)); } catch (RejectedExecutionException ignored) {}
    }

    public OdtpClient(
            String host, int port, String passphrase, int login, int radioId,
            int initialTg, Network network, Function1 onStatus, Function1 onLog,
            Function1 onDmrd
    ) {
        this.host = host; this.port = port; this.passphrase = passphrase;
        this.login = login; this.radioId = radioId; this.network = network;
        this.onStatus = onStatus; this.onLog = onLog; this.onDmrd = onDmrd;
        this.tg = initialTg;
        // The scan set is taken from AppState at construction; later changes arrive only through
        // setScan.
        this.scan = AppState.INSTANCE.getScanTgs();
    }

    private static final byte[] SIGN = "REWIND01".getBytes(StandardCharsets.UTF_8);
    private static final int CLOSE = 1, CHALLENGE = 2, AUTHENTICATION = 3;
    private static final int GROUP_VOICE = 7, PRIVATE_VOICE = 5;
    private static final int SUBSCRIPTION = 0x0901, CANCELLING = 0x0902;
    private static final int OPEN_TERMINAL = 0x21, KEEP_ALIVE = 0;
    private static final int DATA_BASE = 0x0910, AUDIO_FRAME = 0x0920;
    private static final int VOICE_HEADER = 0x0921, VOICE_TERMINATOR = 0x0922;
    private static final int EMBEDDED_DATA = 0x0927;

    /** Conecta y atiende; sale al cortarse la conexión. */
    @Override
    public void runOnce() {
        // Calls may block for a long time; it returns on close, password rejection, a deadline, a
        // socket error or stop.
        running = true; connected = false;
        long lastHelloMs = 0, lastRxMs, started;
        try {
            // Socket UDP ligado a la red indicada (API 22+); sin ella basta
            // el enrutamiento normal.
            InetAddress a = null;
            // Resolution goes through the given network when there is one; if that yields nothing
            // or there is no network, the default resolver is used.
            if (Build.VERSION.SDK_INT >= 21 && network != null) a = network.getByName(host);
            addr = (a != null) ? a : InetAddress.getByName(host);
            DatagramSocket s = new DatagramSocket();
            if (Build.VERSION.SDK_INT >= 22 && network != null) {
                try { network.bindSocket(s); }
                catch (Exception e) { onLog.invoke("bind red: " + e.getMessage()); }
            }
            // The one-second receive timeout makes the loop wake at least once a second to send
            // keep-alives and check deadlines even when nothing arrives.
            s.setSoTimeout(1000);
            socket = s;

            onStatus.invoke("conectando…");
            started = System.currentTimeMillis();
            lastRxMs = started;
            // 1 si ya se respondió a un reto desde la última conexión
            int challenges = 0;
            byte[] buf = new byte[2048];

            while (running) {
                long now = System.currentTimeMillis();

                // Keep-alive cada 1,5 s hasta autenticar, cada 5 s después.
                if (now - lastHelloMs > (connected ? 5000 : 1500)) {
                    lastHelloMs = now;
                    send(KEEP_ALIVE, hello());
                }
                // Hard-deadline: ni el trafico RX puede alargar el login
                // indefinidamente — si no llega CONECTADO a tiempo se sale.
                boolean armed = true;
                // The login clock runs from started, which incoming traffic does not move, so
                // login gives up after 8 s. Once connected, only 12 s without any valid packet
                // ends the loop.
                if (!connected && now - started > 8000) { onLog.invoke("ODTP: login >8s -> reconectar"); armed = false; }
                else if (connected && now - lastRxMs > 12000) { onLog.invoke("ODTP: sin respuesta 12s -> reconectar"); armed = false; }
                if (!armed) break;
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(pkt);
                } catch (SocketTimeoutException ste) {
                    continue;
                } catch (Exception e) {
                    if (running) onLog.invoke("rx: " + e.getMessage());
                    break;
                }
                byte[] data = Arrays.copyOf(buf, pkt.getLength());
                // Packets shorter than the 18-byte header, or whose first 8 bytes differ from
                // SIGN, are dropped. Header layout: sign 0–7, cmd 8–9, flags 10–11, sequence
                // 12–15, body length 16–17.
                if (data.length < 18 || !Arrays.equals(Arrays.copyOfRange(data, 0, 8), SIGN)) continue;
                // For example, bytes 0x20 0x09 at offset 8 give 0x0920, an audio frame.
                int cmd = Companion.readUInt16LE(data, 8);
                int bodyLen = Companion.readUInt16LE(data, 16);
                // A declared body length longer than the packet is cut to the bytes actually
                // received.
                byte[] body = Arrays.copyOfRange(data, 18, Math.min(data.length, 18 + bodyLen));
                // Only packets that pass the signature check count as traffic for the 12-second
                // silence deadline.
                lastRxMs = now;

                switch (cmd) {
                    case CLOSE:
                        onLog.invoke("ODTP: la red cerró la sesión");
                        return;
                    case CHALLENGE: {
                        // Reto con sesión activa = pasarela reiniciada: re-autenticar.
                        // Un segundo reto sin conectar = contraseña rechazada.
                        if (connected) {
                            // The login deadline counts again from this challenge.
                            connected = false; started = now;
                            onLog.invoke("ODTP: sesión nueva en la pasarela, re-autenticando");
                        } else if (challenges != 0) {
                            authRejected = true;
                            onLog.invoke("ODTP: contraseña rechazada");
                            return;
                        }
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] pass = passphrase.getBytes(StandardCharsets.UTF_8);
                        // The response is SHA-256 over the challenge body followed by the UTF-8
                        // passphrase.
                        byte[] resp = md.digest(concat(body, pass));
                        send(AUTHENTICATION, resp);
                        challenges = 1;
                        break;
                    }
                    case KEEP_ALIVE:
                        // A keep-alive received before login is taken as acceptance; later ones
                        // only refresh lastRxMs.
                        if (!connected) {
                            connected = true; everConnected = true;
                            AppState s0 = AppState.INSTANCE; s0.setConnected(true); s0.setAuthRejected(false);
                            onStatus.invoke("CONECTADO");
                            onLog.invoke("ODTP: dentro como " + (login >= 100000000 ? login : radioId) + ", TG " + tg);
                            // Voz privada dirigida al propio ID.
                            send(SUBSCRIPTION, sub(PRIVATE_VOICE, radioId));
                            // Clearing the remembered set first makes resubscribe send
                            // SUBSCRIPTION for every wanted group, because after a new login the
                            // server holds none of them.
                            subscribed = Collections.emptySet();
                            resubscribe();
                            challenges = 0;
                        }
                        break;
                    case VOICE_HEADER:
                        rxHeader(body); break;
                    case AUDIO_FRAME:
                        rxAudio(body); break;
                    case VOICE_TERMINATOR:
                        rxEnd(); break;
                    case EMBEDDED_DATA: {
                        // Alias del interlocutor: se confirma de inmediato si
                        // AppState ya muestra a este mismo origen.
                        String aName = alias.feed(body);
                        if (aName != null) {
                            AppState state = AppState.INSTANCE;
                            // If the source shown in AppState matches the current call, the alias
                            // is confirmed with gotRxAlias; otherwise it is only stored with
                            // setRxAlias.
                            if (state.getRxSrc() == rxSrc) state.gotRxAlias(aName);
                            else state.setRxAlias(aName);
                        }
                        break;
                    }
                    default: break;
                }
            }
        } catch (Exception e) {
            onLog.invoke("fatal: " + e.getMessage());
        } finally {
            // Clearing the socket field makes any later send return false until the next runOnce
            // creates a new one.
            connected = false; AppState.INSTANCE.setConnected(false);
            try { DatagramSocket s = socket; if (s != null) s.close(); } catch (Exception ignored) {}
            socket = null;
        }
    }

    /**
     * DMRD → trama ODTP: cabecera de voz (0x0921), ráfagas de audio con sus
     * 3 AMBE (0x0920) y terminador (0x0922).
     */
    @Override
    public boolean sendDmrd(byte[] p) {
        // Packets are needed at full 53-byte length because the burst is read from bytes 20 to 52.
        // Nothing is sent while logged out, and false is returned.
        if (!getConnected() || p.length < 53) return false;
        int byte15 = p[15] & 0xff;
        // Byte 15 holds the private flag in bit 6, frame type in bits 4–5 and data type in the low
        // nibble. For example, 0x61 gives private, frame type 2, data type 1: a voice header.
        int frameType = (byte15 >> 4) & 0x03;
        int dtype = byte15 & 0x0f;
        boolean priv = (byte15 & 0x40) != 0;
        // The stream id, like the 24-bit source at byte 5 and destination at byte 8, is read
        // big-endian.
        int streamId = Companion.readInt32(p, 16);

        if (frameType == 2 && dtype == 1) { // cabecera de voz
            if (streamId != txStream) {
                txStream = streamId;
                byte[] oh = new byte[12];
                // The header body is 12 bytes: flag byte 0, destination in bytes 3–5 and source in
                // bytes 6–8, matching what rxHeader parses.
                oh[0] = (byte) (priv ? 0x03 : 0x00);
                Companion.writeUInt24(oh, 3, Companion.readUInt24(p, 8));  // dst
                Companion.writeUInt24(oh, 6, Companion.readUInt24(p, 5));  // src
                send(VOICE_HEADER, oh);
            }
            return true;
        }
        if (frameType == 2 && dtype == 2) { // terminador: se manda tres veces
            txStream = -1;
            boolean ok = send(VOICE_TERMINATOR, new byte[0]);
            // The two repeats add 40 ms of blocking for the caller. The result is true if any of
            // the three sends succeeded.
            for (int i = 0; i < 2; i++) {
                try { Thread.sleep(20); } catch (InterruptedException ignored) {}
                ok = send(VOICE_TERMINATOR, new byte[0]) || ok;
            }
            return ok;
        }
        // Frames that are neither a voice header nor a terminator, and whose frame type is not 0
        // or 1, are accepted without sending anything.
        if (frameType != 0 && frameType != 1) return true;
        // tramas burst con audio
        byte[][] a = DmrVoice.INSTANCE.extractAmbeFrames(Arrays.copyOfRange(p, 20, 53));
        // The three extracted AMBE frames are joined in order into one audio body.
        byte[] body = concat(concat(a[0], a[1]), a[2]);
        return send(AUDIO_FRAME, body);
    }

    private void rxHeader(byte[] body) {
        if (body.length < 9) return;
        int dst = Companion.readUInt24(body, 3), src = Companion.readUInt24(body, 6);
        boolean priv = ((body[0] & 0x3f) == 0x03);
        // Misma llamada salvo que cambie origen/destino o pase 1 s sin tramas.
        if (rxStream != 0 && src == rxSrc && dst == rxDst && System.currentTimeMillis() - rxFrameMs < 1000L) return;
        rxFrameMs = System.currentTimeMillis();
        // The local stream id is random and used only to tag the DMRD packets passed to onDmrd.
        rxStream = ThreadLocalRandom.current().nextInt();
        rxSrc = src; rxDst = dst; rxPriv = priv; rxPos = 0;
        alias.reset();
        // The previous caller's alias is cleared so it is not shown against the new source.
        AppState.INSTANCE.setRxAlias("");
        rxVoice = new DmrVoice.VoiceStream(dst, src, priv);
        emit(rxVoice.getHeader().getFrameType(), rxVoice.getHeader().getDtypeVseq(), rxVoice.getHeader().getBurst());
    }

    private void rxAudio(byte[] ambe) {
        DmrVoice.VoiceStream v = rxVoice;
        // Audio that arrives with no open call is dropped, and so is a body shorter than 27 bytes.
        // Only the first 27 bytes are used.
        if (ambe.length < 27 || rxStream == 0 || v == null) return; // sin cabecera: se ignora
        rxFrameMs = System.currentTimeMillis();
        DmrVoice.VBurst b = v.voice(rxPos, DmrVoice.INSTANCE.ambe27ToBits(Arrays.copyOf(ambe, 27)));
        // The position passed to voice starts at 0, while emit sees the incremented value. The
        // first audio frame therefore gets sequence 1, after the header's 0.
        rxPos++;
        emit(b.getFrameType(), b.getDtypeVseq(), b.getBurst());
    }

    private void rxEnd() {
        DmrVoice.VoiceStream v = rxVoice;
        if (rxStream == 0 || v == null) return;
        emit(v.getTerminator().getFrameType(), v.getTerminator().getDtypeVseq(), v.getTerminator().getBurst());
        // Clearing the stream makes further audio and terminators no-ops until the next header.
        rxStream = 0; rxVoice = null;
    }

    private void emit(int frame, int dtype, byte[] burst33) {
        String callType = rxPriv ? "unit" : "group";
        // rxPos & 0xff keeps the sequence within one byte, so it wraps to 0 after 255. Private
        // calls are labelled "unit" and all others "group".
        onDmrd.invoke(new HbpClient.DmrdInfo(rxPos & 0xff, rxSrc, rxDst, login, 2, callType, frame, dtype, rxStream, burst33));
    }

    // ---- Subscripciones por TG ----

    /**
     * Omni-escucha: el TG fijo ∪ el grupo de barrido ∪ el prioritario. Solo se
     * manda el delta: CANCELLING para lo que sobra, SUBSCRIPTION para lo nuevo.
     */
    private synchronized void resubscribe() {
        // Before login nothing is sent. The keep-alive handler calls this again once connected, so
        // earlier changes are not lost.
        if (!getConnected()) return;
        // Example: previously subscribed {91, 214, 9}, scan {214, 2141}, tg 91 and no priority
        // group give target {214, 2141, 91}. That sends CANCELLING for 9 and SUBSCRIPTION for
        // 2141.
        LinkedHashSet<Integer> target = new LinkedHashSet<>(scan);
        target.add(tg);
        int prio = AppState.INSTANCE.getPriTg();
        if (prio > 0) target.add(prio);
        Set<Integer> removed = new LinkedHashSet<>(subscribed);
        removed.removeAll(target);
        for (int id : removed)
            send(CANCELLING, sub(GROUP_VOICE, id));
        Set<Integer> added = new LinkedHashSet<>(target);
        added.removeAll(subscribed);
        for (int id : added)
            send(SUBSCRIPTION, sub(GROUP_VOICE, id));
        // synchronized keeps the receive thread and the io thread from interleaving this
        // read-diff-replace of subscribed.
        subscribed = target;
    }

    @Override public void setTalkgroup(int talkgroup) {
        // Non-positive ids and the talkgroup already in use are ignored.
        if (talkgroup <= 0 || talkgroup == tg) return;
        onLog.invoke("ODTP: TG " + tg + " -> " + talkgroup + " (sin transmitir)");
        tg = talkgroup;
        // The resubscription is handed to the io executor rather than run on the caller's thread.
        runAsync(new OdtpSource(this, 1));
    }

    @Override public void setScan(Set<Integer> talkgroups) {
        scan = talkgroups;
        runAsync(new OdtpSource(this, 0));
    }

    // ---- Bajo nivel ----

    private byte[] hello() {
        byte[] agent = "ADN PoC 0.8.62-lite".getBytes(StandardCharsets.UTF_8);
        // The body holds the 4-byte little-endian id, then OPEN_TERMINAL, then the agent text. The
        // login is used as the id when it is at least 100,000,000; otherwise radioId is used.
        return ByteBuffer.allocate(4 + 1 + agent.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(login >= 100_000_000 ? login : radioId)
                .put((byte) OPEN_TERMINAL)
                .put(agent)
                .array();
    }

    private boolean send(int cmd, byte[] body) {
        DatagramSocket s = socket; InetAddress a = addr;
        if (s == null || a == null) return false;
        int n;
        byte[] pkt;
        synchronized (lock) {
            // 0x0910..0x0927 usan el contador rtSeq; todo lo demás, el de
            // control. El flag 1 solo va en 0x0910..0x0920.
            boolean burst = cmd >= DATA_BASE && cmd <= EMBEDDED_DATA;
            // For example, AUDIO_FRAME (0x0920) takes rtSeq with flag 1, VOICE_HEADER (0x0921)
            // takes rtSeq with flag 0, and SUBSCRIPTION (0x0901) takes seq with flag 0.
            n = burst ? ++rtSeq : ++seq;
            ByteBuffer b = ByteBuffer.allocate(18 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put(SIGN).putShort((short) cmd)
                    .putShort((cmd >= DATA_BASE && cmd <= AUDIO_FRAME) ? (short) 1 : (short) 0)
                    .putInt(n).putShort((short) body.length).put(body);
            pkt = b.array();
        }
        try {
            // The socket send happens outside the lock, so a slow send does not block numbering
            // for other threads. Any exception is reported only as false.
            s.send(new DatagramPacket(pkt, pkt.length, a, port));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] sub(int streamKind, int peerId) {
        // The body holds the stream kind then the peer id, each as 4 bytes little-endian.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(streamKind).putInt(peerId).array();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Returns a new array with first followed by second; neither input is changed.
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    @Override public void stop() {
        // Clearing running makes runOnce leave its loop after the current receive.
        running = false;
        runAsync(new OdtpSource(this, 2));
        // shutdown still lets the already queued task run, but rejects any submitted afterwards.
        io.shutdown();
    }

    static Object stopWorker(OdtpClient client) {
        // Sends CLOSE and closes the socket. Closing makes a blocked receive in runOnce throw, and
        // because running is false by then the loop breaks without logging.
        try { client.send(CLOSE, new byte[0]); } catch (Exception ignored) {}
        try { DatagramSocket s = client.socket; if (s != null) s.close(); } catch (Exception ignored) {}
        return Unit.INSTANCE;
    }

    static Object runTask(Function0 task) {
        return task.invoke();
    }

    static Object resubscribeFromScan(OdtpClient client) {
        client.resubscribe();
        return Unit.INSTANCE;
    }

    static Object resubscribeFromTalkgroup(OdtpClient client) {
        client.resubscribe();
        return Unit.INSTANCE;
    }

    public static final class Companion {
        private Companion() {}

        private int readUInt24(byte[] b, int o) {
            // Big-endian: bytes 0x01 0x02 0x03 give 0x010203.
            return ((b[o] & 0xff) << 16) | ((b[o + 1] & 0xff) << 8) | (b[o + 2] & 0xff);
        }

        private void writeUInt24(byte[] b, int o, int v) {
            b[o] = (byte) (v >> 16); b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) v;
        }

        private int readInt32(byte[] b, int o) {
            // Big-endian 32-bit; a set top bit yields a negative int.
            return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
                    | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
        }

        private int readUInt16LE(byte[] b, int o) {
            return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
        }

        private static int bit(byte[] a, int i) {
            // Bit i is counted from the most significant bit of each byte, so bit 0 is the top bit
            // of a[0].
            return (a[i / 8] >>> (7 - i % 8)) & 1;
        }

        private static void set(byte[] a, int i) {
            a[i / 8] = (byte) (a[i / 8] | (1 << (7 - i % 8)));
        }

        /** 216 bits AMBE → ráfaga de 33 octetos, con un hueco de 48 bits en medio. */
        public byte[] burstFromAmbe(byte[] ambe27) {
            byte[] out = new byte[33];
            // Input bits 0–107 keep their positions and bits 108–215 move up by 48, leaving output
            // bits 108–155 zero. For example, input bit 108 lands at bit 156: byte 19, mask 0x08.
            // The output is 264 bits, and the input needs at least 27 bytes.
            for (int i = 0; i < 108; i++) if (bit(ambe27, i) == 1) set(out, i);
            for (int i = 108; i < 216; i++) if (bit(ambe27, i) == 1) set(out, i + 48);
            return out;
        }
    }
}
