/*
 * Runs DmrService as Robolectric's ServiceController starts it, against a DmrMaster on loopback.
 * ShadowAudioRecord feeds the microphone, and each AudioTrack write is reduced to its RMS level.
 * setUp saves an account for that master and resets the AppState singleton, because the service
 * reports connection, TX, RX and heard calls through it and the tests read it back. start chooses
 * the protocol with fixed mic gain and waits for the connection. talk, other and call then drive
 * calls from this station or from a second ODTP station, while await polls and idles the main
 * looper.
 */
package ovh.adan.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import standin.DmrMaster;
import systems.elrinor.poc.BootReceiver;
import systems.elrinor.poc.Master;
import systems.elrinor.poc.R;
import systems.elrinor.poc.Store;

/** DmrService started as Android starts it, against the DMR master stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DmrServiceTest {
    /**
     * Own DMR id, the second station's id, the selected TG, a TG put in the scan list, and a TG
     * that is neither selected nor scanned.
     */
    private static final int ID = 2140001, OTHER = 2140002, TG = 214, SCAN = 2141, UNLISTED = 2149;
    /**
     * AppState is one instance shared by every test, so setUp resets each field these tests read.
     */
    private static final AppState S = AppState.INSTANCE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so await predicates can stream over the log while the master keeps adding
     * lines.
     */
    private final List<String> masterLog = new CopyOnWriteArrayList<>();
    /** RMS of each PCM block the service wrote to its AudioTrack. */
    private final List<Double> played = new CopyOnWriteArrayList<>();
    /**
     * Records the RMS of each PCM buffer written to any shadowed AudioTrack. It is registered
     * through a static method, so tearDown must remove it or it would keep collecting in later
     * tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, f) -> played.add(rms(data));
    private DmrMaster master;
    private Store store;
    private ServiceController<DmrService> service;
    private OdtpClient other;
    /**
     * Volatile so a value set by a test is seen by whichever thread reads the microphone source.
     */
    private volatile short micAmp = 8000;

    @Before public void setUp() throws Exception {
        // Both ports are given as 0, and the real ports are read back through hbpPort() and
        // odtpPort().
        master = new DmrMaster(0, 0, Store.DEFAULT_PASS).start();
        master.log = masterLog::add;
        store = new Store(app);
        // An empty password here still logs in, because the master accepts Store.DEFAULT_PASS and
        // the connect tests succeed with this account.
        store.saveAccount(new Master("1", "local", "127.0.0.1", master.hbpPort(), master.odtpPort(), List.of()), "ea1abc", ID, "");
        store.setTg(TG);
        // Granted so the service may record from the microphone while PTT is held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone: a 500 Hz tone of amplitude micAmp
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // sin(PI * i / 8) has a period of 16 samples. i restarts at 0 on every read, so
                // each buffer begins at the same phase.
                for (int i = 0; i < n; i++) a[off + i] = (short) (micAmp * Math.sin(Math.PI * i / 8));
                return n;
            }
        });
        ShadowAudioTrack.addAudioDataListener(listener);
        // Clears what a previous test may have left: connection, rejection, TX/RX flags,
        // private-call state, AGC, volume and skipped TGs.
        S.setConnected(false); S.setAuthRejected(false); S.setTxActive(false); S.setRxActive(false); S.setRxTg(0);
        S.setPrivateTarget(0); S.setPrivAccepted(0); S.setRxAgc(false); S.setRxVolume(1f); S.getSkipUntil().clear();
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        if (other != null) other.stop();
        master.close();
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
    }

    // ---- shared setup

    private void start(String proto) throws InterruptedException {
        // Gain is fixed and auto gain is off, so the level measured in the parrot test depends
        // only on micAmp.
        store.getP().edit().putString("proto", proto).putInt("adn_micgain", 100).putBoolean("adn_micauto", false).apply();
        // Flags 0 and start id 1. Later commands reuse the same instance with start id 2.
        service = Robolectric.buildService(DmrService.class, intent(DmrService.ACTION_START)).create().startCommand(0, 1);
        await("connected", S::getConnected);
    }

    private Intent intent(String action) { return new Intent(app, DmrService.class).setAction(action); }

    /**
     * Delivers another intent to the running instance, as a repeated startService would.
     */
    private void command(String action) { service.withIntent(intent(action)).startCommand(0, 2); }

    private static void await(String what, BooleanSupplier ok) throws InterruptedException {
        // Polls every 20 ms for up to 8 s. Each round first idles the main looper, so anything the
        // service posted to it runs before the condition is checked.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    private void talk(long ms) throws InterruptedException {
        command(DmrService.ACTION_PTT_DOWN);
        await("TX", S::getTxActive);
        // PTT stays down for ms milliseconds of real time while the microphone source keeps
        // supplying the tone.
        Thread.sleep(ms);
        command(DmrService.ACTION_PTT_UP);
        await("TX end", () -> !S.getTxActive());
    }

    private String notificationText() {
        // Notification id 1 carries the service's state text, which the tests compare with
        // notif_connected or notif_stopped.
        Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A second station on the same master, over ODTP; what it hears goes to rx. */
    private OdtpClient other(List<HbpClient.DmrdInfo> rx) throws InterruptedException {
        // Logs in with OTHER as both login and DMR id on TG. The last callback casts each received
        // frame to DmrdInfo and adds it to rx. runOnce runs on a separate thread, and this method
        // returns once getConnected is true.
        other = new OdtpClient("127.0.0.1", master.odtpPort(), Store.DEFAULT_PASS, OTHER, OTHER, TG, null,
                m -> null, m -> null, i -> rx.add((HbpClient.DmrdInfo) i));
        new Thread(other::runOnce).start();
        await("second station", other::getConnected);
        return other;
    }

    /** A whole call from the second station: header, 12 voice bursts, its alias, terminator. */
    private void call(int dst, boolean priv, String alias) throws Exception {
        // Supplies the header, the voice bursts and the terminator of one call from OTHER to dst.
        DmrVoice.VoiceStream v = new DmrVoice.VoiceStream(dst, OTHER, priv);
        other.sendDmrd(dmrd(dst, priv, v.getHeader()));
        for (int pos = 0; pos < 12; pos++) {
            // Each voice burst carries 27 zero AMBE bytes. The test only needs bursts to arrive,
            // not meaningful speech.
            other.sendDmrd(dmrd(dst, priv, v.voice(pos, DmrVoice.INSTANCE.ambe27ToBits(new byte[27]))));
            if (pos == 1 && alias != null) {
                // talker alias header LC: format 1 (ISO-8859-1), its length, the text
                byte[] lc = new byte[9];
                // Byte 0 is opcode 0x04. Byte 2 packs 0x40 with the character count shifted left
                // by one, so a 6-character alias gives 0x40 | 12 = 0x4C. The text starts at byte 3
                // of a 9-byte block, so at most 6 characters fit; a longer alias makes arraycopy
                // throw.
                lc[0] = 0x04; lc[2] = (byte) (0x40 | alias.length() << 1);
                System.arraycopy(alias.getBytes(), 0, lc, 3, alias.length());
                // send(int, byte[]) is private in OdtpClient, so reflection is used to push the LC
                // block as command 0x0927.
                Method send = OdtpClient.class.getDeclaredMethod("send", int.class, byte[].class);
                send.setAccessible(true);
                send.invoke(other, 0x0927, lc);
            }
            // 60 ms between bursts paces the call in real time, about 0.72 s for the 12 voice
            // bursts.
            Thread.sleep(60);
        }
        other.sendDmrd(dmrd(dst, priv, v.getTerminator()));
    }

    private static byte[] dmrd(int dst, boolean priv, DmrVoice.VBurst b) {
        // 53 bytes: a 20-byte header, then the 33-byte burst at offset 20.
        byte[] p = new byte[53];
        System.arraycopy("DMRD".getBytes(), 0, p, 0, 4);
        // Source in bytes 5-7 and destination in bytes 8-10, each 24-bit big-endian. The sequence
        // byte 4 and bytes 11-14 stay zero.
        p[5] = (byte) (OTHER >> 16); p[6] = (byte) (OTHER >> 8); p[7] = (byte) OTHER;
        p[8] = (byte) (dst >> 16); p[9] = (byte) (dst >> 8); p[10] = (byte) dst;
        // Byte 15: bit 7 set, bit 6 for a private call, frame type in bits 5-4, data type or voice
        // sequence in bits 3-0.
        p[15] = (byte) (0x80 | (priv ? 0x40 : 0) | b.getFrameType() << 4 | b.getDtypeVseq());
        // Bytes 16-19 hold the stream id, which comes out as 7, so every call built here shares
        // one stream id.
        p[19] = 7;
        System.arraycopy(b.getBurst(), 0, p, 20, 33);
        return p;
    }

    private static double rms(byte[] pcm) {
        double sum = 0;
        // Little-endian 16-bit samples: the low byte is masked, and the high byte keeps its sign
        // through the shift.
        for (int i = 0; i + 1 < pcm.length; i += 2) { short s = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8); sum += s * s; }
        // Mean square over pcm.length / 2 samples. An empty buffer gives 0.0 / 0, which is NaN.
        return Math.sqrt(sum / (pcm.length / 2));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // ---- jobs

    @Test public void connectsOverOdtpAndHbpShowsItAndStops() throws Exception {
        // Runs both protocols in turn against one master. The service is destroyed and set to null
        // at the end of each round, so tearDown does not destroy it again.
        for (String proto : new String[]{"odtp", "hbp"}) {
            start(proto);
            // CONECTADO is the status the service sets once logged in.
            assertEquals("CONECTADO", S.getStatus());
            await("notified", () -> app.getString(R.string.notif_connected).equals(notificationText()));
            // an account change while connected: STOP then START, delivered back to back
            store.saveAccount(new Master("1", "local", "127.0.0.1", master.hbpPort(), master.odtpPort(), List.of()), "ea1abc", OTHER, "");
            store.getP().edit().putString("proto", proto).apply();
            // no main-looper turn between the two, or a quick stop could end the service first
            service.get().onStartCommand(intent(DmrService.ACTION_STOP), 0, 3);
            service.get().onStartCommand(intent(DmrService.ACTION_START), 0, 4);
            // The stored login id, padded with spaces so it only matches as a whole word in a
            // master log line.
            String login = " " + store.getP().getInt("id", 0) + " ";
            await("new login", () -> S.getConnected() && masterLog.stream().anyMatch(l -> l.contains(login) && l.contains(" from ")));
            // The STOP that came first must not have stopped the service, since a START followed
            // it.
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            command(DmrService.ACTION_STOP);
            // parado is the status after a stop, and the stop comes from the service itself.
            await("stopped", () -> !S.getConnected() && "parado".equals(S.getStatus()));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            service = null;
        }
        // Checked once after both rounds: the master log must show an HBP connection.
        assertTrue(masterLog.toString(), masterLog.stream().anyMatch(l -> l.startsWith("HBP") && l.contains("connected")));
    }

    @Test public void wrongPassphraseEndsInAuthRejectedWithoutRetries() throws Exception {
        for (String proto : new String[]{"odtp", "hbp"}) {
            masterLog.clear();
            // The master only accepts Store.DEFAULT_PASS, so this login is refused. masterLog is
            // cleared at the start of each round, so the count covers that round alone.
            store.getP().edit().putString("pass", "wrong").putString("proto", proto).apply();
            service = Robolectric.buildService(DmrService.class, intent(DmrService.ACTION_START)).create().startCommand(0, 1);
            await("rejected", S::getAuthRejected);
            // Waits 2.5 s after the rejection so a retry would have time to reach the master.
            // Exactly one rejection line is allowed.
            Thread.sleep(2500);
            assertEquals(masterLog.toString(), 1, masterLog.stream().filter(l -> l.contains("wrong passphrase")).count());
            shadowOf(Looper.getMainLooper()).idle();
            // After a refused login the notification shows the stopped text, not the connected
            // one.
            assertEquals(app.getString(R.string.notif_stopped), notificationText());
            service.destroy();
            service = null;
        }
    }

    @Test public void parrotCallComesBackAtTheMicrophoneLevel() throws Exception {
        // TG 9990 is the echo TG: the master sends the call back, and the service plays it.
        store.setTg(9990);
        start("odtp");
        talk(1200);
        // The echoed call must arrive with this station's own id as source.
        await("parrot", () -> S.getRxTg() == 9990 && S.getRxSrc() == ID);
        // Waits for at least 30 played blocks and takes the middle one, away from the start and
        // end of the call.
        await("playback", () -> played.size() >= 30);
        double level = played.get(played.size() / 2);
        // the input tone has RMS 8000 / sqrt(2)
        assertEquals(5657, level, 300);
        // The heard list must hold this station's own transmission on 9990, marked as tx.
        assertTrue(S.heardList().stream().anyMatch(h -> h.getTx() && h.getTg() == 9990));
    }

    @Test public void scannedTgIsHeardWithAliasSkippedAndOthersAreNot() throws Exception {
        // SCAN is the only scan TG and the scanner is on, so calls to it are received while the
        // selected TG stays 214.
        store.setScan(Set.of(SCAN));
        store.setScannerOn(true);
        start("odtp");
        other(new CopyOnWriteArrayList<>());
        call(SCAN, false, "EA2XYZ");
        // The alias sent in the LC after the second voice burst must reach the heard-list entry
        // for OTHER on SCAN.
        await("alias", () -> S.heardList().stream().anyMatch(h -> h.getSrc() == OTHER && h.getTg() == SCAN && h.getAlias().equals("EA2XYZ")));
        assertFalse(played.isEmpty());
        // Waits for reception to end, so the next call starts on an idle receiver.
        await("end of call", () -> !S.rxBusy());

        // After skipping SCAN, a whole call to it must play nothing within 300 ms, and the skip
        // must still be in force.
        S.skip(SCAN);
        played.clear();
        call(SCAN, false, null);
        Thread.sleep(300);
        assertTrue(played.isEmpty());
        assertTrue(S.isSkipped(SCAN));

        // what the master would never send to this subscription is not played either
        DmrService.onDmrdInfo(service.get(), new HbpClient.DmrdInfo(0, OTHER, UNLISTED, 1, 2, "group", 1, 0, 99, new byte[33]));
        assertEquals(0, S.getRxTg());
        assertTrue(played.isEmpty());
    }

    @Test public void timeOutEndsALongTransmission() throws Exception {
        start("odtp");
        // Sets a 1.5 s time-out after connecting. PTT is then pressed and never released by the
        // test.
        S.setTotMs(1500);
        long t0 = System.currentTimeMillis();
        command(DmrService.ACTION_PTT_DOWN);
        await("TX", S::getTxActive);
        await("TOT", () -> !S.getTxActive());
        // At least 1.4 s must pass before TX ends, which leaves 100 ms of timer slack. The state
        // log must also hold a line starting with TOT.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
        assertTrue(S.snapshot().stream().anyMatch(l -> l.startsWith("TOT")));
    }

    @Test public void privateCallsGoOutAndComeInAutoAccepted() throws Exception {
        start("odtp");
        List<HbpClient.DmrdInfo> heard = new CopyOnWriteArrayList<>();
        other(heard);
        // With a private target set, PTT sends a unit call to OTHER. The second station must
        // receive it with ID as the radio source.
        S.setPrivateTarget(OTHER);
        talk(400);
        await("private call at " + OTHER, () -> heard.stream().anyMatch(i -> i.getCallType().equals("unit") && i.getDst() == OTHER && i.getRfSrc() == ID));

        S.setPrivateTarget(0);
        // With auto-accept on, an incoming private call from OTHER to ID makes OTHER the private
        // target and sets privAccepted to 1.
        S.setPrivAutoAccept(true);
        call(ID, true, null);
        await("accepted", () -> S.getPrivateTarget() == OTHER);
        assertEquals(1, S.getPrivAccepted());
    }

    @Test public void broadcastAndBluetoothKeysTransmit() throws Exception {
        // Hardware broadcast actions and the Bluetooth flag are stored before START, so the
        // service reads them when it starts.
        store.getP().edit().putString(DmrService.KEY_HW_DOWN, "com.example.PTT_DOWN")
                .putString(DmrService.KEY_HW_UP, "com.example.PTT_UP").putBoolean(DmrService.KEY_BT, true).apply();
        start("odtp");
        // Broadcasts with the configured actions must start and end TX.
        app.sendBroadcast(new Intent("com.example.PTT_DOWN"));
        await("HW TX", S::getTxActive);
        app.sendBroadcast(new Intent("com.example.PTT_UP"));
        await("HW TX end", () -> !S.getTxActive());

        // Waits for the PTT activo log line before reaching into the service's media session.
        await("BT PTT", () -> S.snapshot().stream().anyMatch(l -> l.contains("PTT activo")));
        // Reflection: the service's bt field holds a session, and two levels of mCallback lead to
        // the callback object that handles media buttons.
        MediaSession session = (MediaSession) field(field(service.get(), "bt"), "session");
        MediaSession.Callback cb = (MediaSession.Callback) field(field(session, "mCallback"), "mCallback");
        // Only key-down events are sent: fast-forward starts TX and rewind ends it.
        cb.onMediaButtonEvent(new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        await("BT TX", S::getTxActive);
        cb.onMediaButtonEvent(new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND)));
        await("BT TX end", () -> !S.getTxActive());
    }

    @Test public void bootStartsTheServiceOnlyWithAutostart() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without autostart, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        store.setAutostart(true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With autostart set, the same broadcast starts DmrService with ACTION_START.
        assertEquals(DmrService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
