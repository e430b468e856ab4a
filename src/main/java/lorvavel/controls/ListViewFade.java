/*
 * A RecyclerView with vertical fading edges. Each constructor turns them on itself, because the
 * three constructors call the superclass directly instead of chaining to one another.
 */
package lorvavel.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose top and bottom edges fade out.
 */
public class ListViewFade extends RecyclerView {

    public ListViewFade(Context context) {
        super(context);
        setVerticalFadingEdgeEnabled(true);
    }

    public ListViewFade(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalFadingEdgeEnabled(true);
    }

    public ListViewFade(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalFadingEdgeEnabled(true);
    }
}
