/*
 * Draws a grid of talkgroup tiles and turns touches on it into pick and long-press callbacks. set
 * supplies the rows, keyed by talkgroup number, and the slots array that says which talkgroup each
 * cell shows. onSizeChanged fixes the grid shape that onDraw and cellAt both use, so drawing and
 * hit-testing agree. A press records its cell in downAt, focuses that cell and schedules the long
 * press; a release in the same cell calls onPick with that cell's talkgroup, while a long press
 * that has fired calls onLong and blocks the pick.
 */
package systems.elrinor.poc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class AirGridView extends View {
    private final int BG;
    private final int DIMCALL;
    private final int INK;
    private final int LINE;
    private final int MUTE;
    private final int RX;
    private final int RXBG;
    private final int RXDIM;
    private final int RXHOT;
    private final int SIG;
    private final int SURF;
    private final int SURF2;
    private final RectF cellRect;
    private int cols;
    /**
     * Talkgroup number whose tile label gets a ">" prefix.
     */
    private int cur;
    private final float density;
    /**
     * Press state: -1 when no press is live, -2 once the long press has fired so the release does
     * not also pick, otherwise the index of the pressed cell.
     */
    private int downAt;
    private final Paint fill;
    /**
     * Talkgroup number whose tile gets the signal-colour outline and shows the hunt badge in place
     * of the call.
     */
    private int hunt;
    private int lines;
    private final Function1 onLong;
    private final Function1 onPick;
    private final Runnable longPress;
    private final float scaledDensity;
    private Map<Integer, AirTg> rows;
    private final Paint stroke;
    private float tile;
    private float tileH;
    /**
     * Talkgroup number per cell, row-major, with null for an empty cell; if the array is shorter
     * than cols*lines, the extra cells draw empty.
     */
    private Integer[] slots;
    /**
     * Cell drawn with the thickest outline; -1 highlights no cell.
     */
    private int focus;
    private final Paint txt;

    public final int getCur() {
        return this.cur;
    }

    public final void setCur(int i) {
        this.cur = i;
    }

    public final int getHunt() {
        return this.hunt;
    }

    public final void setHunt(int i) {
        this.hunt = i;
    }

    public final int getCols() {
        return this.cols;
    }

    public final int getLines() {
        return this.lines;
    }

    public final int getSize() {
        return this.cols * this.lines;
    }

    public final int getFocus() {
        return this.focus;
    }

    public final Integer[] getSlots() {
        return this.slots;
    }

    public AirGridView(Context c, Function1 onPick, Function1 onLong) {
        super(c);
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(onPick, "onPick");
        Intrinsics.checkNotNullParameter(onLong, "onLong");
        this.onPick = onPick;
        this.onLong = onLong;
        this.density = getResources().getDisplayMetrics().density;
        this.scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        this.rows = MapsKt.emptyMap();
        this.slots = new Integer[9];
        this.focus = -1;
        this.cols = 3;
        this.lines = 3;
        this.BG = Color.parseColor("#0F1720");
        this.SURF = Color.parseColor("#18212B");
        this.SURF2 = Color.parseColor("#1F2A36");
        this.LINE = Color.parseColor("#2A3440");
        this.INK = Color.parseColor("#E8EDF2");
        this.MUTE = Color.parseColor("#8593A1");
        this.SIG = Color.parseColor("#E39A4A");
        this.RX = Color.parseColor("#4FC2A8");
        this.RXBG = Color.parseColor("#173A34");
        this.RXDIM = Color.parseColor("#2E5E55");
        this.RXHOT = Color.parseColor("#8BF5DA");
        this.DIMCALL = Color.parseColor("#5C6976");
        this.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.stroke.setStyle(Paint.Style.STROKE);
        this.txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cellRect = new RectF();
        this.downAt = -1;
        this.longPress = new DeferredRunner(0, this);
    }

    // Entry point used by the long-press runnable.
    public static void runLongPress(AirGridView view) {
        fireLongPress(view);
    }

    /**
     * Rows are indexed by talkgroup number, so a duplicate number keeps the last row; the slots
     * array is stored as given.
     */
    public final void set(List<AirTg> rows, Integer[] slots) {
        Intrinsics.checkNotNullParameter(rows, "rows");
        Intrinsics.checkNotNullParameter(slots, "slots");
        Map byTg = new LinkedHashMap();
        for (AirTg row : rows) {
            byTg.put(Integer.valueOf(row.getTg()), row);
        }
        this.rows = byTg;
        this.slots = slots;
        invalidate();
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example at density 3 with a 1080x600 px view: 1080/288 gives 3 columns and the gap is 9
        // px, so tile = (1080-18)/3 = 354. Then lines = 609/(265.5+9) = 2 and tileH = min(354,
        // 591/2) = 295.5.
        this.cols = RangesKt.coerceIn((int) (w / (96 * this.density)), 2, 3);
        float tile = (w - (getGap() * (this.cols - 1))) / this.cols;
        this.lines = RangesKt.coerceIn((int) ((h + getGap()) / ((0.75f * tile) + getGap())), 1, 3);
        this.tile = tile;
        this.tileH = Math.min(tile, (h - (getGap() * (this.lines - 1))) / this.lines);
    }

    public final void setFocus(int cell) {
        this.focus = cell;
        invalidate();
    }

    private final float getGap() {
        return 3 * this.density;
    }

    /**
     * Each cell owns its tile plus the gap after it, so a touch in a gap maps to the cell to its
     * left or above; the result is -1 when the column or row is outside the grid.
     */
    private final int cellAt(float x, float y) {
        int col = (int) (x / (this.tile + getGap()));
        int row = (int) (y / (this.tileH + getGap()));
        return (col < 0 || col >= this.cols || row < 0 || row >= this.lines) ? -1 : (row * this.cols) + col;
    }

    /**
     * Walks cells row-major. A cell whose slot is missing or null, or names a talkgroup absent
     * from rows, draws as an outline with its 1-based number; any other cell draws as a full tile.
     */
    @Override // android.view.View
    public void onDraw(Canvas cv) {
        String name;
        float text_top;
        float strokeW;
        int highlight;
        Intrinsics.checkNotNullParameter(cv, "cv");
        cv.drawColor(this.BG);
        int cellCount = getSize();
        int cell = 0;
        while (cell < cellCount) {
            float cellX = (cell % this.cols) * (this.tile + getGap());
            float cellY = (cell / this.cols) * (this.tileH + getGap());
            this.cellRect.set(cellX, cellY, this.tile + cellX, this.tileH + cellY);
            Integer tg = (Integer) ArraysKt.getOrNull(this.slots, cell);
            final AirTg t = tg != null ? this.rows.get(tg) : null;
            this.txt.setTypeface(Typeface.DEFAULT_BOLD);
            if (t == null) {
                this.stroke.setColor(this.SURF2);
                this.stroke.setStrokeWidth(this.density);
                cv.drawRect(this.cellRect, this.stroke);
                this.txt.setColor(this.LINE);
                this.txt.setTextSize(14 * this.scaledDensity);
                this.txt.setTextAlign(Paint.Align.CENTER);
                cv.drawText(String.valueOf(cell + 1), this.cellRect.centerX(), this.cellRect.centerY() + (5 * this.scaledDensity), this.txt);
            } else {
                final boolean isHunt = t.getTg() == this.hunt;
                this.fill.setColor(t.getOn() ? this.RXBG : this.SURF);
                cv.drawRect(this.cellRect, this.fill);
                // Focus or hunt takes the signal colour ahead of the on/off colour; the width is 3
                // dp for focus, 2 dp for an on or hunt tile, and otherwise 1 dp.
                this.stroke.setColor((this.focus == cell || isHunt) ? this.SIG : t.getOn() ? this.RX : this.LINE);
                this.stroke.setStrokeWidth((this.focus == cell ? 3 : (t.getOn() || isHunt) ? 2 : 1) * this.density);
                // The outline is inset by half the stroke width so that the whole stroke stays
                // inside the cell.
                cv.drawRect(this.cellRect.left + (this.stroke.getStrokeWidth() / 2), this.cellRect.top + (this.stroke.getStrokeWidth() / 2), this.cellRect.right - (this.stroke.getStrokeWidth() / 2), this.cellRect.bottom - (this.stroke.getStrokeWidth() / 2), this.stroke);
                float pad = 5 * this.density;
                this.txt.setTextAlign(Paint.Align.RIGHT);
                this.txt.setTextSize(10 * this.scaledDensity);
                this.txt.setColor((this.focus == cell || isHunt) ? this.SIG : this.MUTE);
                cv.drawText(String.valueOf(cell + 1), this.cellRect.right - pad, this.cellRect.top + pad + (9 * this.scaledDensity), this.txt);
                this.txt.setTextAlign(Paint.Align.LEFT);
                String label = (t.getTg() == this.cur ? ">" : "") + t.getTg();
                float ts = 22 * this.scaledDensity;
                this.txt.setTextSize(ts);
                // Shrinks the label 1 sp at a time from 22 sp until it fits beside the
                // right-aligned cell number, with 10 sp reserved for it. It stops once at or below
                // 12 sp even if the label still overflows.
                while (ts > 12 * this.scaledDensity && this.txt.measureText(label) > (this.tile - (2 * pad)) - (10 * this.scaledDensity)) {
                    ts -= this.scaledDensity;
                    this.txt.setTextSize(ts);
                }
                this.txt.setColor(t.getOn() ? this.INK : Color.parseColor("#9AA6B2"));
                cv.drawText(label, this.cellRect.left + pad, this.cellRect.top + pad + (0.85f * ts), this.txt);
                this.txt.setTypeface(Typeface.DEFAULT);
                this.txt.setTextSize(9 * this.scaledDensity);
                this.txt.setColor(this.MUTE);
                String name2 = t.getName();
                // An empty name falls back to the name TgNames gives for the number.
                if (name2.length() == 0) {
                    name = TgNames.INSTANCE.name(t.getTg());
                } else {
                    name = name2;
                }
                String fit = ellipsize(name, this.tile - (2 * pad));
                cv.drawText(fit, this.cellRect.left + pad, this.cellRect.top + pad + ts + (10 * this.scaledDensity), this.txt);
                this.txt.setTypeface(Typeface.DEFAULT_BOLD);
                this.txt.setTextSize(11 * this.scaledDensity);
                float bar_top = (this.cellRect.bottom - pad) - (6 * this.density);
                // Both branches set strokeW to the padding, which the activity bar below uses as
                // its inset.
                if (isHunt) {
                    this.txt.setColor(this.SIG);
                    text_top = bar_top - (4 * this.density);
                    strokeW = pad;
                    cv.drawText(getContext().getString(R.string.hunt_badge), this.cellRect.left + pad, text_top, this.txt);
                } else {
                    this.txt.setColor(t.getOn() ? this.INK : this.DIMCALL);
                    text_top = bar_top - (4 * this.density);
                    strokeW = pad;
                    cv.drawText(ellipsize(t.getCall(), this.tile - (2 * strokeW)), this.cellRect.left + pad, text_top, this.txt);
                }
                // Shows at most the last 10 activity cells. gap is the segment width after 1 px
                // between segments: with tile 354 and pad 15, (354-30-9)/10 = 31.5 px. An empty
                // cells array draws no segments.
                List segs = ArraysKt.takeLast(t.getCells(), 10);
                float gap = (this.tile - (2 * strokeW) - (segs.size() - 1)) / segs.size();
                int index = 0;
                for (Object item : segs) {
                    int nextIndex = index + 1;
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    boolean on = ((Boolean) item).booleanValue();
                    // Off cells use SURF2; on cells are dimmed while the talkgroup is off, and the
                    // newest cell is brightest while it is on.
                    if (!on) {
                        highlight = this.SURF2;
                    } else if (!t.getOn()) {
                        highlight = this.RXDIM;
                    } else {
                        highlight = index == segs.size() - 1 ? this.RXHOT : this.RX;
                    }
                    this.fill.setColor(highlight);
                    float sx = this.cellRect.left + strokeW + (index * (gap + 1));
                    float sy = this.cellRect.bottom - strokeW;
                    cv.drawRect(sx, sy - (6 * this.density), sx + gap, sy, this.fill);
                    index = nextIndex;
                }
            }
            cell++;
        }
    }

    /**
     * Trims one character at a time until the text plus the ellipsis fits maxPx at the current txt
     * settings, so callers set the text size first. If even the ellipsis alone is too wide, it
     * returns just the ellipsis.
     */
    private final String ellipsize(String text, float maxPx) {
        if (this.txt.measureText(text) <= maxPx) {
            return text;
        }
        String base = text;
        while (base.length() > 0 && this.txt.measureText(base + "…") > maxPx) {
            int keep = base.length() - 1;
            if (keep < 0) {
                keep = 0;
            }
            base = StringsKt.take(base, keep);
        }
        return base + "…";
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Returning true on down is needed to get the rest of the gesture; move is ignored, so moving does not cancel a pending long
        // press.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the grid stores -1 and clears the focus; the long press is still
                // scheduled but does nothing when it runs.
                this.downAt = cellAt(e.getX(), e.getY());
                setFocus(this.downAt);
                postDelayed(this.longPress, 800L);
                return true;
            case MotionEvent.ACTION_UP:
                // A release always cancels the pending long press. A pick needs a live press and a
                // release in the same cell, so sliding to another cell picks nothing.
                removeCallbacks(this.longPress);
                if (this.downAt >= 0) {
                    if (cellAt(e.getX(), e.getY()) == this.downAt) {
                        Integer tg = (Integer) ArraysKt.getOrNull(this.slots, this.downAt);
                        if (tg != null) {
                            this.onPick.invoke(tg);
                        }
                    }
                }
                // Focus is not cleared on release, so the last pressed cell stays highlighted.
                this.downAt = -1;
                return true;
            case MotionEvent.ACTION_MOVE:
            default:
                return true;
            // Cancel drops the pending long press without picking and leaves the focus as it was
            // set on the press.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(this.longPress);
                this.downAt = -1;
                return true;
        }
    }

    /**
     * Calls onLong only for a live press on a cell that has a talkgroup. It then sets downAt to -2
     * even for an empty cell, so the coming release does not pick.
     */
    private static final void fireLongPress(AirGridView view) {
        if (view.downAt >= 0) {
            Integer tg = (Integer) ArraysKt.getOrNull(view.slots, view.downAt);
            if (tg != null) {
                view.onLong.invoke(tg);
            }
            view.downAt = -2;
        }
    }
}
