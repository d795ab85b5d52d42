/*
 * Accessibility service that intercepts hardware key events to drive the radio. When connected on
 * API 29 or later, it opens the app's launch screen if the Store says autostart is on, the app is
 * configured, and the device booted under five minutes ago. onKeyEvent logs the first event of
 * some keys through AppState.bgKey. While Store.wantOn holds, it turns the configured up/down keys
 * into Radio.stepTg steps with optional spoken announcements, and a configured push-to-talk key
 * into press and release intents for DmrService. Returning true consumes a key; false lets the
 * system handle it.
 */
package ovh.adan.dmr

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import systems.elrinor.poc.Announcer
import systems.elrinor.poc.Radio
import systems.elrinor.poc.Store

class PttAccessibilityService : AccessibilityService() {

    /**
     * Created on connect and shut down in onDestroy.
     */
    private var announcer: Announcer? = null

    /**
     * True between a forwarded push-to-talk press and its release; the local down in onKeyEvent
     * shadows it, hence this.down there.
     */
    @Volatile private var down = false

    public override fun onServiceConnected() {
        announcer = Announcer(this)
        val store = Store(this)

        // 300,000 ms is five minutes of elapsedRealtime, which counts from boot.
        if (Build.VERSION.SDK_INT >= 29 && store.autostart && store.configured &&
            SystemClock.elapsedRealtime() < 300_000L) {
            try {
                packageManager.getLaunchIntentForPackage(packageName)?.also {
                    // NEW_TASK is needed to start an activity from a service context.
                    startActivity(it.addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (e: Throwable) {  }
        }
    }
    override fun onInterrupt() { }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) { }

    override fun onDestroy() {
        announcer?.shutdown()
        super.onDestroy()
    }

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Auto-repeat events are not logged.
        if (event.repeatCount == 0) {
            // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn.
            val off = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                !pm.isInteractive else !pm.isScreenOn
            val slots = listOf(
                prefs.getInt("", -1),
                prefs.getInt("", -1),
                prefs.getInt("", -1)
            )
            // Unset slots read -1, so they never match a key code.
            if (off || slots.contains(event.keyCode))
                AppState.bgKey(this,
                    "tecla " + event.keyCode + " " +
                    KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_") + " " +
                    (if (event.action == KeyEvent.ACTION_DOWN) "" else ""))
        }
        // With the radio not wanted on, every key passes through to the system.
        if (!Store(this).wantOn) return false

        val up = prefs.getInt("", -1)
        val down = prefs.getInt("", -1)
        // Unset preferences are -1, so the keyCode >= 0 check keeps them from matching.
        if (event.keyCode >= 0 && (event.keyCode == up || event.keyCode == down)) {
            // Steps only on the first press and never while transmitting; repeats and releases of
            // these keys are still consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !AppState.txActive) {
                val store = Store(this)
                val t = Radio.stepTg(this, store, if (event.keyCode == up) 1 else -1)
                // If there is something to announce, it is spoken and the key is consumed.
                if (store.voice) Radio.stepSay(this, store, t)?.let { announcer?.say(it); return true }
            }
            return true
        }

        if (!prefs.getBoolean("", false)) return false
        val code = prefs.getInt("", -1)
        // A negative stored code means no push-to-talk key is set.
        if (code < 0 || event.keyCode != code) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Repeats and a second press without a release are swallowed, so each press is
                // forwarded once.
                if (event.repeatCount == 0 && !this.down) {
                    this.down = true
                    DmrService.hwPttPressed(this)
                    ptt(true)
                }
                return true
            }
            KeyEvent.ACTION_UP -> {
                // A release is only forwarded after a forwarded press.
                if (this.down) { this.down = false; ptt(false) }
                return true
            }
            else -> return true
        }
    }

    private fun ptt(pressed: Boolean) {
        val action = if (pressed) "" else ""
        // startService failures are ignored, so a lost press or release leaves no error behind.
        try {
            val intent = Intent(this, DmrService::class.java)
                .setAction(action)
            startService(intent)
        } catch (e: Exception) {  }
    }
}
