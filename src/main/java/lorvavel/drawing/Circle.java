/*
 * Draws a ring arc whose sweep comes from setAngle. CircleAngleAnimation calls setAngle on every
 * frame, and each setter invalidates the view so the next onDraw shows the change. The stroke is 8
 * dp wide and red until setColor is called.
 */
package lorvavel.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring drawn clockwise from the top over the given angle; CircleAngleAnimation grows it while a
 * button is held.
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Sweep in degrees: 0 draws nothing and 360 draws a full ring.
     */
    private float angle;

    public Circle(Context context) {
        this(context, null);
    }

    public Circle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Circle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        // 8 dp converted to pixels, so a density of 2 gives a 16 px stroke.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.RED);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    /**
     * A released button leaves no ring behind.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        setAngle(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc's box is inset by half the stroke so the stroke is not clipped at the view
        // edges; a 16 px stroke on a 200 px view gives a box from 8 to 192.
        float half = paint.getStrokeWidth() / 2;
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        // -90 degrees is the top, since Canvas angles start at three o'clock and grow clockwise.
        canvas.drawArc(bounds, -90, angle, false, paint);
    }
}
