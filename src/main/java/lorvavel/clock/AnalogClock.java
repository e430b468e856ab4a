/*
 * A RelativeLayout that inflates a dial and three hand ImageViews, skins them from XML attributes
 * or built-in drawables, and positions the hands by rotation. Every constructor funnels into the
 * four-argument one, which reads one styled-attribute array for drawables, tint colors and
 * starting angles, then releases it. setTime turns a clock time into degrees for each hand and
 * passes them to the rotate methods, which only set each view's rotation. Every setter returns the
 * clock itself so calls can be chained, as the constructor does for the drawables.
 */
package lorvavel.clock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvavel.clock.R;

public class AnalogClock extends RelativeLayout {

    /**
     * SDK level read at construction; it gates the drawable fallbacks below, so on earlier levels
     * the dial and hands keep whatever images the inflated layout gives them.
     */
    int currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Milliseconds per unit; setTime multiplies int fields by these longs, so the sums are
     * computed in long before the float scaling.
     */
    private static final long SECONDS = 1000;
    private static final long MINUTES = SECONDS * 60;
    private static final long HOURS = MINUTES * 60;
    /**
     * Children of the inflated layout, final, so they are bound once in the constructor and never
     * replaced.
     */
    private final ImageView dial;
    private final ImageView hour;
    private final ImageView minute;
    private final ImageView second;

    public AnalogClock(Context context) {
        this(context, null);
    }

    public AnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        // Inflating into this view must come first, since the findViewById calls below look up the
        // children the layout adds.
        inflate(context, R.layout.analog_clock, this);
        this.dial = (ImageView) findViewById(R.id.face);
        this.hour = (ImageView) findViewById(R.id.hour_hand);
        this.minute = (ImageView) findViewById(R.id.minute_hand);
        this.second = (ImageView) findViewById(R.id.second_hand);

        ///get drawables
        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, com.lorvavel.alarmClock.R.styleable.AnalogClock, defStyleAttr, defStyleRes);
        // Attributes are read by their position in the styleable array; a null drawable means the
        // attribute was not given, and the built-in resource is used instead.
        Drawable drawableDial = a.getDrawable(0);
        Drawable drawableHour= a.getDrawable(3);
        Drawable drawableMinute= a.getDrawable(6);
        Drawable drawableSecond= a.getDrawable(9);

        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            setDrawableDial(drawableDial == null ? context.getDrawable(R.drawable.dial) : drawableDial)
                    .setDrawableHour(drawableHour == null ? context.getDrawable(R.drawable.hour_hand) : drawableHour)
                    .setDrawableMinute(drawableMinute == null ? context.getDrawable(R.drawable.minute_hand) : drawableMinute)
                    .setDrawableSecond(drawableSecond == null ? context.getDrawable(R.drawable.second_hand) : drawableSecond);
        }

        ///get colors
        int colorDial = a.getColor(1, -1);
        int colorHour = a.getColor(2, -1);
        int colorMinute = a.getColor(5, -1);
        int colorSecond = a.getColor(8, -1);
        // Tints are applied only when the attribute is present, so the -1 default passed to
        // getColor never becomes a filter.
        if (a.hasValue(1)){
            setFaceColor(colorDial);
        }
        if (a.hasValue(2)){
            setHourColor(colorHour);
        }
        if (a.hasValue(5)){
            setMinuteColor(colorMinute);
        }
        if (a.hasValue(8)){
            setSecondColor(colorSecond);
        }

        //get initial rotations of the hands
        float rotation2 = a.getFloat(4, 0);
        float rotation3 = a.getFloat(7, 0);
        float rotation4 = a.getFloat(10, 0);
        // The angles are already copied into locals because the array must not be read after
        // recycle.
        a.recycle();
        rotateHour(rotation2);
        rotateMinute(rotation3);
        rotateSecond(rotation4);

    }

    public AnalogClock setDrawableDial(Drawable value) {
        this.dial.setImageDrawable(value);
        return this;
    }

    public AnalogClock setDrawableHour(Drawable value) {
        this.hour.setImageDrawable(value);
        return this;
    }

    public AnalogClock setDrawableMinute(Drawable value) {
        this.minute.setImageDrawable(value);
        return this;
    }

    public AnalogClock setDrawableSecond(Drawable value) {
        this.second.setImageDrawable(value);
        return this;
    }

    public AnalogClock rotateHour(float rotate) {
        this.hour.setRotation(rotate);
        return this;
    }

    public AnalogClock rotateMinute(float rotate) {
        this.minute.setRotation(rotate);
        return this;
    }

    public AnalogClock rotateSecond(float rotate) {
        this.second.setRotation(rotate);
        return this;
    }

    public AnalogClock setTime(int hour, int minute, int second, int mill) {
        // elapsed milliseconds converted to degrees of each hand
        // 360 / 43,200,000 ms = 8.333333e-06. At 3 o'clock this gives 10,800,000 × 8.333333e-06 = 90°.
        float hourRot = (hour*HOURS + minute*MINUTES + second*SECONDS + mill) * 8.333333e-06F;
        // The minute hand turns 360° per 3,600,000 ms, hence 0.0001 per ms; 15 min 30 s gives
        // (900,000 + 30,000) × 0.0001 = 93°.
        float minuteRot = (minute*MINUTES + second*SECONDS + mill) * 0.0001F;
        // The second hand turns 360° per 60,000 ms, hence 0.006; 30 s 500 ms gives 30,500 × 0.006
        // = 183°.
        float secondRot = (second*SECONDS + mill) * 0.006F;

        // Angles are not reduced modulo 360; an hour of 14 gives 420°, which setRotation draws the
        // same as 60°.
        rotateHour(hourRot);
        rotateMinute(minuteRot);
        rotateSecond(secondRot);

        return this;
    }

    public AnalogClock setTime(int hour, int minute, int second) {
        // Milliseconds are fixed at 0, so callers of this form move the second hand in
        // whole-second steps.
        return setTime(hour, minute, second, 0);
    }

    /**
     * ImageView.setColorFilter(int) tints with SRC_ATOP blending, so the drawable keeps its shape
     * while its pixels take this color.
     */
    public AnalogClock setFaceColor(int colorDial) {
        this.dial.setColorFilter(colorDial);
        return this;
    }

    public AnalogClock setHourColor(int colorDial) {
        this.hour.setColorFilter(colorDial);
        return this;
    }

    public AnalogClock setMinuteColor(int colorDial) {
        this.minute.setColorFilter(colorDial);
        return this;
    }

    public AnalogClock setSecondColor(int colorDial) {
        this.second.setColorFilter(colorDial);
        return this;
    }
}
