/*
 * Shows a reorderable, swipe-to-delete list of cities with their local time in a RecyclerView, and
 * writes each move and delete through AlarmSQLiteService. A long press on a row highlights it and
 * arms dragging, the next move event hands the row to the ItemTouchHelper given by setTouchHelper,
 * and lifting the finger disarms it again. SwipeAndDragHelper reports finished moves and swipes
 * back through onViewMoved and onViewSwiped. Each bind records the row's data and holder in
 * listHolderBind, so updateHour can later redraw the shown times without a rebind. Times arrive as
 * 24-hour "HH:mm" text and are rewritten as 12-hour with a small AM/PM suffix when that format is
 * active.
 */
package lorvavel.controlAdapter;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.clock.CityTimeZoneViewHolder;
import lorvavel.entities.CityTimezoneView;
import lorvavel.entities.ClockFormat;
import lorvavel.helper.SwipeAndDragHelper;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CityTimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements SwipeAndDragHelper.ActionCompletionContract {

    /**
     * View type codes; CITY_TYPE is the only one getItemViewType returns.
     */
    private final static int CITY_TYPE = 1;
    private final static int TIME_TYPE = 2;
    /**
     * Backing rows. The field is null until setCityTimeList is called, and getItemCount reports 0
     * while it is null. Moves and swipes change its order in place.
     */
    private List<CityTimezoneView> CityTimezoneViewList;
    /**
     * A long press sets this to true, and finger-up or finishTouch sets it back to false. The
     * touch listener starts a drag only while it is true.
     */
    private boolean canMove = false;
    private ItemTouchHelper touchHelper;
    private CityTimeListListener cityTimeListListener;
    /**
     * view holds the row inflated last and is read only for its Context when opening
     * AlarmSQLiteService, so a move or swipe needs at least one row to have been created.
     * lastHolder is the row highlighted by the latest long press.
     */
    View view, lastHolder;
    /**
     * Every bind appends one entry here, and updateHour walks all of the entries.
     */
    private List<HolderBind> listHolderBind = new ArrayList<>();

    public void setCityTimeListListener(CityTimeListListener cityTimeListListener) {
        this.cityTimeListListener = cityTimeListListener;
    }

    /**
     * Every position reports CITY_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        return CITY_TYPE;
    }

    /**
     * Both branches inflate the same row layout into a CityTimeZoneViewHolder, so any view type
     * gets a city row. The inflated row is also kept in view for its Context.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //@ TODO Add more viewholders here when more view types are added
        switch (viewType){
            case CITY_TYPE: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_city_time_list_item, parent, false);
                return new CityTimeZoneViewHolder(view);
            }
            default:{
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_city_time_list_item, parent, false);
                return new CityTimeZoneViewHolder(view);
            }
        }

    }

    /**
     * Fills in the city and its 24-hour time, records the row for updateHour, converts the time to
     * 12-hour when the app setting asks for it, and attaches the drag gestures.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        switch (getItemViewType(position)){
            case CITY_TYPE:
                final CityTimeZoneViewHolder viewHolder = (CityTimeZoneViewHolder)holder;

                viewHolder.getTextCity().setText(CityTimezoneViewList.get(position).getCity());
                viewHolder.getTextTime().setText(CityTimezoneViewList.get(position).getLocalHour());

                // Records which data object this holder shows, so updateHour can redraw its time
                // later.
                HolderBind holderBind = new HolderBind();
                holderBind.setCityTimezoneView(CityTimezoneViewList.get(position));
                holderBind.setHolder(viewHolder);
                listHolderBind.add(holderBind);

                ClockFormat clockFormat;
                // The format is read from the app setting at bind time, whereas updateHour
                // receives it as a parameter.
                if (AlarmApp.isClock24H(viewHolder.getTextCity().getContext().getApplicationContext()))
                    clockFormat = ClockFormat.twentyFour;
                else
                    clockFormat = ClockFormat.twelve;

                if (clockFormat == ClockFormat.twelve){
                    // The 24-hour value is parsed as such, so "15:30" reads as 3:30 PM. It is
                    // formatted back as "03:30" and AM_PM reads 1.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(CityTimezoneViewList.get(position).getLocalHour());
                        String timeFormat = simpleDateFormat.format(date);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // AM_PM is 0 before noon and 1 from noon on, which picks between the am
                        // and pm strings.
                        int amPm = calendar.get(Calendar.AM_PM);
                        String stringAmPm;
                        if (amPm == 0)
                            stringAmPm = ((CityTimeZoneViewHolder) holder).getTextCity().getContext().getResources().getString(R.string.am);
                        else
                            stringAmPm = ((CityTimeZoneViewHolder) holder).getTextCity().getContext().getResources().getString(R.string.pm);

                        // No space separates the time from the suffix here. For "03:30" and a
                        // suffix of length n, the span covers indices 5 to 5+n and draws the
                        // suffix at 35% of the text size.
                        SpannableStringBuilder str = new SpannableStringBuilder(timeFormat + stringAmPm);
                        str.setSpan(new RelativeSizeSpan(0.35f), timeFormat.length(), timeFormat.length()+stringAmPm.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ((CityTimeZoneViewHolder) holder).getTextTime().setText(str);

                    } catch (ParseException e) {
                        // If parsing fails, the 24-hour text set above stays on screen.
                        e.printStackTrace();
                    }

                }



                viewHolder.getContentRow().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // A move event starts the drag only after a long press has armed canMove.
                        // Without that check, any move over a row would start dragging it.
                        if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            if (isCanMove()){
                                touchHelper.startDrag(holder);
                            }

                        }

                        // Lifting the finger clears the armed state and restores the normal
                        // background.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            changeState(false, v);
                        }

                        // Returning false leaves the event unconsumed, so the row can still detect
                        // the long press.
                        return false;
                    }
                });

                viewHolder.getContentRow().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Highlights the row and arms dragging for the move events that follow.
                        changeState(true, v);
                        return false;
                    }
                });

                break;
        }
    }

    @Override
    public int getItemCount() {
        return CityTimezoneViewList == null ? 0:CityTimezoneViewList.size();
    }

    public void setCityTimeList(List<CityTimezoneView> cityTimezoneViewList) {
        // Keeps the caller's list object itself, so later moves and swipes change that same list.
        this.CityTimezoneViewList = cityTimezoneViewList;
        notifyDataSetChanged();
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition,
                            RecyclerView.ViewHolder holderFrom, final RecyclerView.ViewHolder holderTo) {

        // The two entries swap their order values. Example: a move from 0 to 2 gives the moved
        // entry order 2 and the entry at 2 order 0, and both entries go to
        // changePositionCityTimezone.
        CityTimezoneView cityTimezoneView1 = CityTimezoneViewList.get(oldPosition);
        cityTimezoneView1.setOrderCity(newPosition);
        // The list receives a copy of the moved entry, made after its new order was set. The
        // original object is the one passed to the database call.
        CityTimezoneView cityTimezoneView2 = new CityTimezoneView(cityTimezoneView1);

        CityTimezoneView cityTimezoneView3 = CityTimezoneViewList.get(newPosition);
        cityTimezoneView3.setOrderCity(oldPosition);

        // Removing first and then inserting at newPosition leaves the entry at newPosition in the
        // final list, which matches notifyItemMoved.
        CityTimezoneViewList.remove(oldPosition);
        CityTimezoneViewList.add(newPosition, cityTimezoneView2);


        notifyItemMoved(oldPosition, newPosition);

        // Opens the database helper with the Context of the row inflated last.
        AlarmSQLiteService alarmSQLiteService = new AlarmSQLiteService(view.getContext());
        alarmSQLiteService.changePositionCityTimezone(cityTimezoneView1, cityTimezoneView3);
    }

    @Override
    public void onViewSwiped(int position) {
        CityTimezoneView cityTimezoneView = CityTimezoneViewList.get(position);
        AlarmSQLiteService alarmSQLiteService = new AlarmSQLiteService(this.view.getContext());
        // The row is deleted from the database by its id before it leaves the list.
        alarmSQLiteService.deleteCityTimezone(cityTimezoneView.getId());

        CityTimezoneViewList.remove(position);
        notifyItemRemoved(position);

        // The listener receives the shortened list. It has to be set before any swipe, because it
        // is called without a null check.
        cityTimeListListener.onRemoveItem(CityTimezoneViewList);
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Restores the background of the last long-pressed row and disarms dragging. When no row has
     * been long-pressed, nothing changes, not even canMove.
     */
    public void finishTouch() {
        if (lastHolder != null)
            changeState(false, lastHolder);
    }

    /**
     * Redraws the time of every recorded row in the given format without rebinding.
     */
    public void updateHour(ClockFormat clockFormat){

        if (listHolderBind != null){
            for (int i = 0; i < listHolderBind.size(); i++){
                CityTimezoneView cityTimezoneView = listHolderBind.get(i).getCityTimezoneView();
                CityTimeZoneViewHolder holder = listHolderBind.get(i).getHolder();

                // reNew is called on the stored data on each pass. Its result is used only for
                // display and is not stored back into the entry.
                CityTimezoneView newCityTimezoneView = cityTimezoneView.reNew(cityTimezoneView);

                // The 24-hour text is set first and only overwritten in the twelve-hour case, so
                // it remains if parsing fails.
                holder.getTextTime().setText(newCityTimezoneView.getLocalHour());

                if (clockFormat == ClockFormat.twelve){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(newCityTimezoneView.getLocalHour());
                        String timeFormat = simpleDateFormat.format(date);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        int amPm = calendar.get(Calendar.AM_PM);
                        String stringAmPm;
                        if (amPm == 0)
                            stringAmPm = holder.getTextCity().getContext().getResources().getString(R.string.am);
                        else
                            stringAmPm = holder.getTextCity().getContext().getResources().getString(R.string.pm);

                        SpannableStringBuilder str = new SpannableStringBuilder(timeFormat + stringAmPm);
                        str.setSpan(new RelativeSizeSpan(0.35f), timeFormat.length(), timeFormat.length()+stringAmPm.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.getTextTime().setText(str);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

    /**
     * Pairs a bound holder with the data it was bound to.
     */
    private class HolderBind{
        private CityTimezoneView cityTimezoneView;
        private CityTimeZoneViewHolder holder;

        public CityTimeZoneViewHolder getHolder() {
            return holder;
        }

        public void setHolder(CityTimeZoneViewHolder holder) {
            this.holder = holder;
        }

        public CityTimezoneView getCityTimezoneView() {
            return cityTimezoneView;
        }

        public void setCityTimezoneView(CityTimezoneView cityTimezoneView) {
            this.cityTimezoneView = cityTimezoneView;
        }
    }

    private boolean isCanMove() {
        return canMove;
    }

    private void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    /**
     * Highlighting also records the row in lastHolder for finishTouch. canMove is updated even
     * when v is null.
     */
    private void changeState(boolean canMove, View v) {
        if (v != null){
            if (canMove) {
                lastHolder = v;
                v.setBackgroundColor(v.getResources().getColor(R.color.colorRows));
            }
            else
                v.setBackgroundColor(v.getResources().getColor(R.color.colorScreen));
        }

        setCanMove(canMove);
    }

    public interface CityTimeListListener {

        void onRemoveItem(List<CityTimezoneView> cityTimezoneViews);

    }

}
