package ovh.adan.dmr

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

internal class BtPtt(
  private val ctx: Context,
  private val onDown: () -> Unit,
  private val onUp: () -> Unit,
  private val log: (String) -> Unit
) {
  private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private var session: MediaSession? = null
  private var silence: AudioTrack? = null
  private var routed = false
  @Volatile var txing = false
  private val reclaimer = object : Runnable {
    override fun run() {
      reclaim()
      // en TX reclamar más a menudo
      main.postDelayed(this, if (txing) RECLAIM_TX_MS else RECLAIM_MS)
    }
  }
  // mientras el PTT Bridge lleve el botón la app no reclama la sesión
  @Volatile private var yieldUntil = 0L

  // FF = pulsar, REWIND = soltar; solo cuenta la primera pulsación, sin repeticiones
  private fun onKey(event: KeyEvent): Boolean {
    val rw = event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
    if (event.keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && !rw) return false
    // Key-up events and auto-repeats are still consumed but trigger nothing.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
      main.post {
        log(if (rw) "micro BT: soltado (REWIND)" else "micro BT: pulsado (FF)")
        if (rw) onUp() else onDown()
      }
    }
    return true
  }

  // reanudar el bucle de silencio para recuperar la sesión de medios
  private fun reclaim() {
    // While the bridge holds the button, this neither builds nor restarts the silent track.
    if (System.currentTimeMillis() < yieldUntil) return
    // Any failure releases the track and clears it, so the next reclaim builds a new one from
    // scratch.
    try {
      val t = silence ?: run {
        val n = 1600                                               // 200 ms a 8 kHz en bucle
        val built = if (Build.VERSION.SDK_INT >= 23) AudioTrack.Builder()
          .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
          .setAudioFormat(AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
          .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(n * 2).build()
        else @Suppress("DEPRECATION") AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, n * 2, AudioTrack.MODE_STATIC)
        // 1600 zero samples of 16-bit mono fill exactly the 3200-byte static buffer with silence.
        built.write(ShortArray(n), 0, n)
        // Loop count -1 repeats the whole buffer indefinitely, so one play() keeps the silence
        // going.
        built.setLoopPoints(0, n, -1)
        built.also { silence = it }
      }
      // Pausing a track that is already playing makes the following play() a fresh start instead
      // of a no-op on a running track.
      if (t.playState == AudioTrack.PLAYSTATE_PLAYING) t.pause()
      t.play()
    } catch (e: Exception) { try { silence?.release() } catch (e: Exception) {}; silence = null }
  }

  // dispositivo SCO disponible para comunicación (API 31+)
  private fun sco(): AudioDeviceInfo? =
    if (Build.VERSION.SDK_INT >= 31) am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } else null

  // ráfaga de reclamaciones a los 150 y 400 ms
  fun reclaimSoon() { for (d in longArrayOf(150L, 400L)) main.postDelayed(BtPttRunnable(this, 1), d) }

  // al terminar de emitir, soltar el dispositivo de comunicación si lo habíamos fijado
  fun routeIdle() {
    if (routed) { routed = false; if (Build.VERSION.SDK_INT >= 31) try { am.clearCommunicationDevice() } catch (e: Exception) {} }
  }

  // ruta el TX al mic bluetooth (SCO); true solo si acaba de cambiar la ruta
  fun routeTx(): Boolean {
    val rx = ctx.getSharedPreferences("dmr", Context.MODE_PRIVATE)
    // A missing preference counts as enabled.
    if (!rx.getBoolean("bt_mic", true) || Build.VERSION.SDK_INT < 31) return false
    val sco = sco() ?: return false
    val onSco = am.communicationDevice?.id == sco.id
    // Marked routed even though this call changed nothing, so routeIdle still clears the device
    // after TX.
    if (onSco) { routed = true; return false }
    // The result of setCommunicationDevice becomes the routed flag; on an exception, routed keeps
    // its previous value.
    return try { routed = am.setCommunicationDevice(sco); routed } catch (e: Exception) { false }
  }

  fun start() {
    // Calling start again while a session exists does nothing.
    if (session != null) return
    val s = MediaSession(ctx, "rv-btptt")
    s.setCallback(object : MediaSession.Callback() {
      override fun onMediaButtonEvent(i: Intent): Boolean {
        val ev = i.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return super.onMediaButtonEvent(i)
        // Keys other than FF and REWIND fall through to the default handling.
        return onKey(ev) || super.onMediaButtonEvent(i)
      }
    })
    // la sesión recibe los botones de medios y se anuncia en reproducción con FF y REWIND
    s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
    s.setPlaybackState(PlaybackState.Builder().setActions(PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND).setState(PlaybackState.STATE_PLAYING, 0, 0f).build())
    s.isActive = true
    session = s
    reclaim()
    main.postDelayed(reclaimer, RECLAIM_MS)
    log("micro BT: PTT activo (FF=pulsar, REWIND=soltar)")
  }

  fun stop() {
    // This handler belongs to this instance, so this drops the reclaim loop, pending reclaimSoon
    // bursts and any key events not yet dispatched.
    main.removeCallbacksAndMessages(null)
    try { session?.release() } catch (e: Exception) {}
    session = null
    try { silence?.stop(); silence?.release() } catch (e: Exception) {}
    silence = null
    routeIdle()
  }

  // el PTT Bridge toma el botón: pausar el silencio y no reclamar durante YIELD_MS; al soltarlo, reclamar de nuevo
  fun yieldTo(active: Boolean) {
    // Read before yieldUntil is updated, so repeated yieldTo(true) calls only extend the window
    // without pausing or logging again.
    val was = System.currentTimeMillis() < yieldUntil
    if (active) {
      yieldUntil = System.currentTimeMillis() + YIELD_MS
      if (!was) {
        try { silence?.pause() } catch (e: Exception) {}
        log("micro BT: PTT Bridge activo, él lleva el botón")
      }
    } else {
      yieldUntil = 0L
      if (was) {
        log("micro BT: PTT Bridge cerrado, la app recupera el botón")
        main.post(BtPttRunnable(this, 0))
      }
    }
  }

  companion object {
    const val RECLAIM_MS = 3000L
    const val RECLAIM_TX_MS = 700L
    const val YIELD_MS = 8000L

    @JvmStatic fun reclaimFromYield(ptt: BtPtt) = ptt.reclaim()
    @JvmStatic fun reclaimFromDelay(ptt: BtPtt) = ptt.reclaim()
  }
}
