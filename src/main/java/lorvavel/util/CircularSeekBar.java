/*
 * Draws a progress ring that fits the view. setProgress clamps and stores the value, and
 * setCircleColor and setIsPointerVisible change paints or flags; each then asks for a redraw, and
 * onDraw rebuilds all geometry from the current size. Touch can be switched off so events pass on
 * to the parent.
 */
package lorvavel.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ring that shows progress out of 1000 as an arc from the top, clockwise, over a faint full
 * track, with an optional dot at the arc's end. Progress above 1000 draws a full ring.
 */
public class CircularSeekBar extends View {

    private static final int MAX = 1000;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean isTouchEnabled = true;
    private boolean isPointerVisible = true;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A 6 dp stroke, e.g. 12 px at density 2; the pointer dot reuses it as its radius.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        setCircleColor(Color.GRAY);
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        this.isTouchEnabled = isTouchEnabled;
    }

    public void setProgress(int progress) {
        // e.g. -5 stores 0 and 1500 stores 1000.
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    public void setCircleColor(int color) {
        arcPaint.setColor(color);
        pointerPaint.setColor(color);
        trackPaint.setColor(color);
        // setColor also sets the alpha from the colour, so the faint track's alpha of 60 out of
        // 255 must come after it.
        trackPaint.setAlpha(60);
        invalidate();
    }

    public void setIsPointerVisible(boolean isPointerVisible) {
        this.isPointerVisible = isPointerVisible;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is off, false reports the event as unhandled, so it goes on to the parent.
        return isTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        // Inset by a whole stroke so the pointer dot, of radius stroke and centred on the ring,
        // stays inside: a 360 px square with 12 px strokes gives radius 168, and 168 + 12 reaches
        // the edge at 180.
        float radius = (Math.min(getWidth(), getHeight()) - 2 * stroke) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(bounds, trackPaint);
        // Degrees clockwise, e.g. progress 250 gives 90; drawing from -90 starts the arc at the
        // top.
        float sweep = 360f * progress / MAX;
        canvas.drawArc(bounds, -90, sweep, false, arcPaint);
        if (isPointerVisible) {
            // The same end angle in the canvas frame, where 0 points right: a sweep of 90 gives 0
            // and puts the dot at (cx + radius, cy).
            double angle = Math.toRadians(sweep - 90);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                    stroke, pointerPaint);
        }
    }
}
