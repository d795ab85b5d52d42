package systems.elrinor.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ovh.adan.dmr.DmrService.*;
import static systems.elrinor.poc.R.string.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ovh.adan.dmr.AppState;
import ovh.adan.dmr.DmrService;

/** The on-air grid, settings, PTT key scan, about and logs as a user reaches them from the menu. */
@RunWith(RobolectricTestRunner.class)
public class LiteSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppState st = AppState.INSTANCE;
    private Store store;

    @Before public void setUp() {
        StandIns.INSTANCE.start(app);
        store = new Store(app);
        store.saveAccount(new Master("1", "Local", "localhost", 62031, 62041,
                List.of(new Talkgroup(214, ""), new Talkgroup(2141, ""))), "ea1abc", 2140001, "");
        store.setAccAsked(true);
        // AppState.INSTANCE outlives a single test, so flags an earlier test left set are cleared
        // before each launch.
        st.setConnected(false); st.setRxActive(false);
    }

    /**
     * setup() takes the activity through its creation and resume. Idling the main looper
     * afterwards runs the work those steps posted before the test looks at any view.
     */
    private LiteActivity launch() {
        LiteActivity a = Robolectric.buildActivity(LiteActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Formats a string resource with its arguments, as the app does, so the tests compare against
     * the same text the user sees.
     */
    private String s(int id, Object... args) { return app.getString(id, args); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, which is about 10 s. Each round idles the main
        // looper so results that background threads post to it get applied. The final assertTrue
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Depth-first walk that collects every nested TextView. Buttons are TextViews, so they are
     * collected too.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The view of dialog d whose text starts with label. */
    private TextView find(AlertDialog d, String label) {
        // Returns the first view whose text starts with the label, so a row shown as "label:
        // value" (for example "Rx volume: 80 %") is found by its label alone.
        for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().startsWith(label)) return t;
        throw new AssertionError("no " + label);
    }

    private void click(AlertDialog d, int label) { find(d, s(label)).performClick(); idle(); }

    private LiteActivity settings() {
        LiteActivity a = launch();
        // The header's second child opens the menu dialog, and Settings is picked from that latest
        // dialog.
        a.header.getChildAt(1).performClick();
        idle();
        click(dialog(), R.string.settings);
        return a;
    }

    /** A value row: its list, and the item picked. */
    private void pick(AlertDialog d, int row, int item) {
        // Clicking a value row opens a list dialog, which becomes the latest dialog, and the item
        // is clicked by its position in that list.
        click(d, row);
        shadowOf(dialog().getListView()).performItemClick(item);
        idle();
    }

    private static void touch(View v, int action, float x) {
        // Down and up events share one timestamp, and y is fixed at 5, which stays in the top row,
        // so x alone picks the cell.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
    }

    @Test public void onAirGridFiltersByCountryGoesToATgAndHuntsOne() throws Exception {
        LiteActivity a = launch();
        a.header.getChildAt(1).performClick();
        idle();
        click(dialog(), air_open);
        waitFor(() -> a.airRows.size() == 1);                  // here (Spain, from the DMR id): TG 91 has no country
        assertEquals(214, a.airRows.get(0).getTg());
        click(a.airDialog, air_world);
        waitFor(() -> a.airRows.size() == 2 && Arrays.asList(a.airGrid.getSlots()).contains(91));
        AirGridView grid = a.airGrid;
        // Slot i spans i*cell to (i+1)*cell, so (i + .5) * cell touches the middle of slot i.
        float cell = grid.getWidth() / (float) grid.getCols();
        int at91 = Arrays.asList(grid.getSlots()).indexOf(91), at214 = Arrays.asList(grid.getSlots()).indexOf(214);
        // A quick down and up is a tap, which switches the radio to TG 91 at once.
        touch(grid, MotionEvent.ACTION_DOWN, (at91 + .5f) * cell);
        touch(grid, MotionEvent.ACTION_UP, (at91 + .5f) * cell);
        assertEquals(91, store.getTg());
        touch(grid, MotionEvent.ACTION_DOWN, (at214 + .5f) * cell);
        // Holding for 900 ms of looper time before the release makes a long press. A long press
        // hunts 214, moves the radio to it and keeps 91 as the TG to return to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        touch(grid, MotionEvent.ACTION_UP, (at214 + .5f) * cell);
        assertEquals(214, store.getHuntTg());
        assertEquals(214, store.getTg());                     // on air now: the radio went to it
        assertEquals(91, store.getHuntPrevTg());
        // Ending the hunt clears the hunted TG to 0 and gives the radio back to 91.
        click(a.airDialog, hunt_end);
        assertEquals(List.of(0, 91), List.of(store.getHuntTg(), store.getTg()));
    }

    @Test public void aHuntedTgTakesTheRadioWhileOnAirThenGivesItBack() throws Exception {
        store.setTg(2141);
        // Scanning is on over 2141, so the test can check that the hunt suspends the scanner and
        // later restores the same scan set.
        store.setScanList(Set.of(2141)); store.setScan(Set.of(2141)); store.setScannerOn(true);
        store.setHunt(214);
        // A 200 ms AirWatch interval lets changes to the on-air data show up well within waitFor's
        // 10 s limit. The finally block sets the interval back to 3000.
        AirWatch.INSTANCE.setIntervalMs(200);
        Path tgs = StandIns.data.resolve("tgs.json");
        String was = Files.readString(tgs);
        try {
            LiteActivity a = launch();
            // refresh() runs on each poll so the activity acts on what AirWatch has fetched since
            // the last poll.
            waitFor(() -> { a.refresh(); return store.getTg() == 214; });
            assertEquals(2141, store.getHuntPrevTg());
            assertFalse(store.getScannerOn());
            // Rewriting every "active":true to false in the served tgs.json takes 214 off the air,
            // so the hunt hands the radio back to 2141.
            Files.writeString(tgs, was.replace("\"active\":true", "\"active\":false"));
            waitFor(() -> { a.refresh(); return store.getTg() == 2141; });
        } finally {
            Files.writeString(tgs, was);
            AirWatch.INSTANCE.setIntervalMs(3000);
        }
        assertTrue(store.getScannerOn());
        assertEquals(Set.of(2141), store.getScan());
        assertEquals(s(hunt_back, 2141), ShadowToast.getTextOfLatestToast());
    }

    @Test public void settingsAreSavedWhereTheRadioReadsThemAndSteppersKeepTheirBounds() {
        LiteActivity a = settings();
        click(a.settingsDialog, section_audio);
        ViewGroup rx = (ViewGroup) find(a.pageDialog, s(rx_volume)).getParent();
        // Row children are the label, minus and plus. The value starts at 100 here, and plus
        // leaves it at 100.
        rx.getChildAt(2).performClick();                                  // + at 100
        assertEquals(100, store.getRxVolume());
        rx.getChildAt(1).performClick();
        rx.getChildAt(1).performClick();
        // Two minus clicks go from 100 to 80, which is a step of 10 each.
        assertEquals(s(rx_volume) + ": 80 %", ((TextView) rx.getChildAt(0)).getText().toString());
        // Volume follows a square curve: 0.8 × 0.8 = 0.64.
        assertEquals(0.64f, st.getRxVolume(), 1e-4);
        ((ViewGroup) find(a.pageDialog, s(mic_level)).getParent()).getChildAt(2).performClick();
        // Mic gain is linear, so one plus step from 100 gives 110 %, that is 1.1.
        assertEquals(1.1f, st.getMicGain(), 1e-4);                        // a gain goes past 100
        // With false, 95 + 1 stops at 100. With true, the cap is 200. Both floor at 0, so 5 − 1
        // gives 0.
        assertEquals(List.of(100, 0, 200), List.of(LiteActivity.stepValue(95, 1, false), LiteActivity.stepValue(5, -1, true), LiteActivity.stepValue(200, 1, true)));
        click(a.pageDialog, ptt_beeps);
        assertTrue(st.getPttBeeps());
        click(a.settingsDialog, section_ptt);
        click(a.pageDialog, ptt_latch);
        click(a.pageDialog, btptt);
        click(a.pageDialog, btmic);                                       // on until turned off, where BtPtt reads it
        // getBoolean defaults bt_mic to true, so a false result proves the click wrote the key.
        assertTrue(st.getPttLatch() && store.getP().getBoolean(KEY_BT, false) && !store.getP().getBoolean("bt_mic", true));
        // Item 1 of the timeout list is 60 s.
        pick(a.settingsDialog, section_tot, 1);
        assertEquals(60_000L, st.getTotMs());
        pick(a.settingsDialog, section_language, 2);                       // English
        assertEquals("en", Lang.INSTANCE.code(app));
    }

    @Test public void pttKeyScanOffersTheActionsOfTheAppsAndTheChosenOneIsThePttIntent() throws Exception {
        File apk = File.createTempFile("radio", ".apk");
        // The fake APK holds only a manifest entry with two NUL-separated action strings. That is
        // enough for the key scan to list them as this app's actions.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write("\0com.acme.radio.PTT_DOWN\0com.acme.radio.PTT_UP\0".getBytes());
        }
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "com.acme.radio";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.acme.radio";
        ri.activityInfo.applicationInfo.sourceDir = apk.getPath();
        // Registering the app as a launcher activity puts it among the apps the scan reads.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        LiteActivity a = settings();
        click(a.settingsDialog, section_ptt);
        click(a.pageDialog, ptt_intents);
        // The scan dialog's title reports 2 actions found.
        waitFor(() -> s(ptt_scan_done, 2).equals(shadowOf(dialog()).getTitle().toString()));
        // Item 1 is the UP action, with the package name on its second line.
        assertEquals("⬆ com.acme.radio.PTT_UP\ncom.acme.radio", dialog().getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog().getListView()).performItemClick(1);
        // Choosing the UP action stores it under KEY_HW_UP, and the PTT intents row then shows it.
        assertEquals("com.acme.radio.PTT_UP", store.getP().getString(KEY_HW_UP, ""));
        assertTrue(a.intentsRow.getText().toString().endsWith("⬆ com.acme.radio.PTT_UP"));
    }

    /** The service as Android starts it (no master: it keeps trying), then stopped. */
    private void radio(BooleanSupplier on, BooleanSupplier off) throws Exception {
        // Started with ACTION_START and startId 1, as Android would. No master answers, so the
        // service keeps trying while the test waits for on, then off after destroy.
        ServiceController<DmrService> svc = Robolectric.buildService(DmrService.class, new Intent(app, DmrService.class).setAction(ACTION_START));
        svc.create().startCommand(0, 1);
        waitFor(on);
        svc.destroy();
        waitFor(off);
    }

    private static boolean thread(String name) {
        // Matches live threads by exact name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> name.equals(t.getName()) && t.isAlive());
    }

    @Test public void aprsSettingsAndTheBeaconRunsWithTheRadio() throws Exception {
        LiteActivity a = settings();
        click(a.settingsDialog, aprs_enable);
        assertTrue(store.getAprsOn());
        // Turning APRS on asks for fine location.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        pick(a.settingsDialog, aprs_ssid, 9);
        pick(a.settingsDialog, aprs_interval, 0);
        // Picking item 9 sets SSID 9, and picking item 0 sets the interval to 0 minutes.
        assertEquals(List.of(9, 0), List.of(store.getAprsSsid(), store.getAprsMinutes()));
        assertTrue(find(a.settingsDialog, s(aprs_last, s(aprs_none))).isShown());
        // The "aprs" beacon thread exists only while the service runs.
        radio(() -> thread("aprs"), () -> !thread("aprs"));
    }

    @Test public void floatingPttAsksForTheOverlayAndShowsWhileTheRadioRuns() throws Exception {
        // The overlay permission is denied at first, so turning on floating PTT opens the system
        // overlay-permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        LiteActivity a = settings();
        click(a.settingsDialog, section_ptt);
        click(a.pageDialog, float_ptt);
        assertTrue(store.getFloatPtt());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The window manager shadow lists attached views. While the radio runs there is exactly
        // one more.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = wm.getViews().size();
        radio(() -> wm.getViews().size() == before + 1, () -> wm.getViews().size() == before);
    }

    @Test public void aboutChecksForUpdatesAndShowsAFailureAsOne() throws Exception {
        Path version = StandIns.data.resolve("version.json");
        String was = Files.readString(version);
        LiteActivity a = settings();
        click(a.settingsDialog, section_about);
        assertTrue(find(a.pageDialog, s(about_version, BuildConfig.VERSION_NAME)).isShown());
        click(a.pageDialog, update_check);
        waitFor(() -> texts(a.pageDialog.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(t -> s(update_latest).contentEquals(t.getText())));
        // With version 9.0 in the served file, the check is expected to show update_failed. Only
        // the prefix before its argument is matched.
        Files.writeString(version, "{\"version\":\"9.0\"}");
        try {
            click(a.pageDialog, update_check);
            String failed = s(update_failed, "");
            waitFor(() -> texts(a.pageDialog.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(t -> t.getText().toString().startsWith(failed)));
        } finally { Files.writeString(version, was); }
    }

    @Test public void logsShowTheLogAndTheBackgroundPttKeys() {
        st.post(null, "línea de prueba");
        st.bgKey(app, "PTT de prueba");
        LiteActivity a = settings();
        click(a.settingsDialog, show);
        String log = find(a.pageDialog, s(bg_keys)).getText().toString();
        // The log page is expected to show the background key tagged "· pantalla" and the posted
        // line on a line of its own.
        assertTrue(log, log.contains("PTT de prueba · pantalla") && log.contains("\nlínea de prueba\n"));
    }
}
