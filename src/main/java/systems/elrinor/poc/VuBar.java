/*
 * Draws a horizontal level meter: a dark rounded track with a rounded fill on top, whose width is
 * the level times the view width. onSizeChanged rebuilds the gradient to the new width. setLevel
 * clamps its input to 0..1 and calls invalidate so that onDraw repaints.
 */
package systems.elrinor.poc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * VU-meter: barra con degradado y puntas redondeadas. El nivel va de 0 a 1.
 */
public final class VuBar extends View {
   private final Paint background;
   private final Paint foreground;
   private final RectF rect;
   private Shader shader;
   /**
    * Last accepted level, always within 0..1.
    */
   private float level;

   public VuBar(Context c) {
      super(c);
      // Anti-aliasing keeps the rounded ends smooth.
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.parseColor("#1F2A36"));
      this.background = paint;
      this.foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.rect = new RectF();
   }

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The gradient spans the whole width, from green to yellow at 60% to red, so the color at
      // the end of the fill depends on the level: at 0.6 the fill ends on yellow.
      this.shader = new LinearGradient(0.0F, 0.0F, (float)w, 0.0F, new int[]{Color.parseColor("#22DD55"), Color.parseColor("#FFD400"), Color.parseColor("#FF2A2A")}, new float[]{0.0F, 0.6F, 1.0F}, Shader.TileMode.CLAMP);
   }

   @Override
   public void onDraw(Canvas canvas) {
      // A radius of half the height makes both ends semicircles; rect is reused so onDraw
      // allocates nothing.
      float r = (float)this.getHeight() / 2.0F;
      this.rect.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
      canvas.drawRoundRect(this.rect, r, r, this.background);
      if (!(this.level <= 0.0F)) {
         this.foreground.setShader(this.shader);
         this.rect.set(0.0F, 0.0F, (float)this.getWidth() * this.level, (float)this.getHeight());
         canvas.drawRoundRect(this.rect, r, r, this.foreground);
      }
   }

   // Ignora cambios menores de 0.01 salvo que el nivel baje a cero.
   public final void setLevel(float level) {
      level = level < 0.0F ? 0.0F : (level > 1.0F ? 1.0F : level);
      // For example, a change from 0.50 to 0.505 is skipped, but 0.004 to 0 still repaints so the
      // bar empties fully.
      if (Math.abs(level - this.level) < 0.01F && level != 0.0F) {
         return;
      } else if (level == this.level) {
         return;
      } else {
         this.level = level;
         this.invalidate();
      }
   }
}
