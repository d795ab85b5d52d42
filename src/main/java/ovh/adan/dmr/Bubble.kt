package ovh.adan.dmr

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

// burbuja con anillo: al encender un modo el anillo se cierra en 600 ms desde abajo (modo 1) o desde arriba (modo 2),
// respira mientras sigue encendido y se desvanece en 250 ms al volver a 0
internal class Bubble(ctx: Context, private val dp: Float) : LinearLayout(ctx) {
  private var base = 0xFF56606E.toInt()
  private var mode = 0                // 0 apagado, otro valor encendido
  private var lastMode = 1            // último modo encendido: decide color y punto de arranque del anillo
  private var fuse = 0f               // cierre del arco 0..1
  private var breath = 0f             // pulso con el anillo ya cerrado 0..1
  private var ringAlpha = 0f
  private val ringW = 3f * dp
  private var fuseAnim: ValueAnimator? = null
  private var fadeAnim: ValueAnimator? = null
  private var breathAnim: ValueAnimator? = null

  /**
   * LinearLayout skips onDraw by default; without this, neither the sphere nor the ring would be
   * drawn.
   */
  init { setWillNotDraw(false) }

  private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
  private var shaderFor = 0
  private var shaderW = 0
  private fun darken(c: Int, k: Float) = Color.rgb((Color.red(c) * (1 - k)).toInt(), (Color.green(c) * (1 - k)).toInt(), (Color.blue(c) * (1 - k)).toInt())
  /**
   * lighten moves each channel the fraction k toward 255; for example, red 86 at 0.28 becomes 133.
   */
  private fun lighten(c: Int, k: Float) = Color.rgb((Color.red(c) + (255 - Color.red(c)) * k).toInt(), (Color.green(c) + (255 - Color.green(c)) * k).toInt(), (Color.blue(c) + (255 - Color.blue(c)) * k).toInt())
  private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40000000 }
  private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f * dp; color = 0x55ffffff }
  private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = ringW
  }
  private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {   // halo: el mismo arco ancho y translúcido
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = ringW * 2.6f
  }
  private val spark = Paint(Paint.ANTI_ALIAS_FLAG)
  private val oval = RectF()

  /**
   * The colour follows lastMode rather than mode, so a fading ring keeps the colour of the mode it
   * showed.
   */
  private fun ringColor() = if (lastMode == 1) 0xFFFFF04D.toInt() else 0xFF6BFFFF.toInt()

  override fun onDetachedFromWindow() { super.onDetachedFromWindow(); fuseAnim?.cancel(); fadeAnim?.cancel(); breathAnim?.cancel(); breathAnim = null }

  override fun onDraw(c: Canvas) {
    val cx = width / 2f; val cy = height / 2f
    val maxR = minOf(width, height) / 2f
    // With dp = 3, ringW = 9 and a 120 px view: maxR 60, gap 12.6, r 47.4, bubble radius 42.
    val gap = 1.4f * ringW                              // hueco para el anillo y su halo
    val r = maxR - gap
    val br = r - 0.6f * ringW                           // radio de la burbuja, dentro del anillo
    // esfera: clara arriba-izq, más oscura hacia el borde, sombra debajo
    if (shaderFor != base || shaderW != width) {
      shaderFor = base; shaderW = width
      fill.shader = RadialGradient(cx - br * 0.35f, cy - br * 0.45f, br * 1.5f,
        intArrayOf(lighten(base, 0.28f), base, darken(base, 0.22f)), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    }
    c.drawCircle(cx, cy + 1.5f * dp, br, shadow)
    c.drawCircle(cx, cy, br, fill)
    c.drawCircle(cx, cy, br - 0.5f * dp, rim)
    if (ringAlpha > 0f && fuse > 0f) {
      val col = ringColor()
      // Once the ring is closed, its alpha breathes between 65% and 100%. For example, ringAlpha
      // 0.5 at breath 0 gives alpha 82.
      val pulse = if (fuse >= 1f) 0.65f + breath * 0.35f else 1f   // pulso una vez cerrado el anillo
      val a = (255 * ringAlpha * pulse).toInt()
      ring.color = col; ring.alpha = a
      glow.color = col; glow.alpha = (a * 0.28f).toInt()
      oval.set(cx - r, cy - r, cx + r, cy + r)
      // Each arc is drawn both ways from its start angle, so fuse = 1 gives a full 360° ring.
      val sweep = 180f * fuse                            // simétrico hacia ambos lados desde el punto de arranque
      // Angles run clockwise from 3 o'clock with y pointing down, so 90° is the bottom and 270° is
      // the top.
      val startA = if (lastMode == 2) 270f else 90f      // modo 2 arranca arriba, el resto abajo
      c.drawArc(oval, startA, sweep, false, glow)        // halo (detrás)
      c.drawArc(oval, startA, -sweep, false, glow)
      c.drawArc(oval, startA, sweep, false, ring)
      c.drawArc(oval, startA, -sweep, false, ring)
      if (fuse < 1f) {                                   // chispas en las dos puntas
        spark.color = 0xFFFFFFFF.toInt(); spark.alpha = a
        for (sgn in intArrayOf(1, -1)) {
          val ang = Math.toRadians((startA + sgn * sweep).toDouble())
          val sx = cx + r * Math.cos(ang).toFloat(); val sy = cy + r * Math.sin(ang).toFloat()
          spark.alpha = (a * 0.35f).toInt(); c.drawCircle(sx, sy, ringW * 1.8f, spark)
          spark.alpha = a;                   c.drawCircle(sx, sy, ringW * 0.8f, spark)
        }
      }
    }
    super.onDraw(c)   // el contenido encima de la esfera
  }

  fun setState(color: Int, newMode: Int) {
    base = color
    val prev = mode
    if (newMode != prev) {
      mode = newMode
      fuseAnim?.cancel(); fadeAnim?.cancel()
      if (newMode != 0) {
        lastMode = newMode
        // Switching directly between two non-zero modes restarts the close-up and changes the
        // colour; the breathing keeps running.
        ringAlpha = 1f; fuse = 0f
        fuseAnim = ValueAnimator.ofFloat(0f, 1f).apply {
          duration = 600; interpolator = DecelerateInterpolator(1.4f)
          addUpdateListener(BubbleAnimatorListener(this@Bubble, 0))
          start()
        }
        // Breathing is created only once per lit period and is not restarted when the mode
        // changes.
        if (breathAnim == null) {               // respiración en bucle mientras siga encendido
          breathAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            // During the close-up, the fuse animator already redraws, so breathing redraws only
            // after the ring has closed.
            addUpdateListener(BubbleAnimatorListener(this@Bubble, 1))
            start()
          }
        }
      } else if (prev != 0) {
        breathAnim?.cancel(); breathAnim = null
        // The fade starts from the current alpha, and fuse stays as it is, so the ring fades out
        // as drawn.
        fadeAnim = ValueAnimator.ofFloat(ringAlpha, 0f).apply {
          duration = 250
          addUpdateListener(BubbleAnimatorListener(this@Bubble, 2))
          start()
        }
      }
    }
    invalidate()
  }

  companion object {
    @JvmStatic fun updateFuse(b: Bubble, a: ValueAnimator) { b.fuse = a.animatedValue as Float; b.invalidate() }
    @JvmStatic fun updateBreath(b: Bubble, a: ValueAnimator) { b.breath = a.animatedValue as Float; if (b.fuse >= 1f) b.invalidate() }
    @JvmStatic fun updateRingAlpha(b: Bubble, a: ValueAnimator) { b.ringAlpha = a.animatedValue as Float; b.invalidate() }
  }
}
