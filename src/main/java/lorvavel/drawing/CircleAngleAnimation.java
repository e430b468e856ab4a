/*
 * Animates a Circle's sweep by interpolating from the angle the circle had when the animation was
 * built to the target angle.
 */
package lorvavel.drawing;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a Circle's angle from its current value to the given one.
 */
public class CircleAngleAnimation extends Animation {

    private final Circle circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAngleAnimation(Circle circle, int newAngle) {
        this.circle = circle;
        // Captured at construction, so a change to the circle between building and starting the
        // animation is overwritten on the first frame.
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // For example, going from 90 to 360 at interpolatedTime 0.5 gives a sweep of 90 + 270 ×
        // 0.5 = 225.
        circle.setAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
    }
}
