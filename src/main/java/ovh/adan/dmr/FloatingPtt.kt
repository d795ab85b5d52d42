package ovh.adan.dmr

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import systems.elrinor.poc.Store

/**
 * El PTT flotante (Bubble) sobre otras apps: el asa de arriba lo mueve, mantener la burbuja transmite.
 * show() / hide() desde el hilo principal; show() no hace nada sin el ajuste o sin permiso de superposición.
 */
class FloatingPtt(ctx: Context) {
  private val ctx = ctx.applicationContext
  private val wm = this.ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  private val dp = this.ctx.resources.displayMetrics.density
  private val handler = Handler(Looper.getMainLooper())
  private val keyRun = CallbackRunnable(1, this)
  private val bubble = Bubble(this.ctx, dp).apply {
    gravity = Gravity.CENTER
    addView(TextView(ctx).apply { text = "PTT"; setTextColor(Color.WHITE); textSize = 14f })
    setOnTouchListener(FloatingPttTouchListener(this@FloatingPtt, 0))
  }
  private val root = LinearLayout(this.ctx).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
    addView(TextView(ctx).apply {                        // asa para arrastrar
      text = "✥"; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
      setBackgroundColor(0x99000000.toInt()); setPadding((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
      setOnTouchListener(FloatingPttTouchListener(this@FloatingPtt, 1))
    })
    addView(bubble, LinearLayout.LayoutParams((72 * dp).toInt(), (72 * dp).toInt()))
  }
  @Suppress("DEPRECATION")
  private val lp = WindowManager.LayoutParams(
    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
    if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
  ).apply { gravity = Gravity.TOP or Gravity.START; x = 0; y = (160 * dp).toInt() }
  private var shown = false
  private var held = false
  private var dragX = 0f
  private var dragY = 0f

  /** Muestra la burbuja si el ajuste está activo y hay permiso de superposición; true si queda a la vista. */
  fun show(): Boolean {
    if (shown) return true
    if (!Store(ctx).floatPtt || (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ctx))) return false
    lp.alpha = Store(ctx).floatAlpha / 100f
    wm.addView(root, lp)
    shown = true
    runKeyRun(this)
    return true
  }

  fun hide() {
    handler.removeCallbacks(keyRun)
    if (held) ptt(false)                                 // sin soltar no llegaría el UP
    if (shown) wm.removeView(root)
    shown = false
  }

  private fun ptt(down: Boolean) {
    held = down
    try {
      ctx.startService(Intent(ctx, DmrService::class.java).setAction(if (down) DmrService.ACTION_PTT_DOWN else DmrService.ACTION_PTT_UP))
    } catch (e: Exception) { }
  }

  companion object {
    private const val TX = 0xFFD32F2F.toInt()            // rojo, anillo modo 1 (amarillo desde abajo)
    private const val RX = 0xFF2E7D32.toInt()            // verde, anillo modo 2 (cian desde arriba)
    private const val IDLE = 0xFF56606E.toInt()
    private const val OFF = 0xFF2A2D33.toInt()           // sin conexión

    /** Cada 250 ms mientras se ve: la burbuja sigue a AppState. */
    @JvmStatic fun runKeyRun(fp: FloatingPtt) {
      if (!fp.shown) return
      when {
        AppState.txActive -> fp.bubble.setState(TX, 1)
        AppState.rxBusy() -> fp.bubble.setState(RX, 2)
        else -> fp.bubble.setState(if (AppState.connected) IDLE else OFF, 0)
      }
      fp.handler.postDelayed(fp.keyRun, 250)
    }

    @JvmStatic fun handleGrip(fp: FloatingPtt, v: View, e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> fp.ptt(true)
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (fp.held) fp.ptt(false)
      }
      return true
    }

    @JvmStatic fun handleDrag(fp: FloatingPtt, v: View, e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> { fp.dragX = fp.lp.x - e.rawX; fp.dragY = fp.lp.y - e.rawY }
        MotionEvent.ACTION_MOVE -> if (fp.shown) {
          fp.lp.x = (fp.dragX + e.rawX).toInt(); fp.lp.y = (fp.dragY + e.rawY).toInt()
          fp.wm.updateViewLayout(fp.root, fp.lp)
        }
      }
      return true
    }
  }
}
