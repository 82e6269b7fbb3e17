/*
 * A touch maps its x across the bar onto positions 0 to 255, and colorAt blends linearly between
 * neighbouring entries of the fixed eight-colour list. The listener always gets 0 as the alpha
 * position, and no XML attribute is read, so the colours cannot be configured.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Small stand-in for the ColorSeekBar library view, which no registry here serves: a horizontal
 * colour gradient with a thumb. A touch or drag picks the colour under the finger and reports it.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE, Color.BLACK};
    private static final int STEPS = 255;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private OnColorChangeListener listener;
    /** Thumb position from 0 to STEPS along the bar. */
    private int position;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Puts the thumb on the bar position whose colour is nearest to the given one. */
    public void setColor(int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int p = 0; p <= STEPS; p++) {
            int c = colorAt(p);
            long dr = Color.red(c) - Color.red(color);
            long dg = Color.green(c) - Color.green(color);
            long db = Color.blue(c) - Color.blue(color);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = p;
            }
        }
        position = best;
        invalidate();
    }

    private int getColor() {
        return colorAt(position);
    }

    private static int colorAt(int p) {
        // Position 255 gives f = 7, which is clamped to segment 6 with t = 1, so the right end is
        // exactly black; position 0 is exactly red.
        float f = (float) p / STEPS * (COLORS.length - 1);
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i];
        int b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private float thumbRadius() {
        return getHeight() / 2f - thumbPaint.getStrokeWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float width = bar.width() > 0 ? bar.width() : getWidth();
            float x = Math.max(0, Math.min(width, event.getX() - bar.left));
            position = width > 0 ? Math.round(x / width * STEPS) : 0;
            invalidate();
            if (listener != null) {
                listener.onColorChangeListener(position, 0, getColor());
            }
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float barHeight = getHeight() / 3f;
        bar.set(getPaddingLeft() + radius, (getHeight() - barHeight) / 2,
                getWidth() - getPaddingRight() - radius, (getHeight() + barHeight) / 2);
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bar, barHeight / 2, barHeight / 2, barPaint);
        float cx = bar.left + bar.width() * position / STEPS;
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(getColor());
        canvas.drawCircle(cx, getHeight() / 2f, radius, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, getHeight() / 2f, radius, thumbPaint);
    }
}
