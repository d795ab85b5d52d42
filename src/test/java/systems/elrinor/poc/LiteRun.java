package systems.elrinor.poc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ovh.adan.dmr.AppState;
import ovh.adan.dmr.DmrService;

/**
 * The start (README "Run"), not a test: runs the app under Robolectric against a DMR master on
 * this machine (stubs/standin/DmrMaster). Robolectric is the Android host: it creates LiteActivity,
 * hands the service intents the screen sends to DmrService and runs the main looper in step with
 * real time. Then it prints AppState's log and saves a screenshot.
 * -Dseconds=20 -Dodtp=62041 -Dhbp=62031 -Dcall=EA1ABC -Did=2140001 -Dpass= -Dui=terminal|poc
 * -Dtalk=N (hold PTT from second N for 3 s) -Dshot=target/lite.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiteRun {
    private DmrService svc;
    private int starts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = new Store(app);
        store.saveAccount(new Master("local", "Stand-in", "localhost", Integer.getInteger("hbp", 62031),
                Integer.getInteger("odtp", 62041), List.of(new Talkgroup(9990, "Parrot"), new Talkgroup(214, ""))),
                System.getProperty("call", "EA1ABC"), Integer.getInteger("id", 2140001), System.getProperty("pass", ""));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        store.setWantOn(true);
        store.setAccAsked(true);
        store.setUiMode(System.getProperty("ui", "terminal"));
        LiteActivity a = Robolectric.buildActivity(LiteActivity.class).setup().get();
        int talk = Integer.getInteger("talk", -1) * 20;
        View ptt = a.pttView;
        for (int t = 0; t < Integer.getInteger("seconds", 20) * 20; t++) {
            if (t == talk) touch(ptt, MotionEvent.ACTION_DOWN);
            if (t == talk + 60) touch(ptt, MotionEvent.ACTION_UP);
            deliver(app);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (String line : AppState.INSTANCE.snapshot()) System.out.println(line);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        String shot = System.getProperty("shot", "target/lite.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("pantalla: " + shot);
        if (svc != null) svc.onDestroy();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** What Android does with startService: the intents go to the one DmrService. */
    private void deliver(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            try {
                if (svc == null) svc = Robolectric.buildService(DmrService.class, i).create().get();
                svc.onStartCommand(i, 0, ++starts);
            } catch (RuntimeException e) {
                System.out.println("servicio: " + e);
            }
        }
    }
}
