/*
 * ItemTouchHelper callback that passes list drags and swipes on to an ActionCompletionContract, so
 * the list's owner decides what a move or swipe does. During a swipe it fades the whole item and
 * slides only its content row. Every view holder it swipes must be a CityTimeZoneViewHolder.
 */
package lorvavel.helper;

import lorvavel.clock.CityTimeZoneViewHolder;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeAndDragHelper extends ItemTouchHelper.Callback {
    private ActionCompletionContract contract;

    public SwipeAndDragHelper(ActionCompletionContract contract){
        this.contract = contract;
    }

    /**
     * Gets adapter positions; onViewMoved is called for each step of a drag, and onViewSwiped once
     * the swipe completes.
     */
    public interface ActionCompletionContract{
        void onViewMoved(int oldPosition, int newPosition, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);
        void onViewSwiped(int position);
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Vertical dragging and swiping in both horizontal directions are allowed for every item.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        contract.onViewMoved(source.getAdapterPosition(), target.getAdapterPosition(), source, target);
        // Always reports that the move took place, so the helper keeps dragging from the new
        // position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        contract.onViewSwiped(holder.getAdapterPosition());
    }

    /**
     * Long-press dragging is off, so a drag starts only if code calls startDrag on the
     * ItemTouchHelper.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            // Opacity falls in proportion to the swipe distance: dX = 270 on a 1080-pixel-wide
            // list gives 1 - 0.25 = 0.75, and a full-width swipe gives 0.
            float alpha = 1.0f - Math.abs(dX) / (float)recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            CityTimeZoneViewHolder itemViewHolder = (CityTimeZoneViewHolder) viewHolder;
            RelativeLayout itemViewForegroundDelete = itemViewHolder.getContentRow();
            // Moves only the content row by dX, so any views behind it stay in place and show
            // through as the row slides away.
            getDefaultUIUtil().onDraw(c, recyclerView, itemViewForegroundDelete, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
