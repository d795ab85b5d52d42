/*
 * Drives LiteActivity under Robolectric and checks its screen against AppState and Store, seeing
 * the service only through the actions of the intents started for it. AppState.INSTANCE is shared
 * across tests, so setUp resets the flags the tests touch and starts StandIns. account saves a
 * master with three talkgroups. Helpers open the header menu, type into the latest dialog, send
 * raw touches and drain started intents. The main looper is idled after UI steps so posted work
 * runs before assertions.
 */
package systems.elrinor.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ovh.adan.dmr.DmrService.*;
import static systems.elrinor.poc.R.string.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import ovh.adan.dmr.AppState;

/** The main screen as Robolectric starts it; the service is seen through the intents it gets. */
@RunWith(RobolectricTestRunner.class)
public class LiteActivityTest {
    private Application app;
    private Store store;
    private final AppState st = AppState.INSTANCE;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandIns.INSTANCE.start(app);
        store = new Store(app);
        // Flags left by an earlier test would change the status text, PTT labels and dialogs.
        st.setConnected(false); st.setAuthRejected(false); st.setTxActive(false); st.setRxActive(false);
        st.setPrivateTarget(0); st.setPrivIncoming(0); st.setPhoneCall(false); st.setPttLatch(false);
        st.setScanTgs(Set.of()); st.setPrivAutoAccept(true);
    }

    private void account() {
        // The three talkgroups become the starting favourites, and 214, the first, the starting
        // TG.
        store.saveAccount(new Master("1", "Local", "localhost", 62031, 62041,
                List.of(new Talkgroup(214, ""), new Talkgroup(2141, ""), new Talkgroup(9990, ""))), "ea1abc", 2140001, "");
        // Keeps the accessibility prompt from showing; only the last test clears it.
        store.setAccAsked(true);
    }

    private LiteActivity launch(boolean account) {
        if (account) account();
        // setup takes the activity through create, start and resume; idle then runs what those
        // posted on the main looper.
        LiteActivity a = Robolectric.buildActivity(LiteActivity.class).setup().get();
        idle();
        return a;
    }

    private static String txt(View v) { return ((TextView) v).getText().toString(); }
    private String s(int id, Object... args) { return app.getString(id, args); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static void idle(java.time.Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 s, idling the looper each time so results posted
        // from background threads land; the final assert fails the test on time-out.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    private List<String> actions() {
        List<String> out = new ArrayList<>();
        // Each call empties Robolectric's queue of started services, so tests also call it just to
        // drop intents sent before the step they check.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) out.add(i.getAction());
        return out;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static void type(String text) {
        // Fills the first text field in the dialog's view tree and presses the positive button.
        AlertDialog d = dialog();
        ((EditText) all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<View> all(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        // Depth-first over the view tree, collecting each view of the given class in tree order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Opens the menu through the header's second child, then clicks the first entry whose text
     * equals the label formatted with args, failing the test when none matches.
     */
    private static void menu(LiteActivity a, int label, Object... args) {
        ((View) a.header.getChildAt(1)).performClick();
        idle();
        String want = RuntimeEnvironment.getApplication().getString(label, args);
        for (View v : all(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (want.contentEquals(((TextView) v).getText())) { v.performClick(); idle(); return; }
        throw new AssertionError("no menu entry " + want);
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (5, 5) in the view with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    @Test public void rules() {
        // setupError returns the string resource of the problem, or 0; a blank callsign gives
        // setup_sub.
        assertEquals(setup_sub, LiteActivity.setupError(" ", "2140001"));
        // The ID must be digits, and by these cases 6 and 8 digits fail, as does a letter O.
        for (String bad : new String[]{"", "214000", "21400011", "21400O1"})
            assertEquals(bad, id_digits, LiteActivity.setupError("EA1ABC", bad));
        // Both are valid, so the two zeros sum to 0.
        assertEquals(0, LiteActivity.setupError("EA1ABC", "2140001") + LiteActivity.setupError("EA1ABC", "214000198"));
        // parseTg gives 0 for anything that is not a number from 1 to 16777215, the largest 24-bit
        // value.
        for (String bad : new String[]{"", "0", "-5", "tg", "16777216", "123456789"}) assertEquals(bad, 0, LiteActivity.parseTg(bad));
        // Spaces around the number are trimmed.
        assertEquals(16777215, LiteActivity.parseTg(" 16777215 "));
        // "poc" holds at both values tried; "auto" turns on at 240 but not at 320, and "terminal"
        // is off at 240.
        assertTrue(LiteActivity.isPocMode("poc", 600) && LiteActivity.isPocMode("auto", 240));
        assertFalse(LiteActivity.isPocMode("auto", 320) || LiteActivity.isPocMode("terminal", 240));
    }

    @Test public void setupRefusesThenSavesAndConnects() throws Exception {
        LiteActivity a = launch(false);
        waitFor(() -> a.setupMaster != null && a.setupMaster.getCount() == 2);   // status.json over the bundled three
        a.setupCall.setText("ea4xyz");
        a.setupId.setText("12345");
        AlertDialog d = dialog();
        // ID 12345 has five digits, so the positive button shows a toast and leaves the dialog
        // open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(s(id_digits), toast());
        assertTrue(d.isShowing());
        // A blank callsign with a good ID reports setup_sub and saves nothing.
        a.setupCall.setText(" ");
        a.setupId.setText("2141234");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(s(setup_sub), toast());
        assertFalse(store.getConfigured());
        a.setupCall.setText("ea4xyz");
        // With both fields valid the dialog closes, the callsign is stored upper-cased with the
        // chosen master's host, and the service gets ACTION_START.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(store.getConfigured());
        assertEquals("EA4XYZ", store.getCallsign());
        assertEquals("localhost", store.getP().getString("host", ""));
        assertEquals(List.of(ACTION_START), actions());
        // The title joins the callsign and the chosen master's name.
        assertEquals("EA4XYZ · ADN España", txt(a.title));
    }

    @Test public void powerAndHeaderFollowState() {
        LiteActivity a = launch(true);
        // The account is stored but the service is not wanted yet, so the status asks for a tap on
        // power.
        assertEquals(s(st_disconnected) + " · " + s(st_tap_power), txt(a.status));
        // Tapping the title is the power toggle: it stores wantOn and starts the service.
        a.title.performClick();
        assertEquals(List.of(ACTION_START), actions());
        assertTrue(store.getWantOn());
        List<String> texts = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // Each look refreshes the screen and records the status text and header colour for the
        // current AppState.
        Runnable look = () -> {
            a.refresh();
            texts.add(txt(a.status));
            colours.add(((android.graphics.drawable.ColorDrawable) a.header.getBackground()).getColor());
        };
        look.run();                                                   // connecting
        st.setAuthRejected(true); look.run(); st.setAuthRejected(false);
        st.setConnected(true); look.run();                            // listening
        // A group receive needs RX active with a fresh last-RX time, a TG and a source.
        st.setRxTg(214); st.setRxSrc(3101001); st.setRxLastMs(System.currentTimeMillis()); st.setRxActive(true); look.run();
        st.setRxPrivate(true); look.run(); st.setRxPrivate(false); st.setRxActive(false);
        st.setTxActive(true); st.setTxStartMs(System.currentTimeMillis()); look.run();
        // The RX source is shown through Who.line; TX shows TG 214 and 0 s elapsed, since
        // txStartMs is now.
        String who = Who.INSTANCE.line(3101001, "");
        assertEquals(List.of(s(st_connecting), s(st_auth_rejected), s(st_listening, 214),
                s(st_rx, 214, who), s(st_rx_priv, who), s(st_tx, 214, 0)), texts);
        // Each of the six states paints the header in its own colour.
        assertEquals(6, Set.copyOf(colours).size());
        st.setTxActive(false);
        // A second tap on the title stops the service.
        a.title.performClick();
        assertEquals(List.of(ACTION_STOP), actions());
        assertFalse(store.getWantOn());
    }

    @Test public void pttButtonHoldLatchAndLabels() {
        account();
        // Connected is set before launch, so the account is saved first and launch does not save
        // it again.
        st.setConnected(true);
        LiteActivity a = launch(false);
        // Drops the start intent from the launch.
        actions();
        assertEquals(s(ptt_hold), txt(a.pttView));
        // A touch down sends PTT down; the label turns to on-air once AppState reports TX.
        touch(a.pttView, MotionEvent.ACTION_DOWN);
        st.setTxActive(true); st.setTxStartMs(System.currentTimeMillis()); a.refresh();
        assertEquals(s(ptt_on_air), txt(a.pttView));
        st.setTxActive(false); a.refresh();                   // the time-out ended TX, the button still held
        assertEquals(s(ptt_hold), txt(a.pttView));
        // Releasing sends PTT up.
        touch(a.pttView, MotionEvent.ACTION_UP);
        st.setPttLatch(true);
        // With the latch on, each click toggles: the first sends down, the second up.
        a.pttView.performClick();
        a.pttView.performClick();
        assertEquals(List.of(ACTION_PTT_DOWN, ACTION_PTT_UP, ACTION_PTT_DOWN, ACTION_PTT_UP), actions());
        st.setRxLastMs(System.currentTimeMillis()); st.setRxActive(true);
        a.refresh();
        // A fresh receive marks the channel busy.
        assertEquals(s(ptt_busy), txt(a.pttView));
        st.setPhoneCall(true);
        // During a phone call a click shows the in-call message and sends no intent.
        a.pttView.performClick();
        assertEquals(s(ptt_in_call_msg), txt(a.pttView));
        assertEquals(List.of(), actions());
    }

    @Test public void pocModeHasTheBigPttArea() {
        account();
        store.setUiMode("poc");
        st.setConnected(true);
        LiteActivity a = launch(false);
        assertEquals(s(poc_hint), txt(a.pttView));
        // A positive layout weight lets the PTT area take the spare space.
        assertTrue(((android.widget.LinearLayout.LayoutParams) a.pttView.getLayoutParams()).weight > 0);
        touch(a.pttView, MotionEvent.ACTION_DOWN);
        st.setTxActive(true); st.setTxStartMs(System.currentTimeMillis()); a.refresh();
        assertEquals(s(poc_on_air), txt(a.pttView));
        touch(a.pttView, MotionEvent.ACTION_UP);
        assertTrue(actions().containsAll(List.of(ACTION_PTT_DOWN, ACTION_PTT_UP)));
    }

    @Test public void talkgroupEntryFavouritesAndSteps() {
        account();
        // With wantOn set, a TG change reaches the running service as ACTION_RELOAD.
        store.setWantOn(true);
        LiteActivity a = launch(false);
        actions();
        a.tgView.performClick();
        // 99999999 is above 16777215, so it is refused with a toast and TG 214 stays.
        type("99999999");
        assertEquals(s(tg_number), toast());
        assertEquals(214, store.getTg());
        a.tgView.performClick();
        type("2142");
        assertEquals(2142, store.getTg());
        // The accepted TG goes to the service as a single reload.
        assertEquals(List.of(ACTION_RELOAD), actions());
        menu(a, fav_add, 2142);
        // The new TG is appended after the account's three favourites.
        assertEquals(List.of(214, 2141, 9990, 2142), store.getFavorites());
        ((ViewGroup) a.tgView.getParent()).getChildAt(2).performClick();   // next: wraps round
        assertEquals(214, store.getTg());
        assertTrue(txt(a.tgView).startsWith("TG 214"));
    }

    @Test public void scanChecksScannerPriorityAndSkip() {
        account();
        store.setWantOn(true);
        LiteActivity a = launch(false);
        menu(a, favorites);
        List<View> checks = all(dialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        // Check boxes follow the favourites order, so indices 1 and 2 are 2141 and 9990; checking
        // them turns scanning on at once.
        for (int i : new int[]{1, 2}) ((CheckBox) checks.get(i)).setChecked(true);   // 2141, 9990
        assertEquals(Set.of(2141, 9990), store.getScan());
        assertEquals(s(scanner_state_on, "2141, 9990"), txt(a.scanView));
        // Scanner off empties the active scan set but keeps the scan list.
        menu(a, scanner_off);
        assertEquals(Set.of(), store.getScan());
        assertEquals(Set.of(2141, 9990), store.getScanList());
        // Priority is set to the current TG, 214, under KEY_PRI.
        menu(a, pri);
        assertEquals(214, store.getP().getInt(KEY_PRI, 0));
        // Puts RX on 2141 while it is in the scan set, so the menu offers to skip it.
        st.setScanTgs(Set.of(2141)); st.setRxTg(2141); st.setRxLastMs(System.currentTimeMillis()); st.setRxActive(true);
        menu(a, say_skip, 2141);
        assertTrue(st.isSkipped(2141));
        // The skip reaches the service as a reload.
        assertTrue(actions().contains(ACTION_RELOAD));
    }

    @Test public void privateCallsByIdBySearchAndIncoming() throws Exception {
        LiteActivity a = launch(true);
        a.privButton.performClick();
        type("3101001");
        assertEquals(3101001, st.getPrivateTarget());
        // A private target shows a countdown; 20 or 19 s allows for a second passing before the
        // refresh.
        assertTrue(txt(a.privView).matches(".* (20|19) s"));
        // Tapping again while a target is set clears it.
        a.privButton.performClick();
        assertEquals(0, st.getPrivateTarget());
        a.privButton.performClick();
        // Text that is not an ID is searched as a callsign; the results come in the background, so
        // the test waits for a two-item pick list.
        type("ea1abc");
        waitFor(() -> dialog().getListView() != null && dialog().getListView().getCount() == 2);
        ListView picks = dialog().getListView();
        assertTrue(picks.getAdapter().getItem(1).toString().startsWith("EA1ABC · Ana · Gijon"));
        // Picking the second result targets its ID, 2140002.
        shadowOf(picks).performItemClick(1);
        assertEquals(2140002, st.getPrivateTarget());
        // With auto-accept off, an incoming private call asks through a dialog; accepting makes
        // the caller the target and clears the incoming ID.
        st.setPrivAutoAccept(false);
        st.setPrivIncoming(2140001);
        a.refresh();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2140001, st.getPrivateTarget());
        assertEquals(0, st.getPrivIncoming());
    }

    @Test public void heardListNewestFirstAndTapCallsBack() {
        LiteActivity a = launch(true);
        st.addHeard(2140001, false, 3100, false);
        st.addHeard(3101001, true, 0, false);
        // The heard list shows the newest entry first, so the private call from 3101001 tops it.
        a.refresh();
        String top = txt(a.heardBox.getChildAt(0));
        assertTrue(top, top.endsWith(Who.INSTANCE.line(3101001, "") + " · " + s(heard_private)));
        assertTrue(txt(a.heardBox.getChildAt(1)).contains(Who.INSTANCE.line(2140001, "") + " · TG 3100"));
        // Tapping a group entry tunes its TG; tapping a private entry calls the station back.
        a.heardBox.getChildAt(1).performClick();
        assertEquals(3100, store.getTg());
        a.heardBox.getChildAt(0).performClick();
        assertEquals(3101001, st.getPrivateTarget());
    }

    @Test public void accessibilityPromptOnceMastersRefreshAndExit() throws Exception {
        account();
        store.setAccAsked(false);
        LiteActivity a = launch(false);
        // The prompt is posted with a delay and shows within 2 s of looper time.
        idle(java.time.Duration.ofSeconds(2));
        assertEquals(s(acc_consent_title), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.getAccAsked());
        // Consent opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        menu(a, master_refresh);
        // The refresh runs off the main thread; the toast reports the 2 masters from status.json.
        waitFor(() -> s(master_refreshed, 2).equals(toast()));
        assertEquals("localhost", a.masters.get(0).getHost());
        // Drops earlier intents so that only the exit's stop is checked.
        actions();
        menu(a, exit_app);
        assertEquals(List.of(ACTION_STOP), actions());
        // Exit stops the service and finishes the activity, and a second later the process is
        // killed.
        assertTrue(a.isFinishing());
        idle(java.time.Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
