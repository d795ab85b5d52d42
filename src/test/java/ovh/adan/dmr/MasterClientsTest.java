/*
 * Drives OdtpClient and HbpClient against a DmrMaster on loopback, with account settings read from
 * a Store. The tests cover login, subscriptions, refused passphrases and voice round trips. Each
 * client runs runOnce on a daemon thread and is stopped in tearDown. The tests parse the master's
 * log lines, for example subscription changes such as +7:214. call builds whole DMRD calls from
 * DmrVoice, and assertEcho compares what TG 9990 sends back, burst for burst. The alias tests send
 * a talker alias in two LC blocks, once raw over an ODTP socket and once from a second HBP peer.
 */
package ovh.adan.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.DmrMaster;
import systems.elrinor.poc.Master;
import systems.elrinor.poc.Store;

/** OdtpClient and HbpClient against the DMR master stand-in, built from Store as the service does. */
@RunWith(RobolectricTestRunner.class)
public class MasterClientsTest {
    private static final int ID = 2140001, OTHER = 2140002, TG = 214;
    private static final String ALIAS = "EA1ABC Juan";

    private DmrMaster master;
    private Store store;
    private final List<String> masterLog = new CopyOnWriteArrayList<>();
    /**
     * Status strings the clients report through their callbacks, kept in a copy-on-write list
     * because reads and writes overlap.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final List<NetClient> clients = new ArrayList<>();

    @Before public void setUp() throws Exception {
        master = new DmrMaster(0, 0, Store.DEFAULT_PASS).start();
        master.log = masterLog::add;
        store = new Store(RuntimeEnvironment.getApplication());
        // no password and no TG: Store falls back to its default passphrase and the echo TG 9990
        store.saveAccount(new Master("1", "local", "127.0.0.1", master.hbpPort(), master.odtpPort(), List.of()), "ea1abc", ID, "");
        AppState s = AppState.INSTANCE;
        // Resets the AppState fields that tests read or callbacks write, since AppState is one
        // instance shared by every test.
        s.setScanTgs(Set.of()); s.setPriTg(0); s.setRxAlias(""); s.setRxSrc(0); s.setRxActive(false);
    }

    @After public void tearDown() {
        for (NetClient c : clients) c.stop();
        master.close();
    }

    private OdtpClient odtp(String pass, int tg, List<HbpClient.DmrdInfo> rx) {
        // The login id comes from login(ID) and the DMR id from Store. Status messages go to
        // status, and received frames go to rx.
        OdtpClient c = new OdtpClient(host(), store.getP().getInt("odtp_port", 0), pass, login(ID), store.getDmrId(), tg, null,
                m -> status.add((String) m), m -> null, i -> rx.add((HbpClient.DmrdInfo) i));
        run(c);
        return c;
    }

    private HbpClient hbp(String pass, int peer, List<HbpClient.DmrdInfo> rx) {
        // The caller gives the peer id, so two HBP peers with different ids can share one master.
        HbpClient c = new HbpClient(host(), store.getP().getInt("port", 0), pass, peer, store.getCallsign(), null,
                m -> { status.add(m); return Unit.INSTANCE; }, m -> Unit.INSTANCE, i -> {
                    // what the service does with each DMRD it hears: its stream becomes the one being listened to
                    AppState s = AppState.INSTANCE;
                    s.setRxStream(i.getStreamId()); s.setRxSrc(i.getRfSrc()); s.setRxActive(true);
                    rx.add(i);
                    return Unit.INSTANCE;
                });
        run(c);
        return c;
    }

    private String host() { return store.getP().getString("host", ""); }

    /**
     * The own id maps to the stored login id. Any other id becomes dmrId * 100 + ESSID; with an
     * ESSID of 5, 2140002 would become 214000205.
     */
    private int login(int dmrId) { return dmrId == ID ? store.getP().getInt("id", 0) : dmrId * 100 + store.getEssid(); }

    private Thread run(NetClient c) {
        clients.add(c);
        Thread t = new Thread(c::runOnce);
        // A daemon thread, so a client still inside runOnce cannot keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void await(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        // Checks before sleeping, so a condition already true returns at once. Otherwise it polls
        // every 20 ms and fails after 8 s.
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(20);
        }
    }

    /** The ODTP subscription changes the master has taken, e.g. "+7:214". */
    private List<String> subs() {
        List<String> out = new ArrayList<>();
        // A log line counts only if it splits into exactly three words and the third has the form
        // sign, digits, colon, digits, such as -7:9990.
        for (String l : masterLog) { String[] w = l.split(" "); if (w.length == 3 && w[2].matches("[+-]\\d+:\\d+")) out.add(w[2]); }
        return out;
    }

    private void awaitSubs(List<String> want) throws InterruptedException {
        // Waits for at least as many changes as expected, then 200 ms more so an unexpected extra
        // change would show up. It then compares the whole ordered list.
        await("subscriptions " + want, () -> subs().size() >= want.size());
        Thread.sleep(200);
        assertEquals(want, subs());
    }

    @Test public void odtpLoginSubscribesAndSendsOnlyTheDifference() throws Exception {
        // A scan TG and a priority TG are set before login, so they are subscribed together with
        // the own id and the TG.
        AppState.INSTANCE.setScanTgs(Set.of(91));
        AppState.INSTANCE.setPriTg(93);
        OdtpClient c = odtp(store.getPassword(), store.getTg(), new ArrayList<>());
        await("CONECTADO", () -> status.contains("CONECTADO"));
        assertTrue(c.getConnected() && AppState.INSTANCE.getConnected());
        // Expected at login, in this order: +5 for the own DMR id, then +7 for scan TG 91, the
        // stored TG 9990 and priority TG 93.
        List<String> want = new ArrayList<>(List.of("+5:" + ID, "+7:91", "+7:9990", "+7:93"));
        awaitSubs(want);
        c.setTalkgroup(TG);
        // Changing the TG unsubscribes 9990 and subscribes 214. Nothing is resent for 91 or 93.
        want.addAll(List.of("-7:9990", "+7:" + TG));
        awaitSubs(want);
        c.setScan(Set.of(92, TG));
        // For the scan set {92, 214}, 91 is dropped and 92 added. 214 is already subscribed as the
        // TG, so no second +7:214 appears.
        want.addAll(List.of("-7:91", "+7:92"));
        awaitSubs(want);
    }

    @Test public void wrongPassphraseIsRejected() throws Exception {
        // Both clients try the wrong passphrase at the same time on the same master.
        OdtpClient o = new OdtpClient(host(), master.odtpPort(), "wrong", login(ID), ID, TG, null, m -> null, m -> null, i -> null);
        Thread ot = run(o);
        HbpClient h = hbp("wrong", login(ID), new ArrayList<>());
        await("ODTP refused", o::getAuthRejected);
        await("HBP refused", h::getAuthRejected);
        ot.join(3000);
        // The master log must show exactly two rejection lines across both clients, and neither
        // client may ever have connected.
        assertFalse("ODTP gives up after the second challenge", ot.isAlive());
        assertEquals(2, masterLog.stream().filter(l -> l.endsWith("wrong passphrase")).count());
        assertFalse(o.getEverConnected() || h.getEverConnected());
    }

    /** A group call as DMRD: header, two superframes, terminator; lcs[k], when given, is the embedded LC of superframe k. */
    private static List<byte[]> call(int src, int dst, byte[][] lcs) {
        // Builds one group call from src to dst: a header, two six-burst superframes and a
        // terminator.
        DmrVoice.VoiceStream v = new DmrVoice.VoiceStream(dst, src, false);
        List<DmrVoice.VBurst> bursts = new ArrayList<>(List.of(v.getHeader()));
        for (int pos = 0; pos < 12; pos++) {
            byte[] ambe = new byte[27];
            new Random(pos).nextBytes(ambe);
            DmrVoice.VBurst b = v.voice(pos, DmrVoice.INSTANCE.ambe27ToBits(ambe));
            int n = pos % 6;
            // Only bursts B-E (n = 1 to 4) carry embedded LC. Superframe pos / 6 takes lcs[0] or
            // lcs[1].
            if (lcs != null && n >= 1 && n <= 4) {
                // emb is read in 32-bit slices, one slice for each of bursts B-E.
                int[] emb = EmbeddedLc.Companion.encode$lite(lcs[pos / 6]);
                for (int i = 0; i < 32; i++) {
                    // Sets or clears burst bit 116 + i, most significant bit first within each
                    // byte, to match the slice.
                    int j = 116 + i, m = 0x80 >> (j % 8);
                    b.getBurst()[j / 8] = (byte) (emb[(n - 1) * 32 + i] == 1 ? b.getBurst()[j / 8] | m : b.getBurst()[j / 8] & ~m);
                }
            }
            bursts.add(b);
        }
        bursts.add(v.getTerminator());
        // One random stream id for every burst of the call. seq counts up from 0 for the 14
        // bursts.
        int stream = new Random().nextInt(), seq = 0;
        List<byte[]> out = new ArrayList<>();
        for (DmrVoice.VBurst b : bursts) {
            // Big-endian layout: 4 bytes of DMRD, 1 of seq, 3 of src, 3 of dst, 4 for src * 100 +
            // 98, 1 flag byte, 4 of stream id and 33 of burst, which totals 53 bytes.
            ByteBuffer p = ByteBuffer.allocate(53).put("DMRD".getBytes(StandardCharsets.US_ASCII)).put((byte) seq++)
                    .putShort((short) (src >> 8)).put((byte) src).putShort((short) (dst >> 8)).put((byte) dst).putInt(src * 100 + 98)
                    .put((byte) (0x80 | b.getFrameType() << 4 | b.getDtypeVseq())).putInt(stream).put(b.getBurst());
            out.add(p.array());
        }
        return out;
    }

    /** The parrot gives the call back burst for burst, from and to the same ids. */
    private static void assertEcho(List<byte[]> sent, List<HbpClient.DmrdInfo> rx) throws InterruptedException {
        // Waits until at least as many frames have come back as were sent, then requires exactly
        // that many.
        await("echo", () -> rx.size() >= sent.size());
        assertEquals(sent.size(), rx.size());
        for (int i = 0; i < sent.size(); i++) {
            HbpClient.DmrdInfo r = rx.get(i);
            byte[] s = sent.get(i);
            // The echo comes from ID to 9990. Frame type is bits 5-4 of byte 15, and the sequence
            // is bits 3-0.
            assertEquals(List.of(ID, 9990, (s[15] >> 4) & 3, s[15] & 15), List.of(r.getRfSrc(), r.getDst(), r.getFrameType(), r.getDvseq()));
            // Bytes 20-52 of each sent packet are the burst, and they must come back unchanged.
            assertArrayEquals("burst " + i, Arrays.copyOfRange(s, 20, 53), r.getBurst());
        }
    }

    @Test public void odtpCallTo9990ComesBackAsDmrd() throws Exception {
        List<HbpClient.DmrdInfo> rx = new CopyOnWriteArrayList<>();
        OdtpClient c = odtp(store.getPassword(), store.getTg(), rx);
        await("connected", c::getConnected);
        List<byte[]> sent = call(ID, 9990, null);
        for (byte[] p : sent) assertTrue(c.sendDmrd(p));
        assertEcho(sent, rx);
    }

    @Test public void hbpCallTo9990ComesBack() throws Exception {
        List<HbpClient.DmrdInfo> rx = new CopyOnWriteArrayList<>();
        HbpClient c = hbp(store.getPassword(), login(ID), rx);
        await("connected", c::getConnected);
        assertTrue(status.contains("CONECTADO") && AppState.INSTANCE.getConnected());
        List<byte[]> sent = call(ID, 9990, null);
        for (byte[] p : sent) assertTrue(c.sendDmrd(p));
        assertEcho(sent, rx);
    }

    /** The talker alias in LC blocks: header 0x04 (8-bit format, length, 6 chars), then 0x05 with 7 more. */
    private static byte[][] aliasLcs() {
        // ALIAS has 11 characters and is padded with spaces to 13: 6 go in the header block and 7
        // in the following block.
        byte[] t = String.format("%-13s", ALIAS).getBytes(StandardCharsets.ISO_8859_1);
        // Header byte 2 is 1 << 6 for the format plus 11 << 1 = 22 for the length, so 64 + 22 =
        // 86.
        byte[] h = {0x04, 0, (byte) (1 << 6 | ALIAS.length() << 1), 0, 0, 0, 0, 0, 0}, c = {0x05, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(t, 0, h, 3, 6);
        System.arraycopy(t, 6, c, 2, 7);
        return new byte[][]{h, c};
    }

    private static byte[] rewind(int cmd, byte[] body) {
        // An 18-byte little-endian header: the 8-byte REWIND01 tag, a 16-bit command, a zero
        // 16-bit field, a zero 32-bit field and a 16-bit body length, then the body.
        return ByteBuffer.allocate(18 + body.length).order(ByteOrder.LITTLE_ENDIAN).put("REWIND01".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) cmd).putShort((short) 0).putInt(0).putShort((short) body.length).put(body).array();
    }

    @Test public void odtpEmbeddedAliasFromAnotherClientReachesAppState() throws Exception {
        odtp(store.getPassword(), TG, new ArrayList<>());
        await("subscribed", () -> subs().contains("+7:" + TG));
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", master.odtpPort());
            DatagramPacket in = new DatagramPacket(new byte[512], 512);
            // Command 0 carries OTHER's 4-byte login id, and the reply read next holds the
            // challenge.
            byte[] hello = rewind(0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(login(OTHER)).array());
            s.send(new DatagramPacket(hello, hello.length, to));
            s.receive(in);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The digest covers the challenge after its 18-byte header, followed by the passphrase
            // added by digest(). The answer is SHA-256 of the challenge and passphrase joined
            // together.
            sha.update(in.getData(), 18, in.getLength() - 18);
            // A 12-byte body: 3 zero bytes, the 24-bit TG, the 24-bit OTHER, then 3 zero bytes.
            byte[] header = ByteBuffer.allocate(12).put(new byte[3]).putShort((short) (TG >> 8)).put((byte) TG)
                    .putShort((short) (OTHER >> 8)).put((byte) OTHER).array();
            // Sent back to back: command 3 with the answer, 0x0921 with the header body, each
            // alias LC block as 0x0927, then 0x0922 with an empty body.
            List<byte[]> pkts = new ArrayList<>(List.of(rewind(3, sha.digest(Store.DEFAULT_PASS.getBytes(StandardCharsets.UTF_8))), rewind(0x0921, header)));
            for (byte[] lc : aliasLcs()) pkts.add(rewind(0x0927, lc));
            pkts.add(rewind(0x0922, new byte[0]));
            for (byte[] p : pkts) s.send(new DatagramPacket(p, p.length, to));
        }
        // The client subscribed to TG must place the whole 11-character alias in AppState.
        await("alias", () -> ALIAS.equals(AppState.INSTANCE.getRxAlias()));
    }

    @Test public void hbpEmbeddedAliasFromAnotherPeerReachesAppState() throws Exception {
        List<HbpClient.DmrdInfo> rx = new CopyOnWriteArrayList<>();
        HbpClient listener = hbp(store.getPassword(), login(ID), rx);
        HbpClient talker = hbp(store.getPassword(), login(OTHER), new ArrayList<>());
        await("both connected", () -> listener.getConnected() && talker.getConnected());
        // The talker's call carries the alias as embedded LC. The listener's first received frame
        // must name OTHER as source.
        for (byte[] p : call(OTHER, TG, aliasLcs())) talker.sendDmrd(p);
        await("alias", () -> ALIAS.equals(AppState.INSTANCE.getRxAlias()));
        assertEquals(OTHER, rx.get(0).getRfSrc());
    }
}
