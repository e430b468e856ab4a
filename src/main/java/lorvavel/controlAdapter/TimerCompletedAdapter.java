/*
 * Shows timers whose time has run out in a RecyclerView. Each row has its name, its end stamp
 * minus now, a blinking full progress bar, and a button that hands the row's TimerData to the
 * listener. Each bind appends its holder to listHolders, and updateTimers, called from outside,
 * refreshes the text of every listed holder. Here the progress is always set to full and no
 * completion callback is made. The row's position is stored in the holder's id, which findHolder
 * matches for the animation methods.
 */
package lorvavel.controlAdapter;

import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.util.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimerCompletedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every bound holder, appended on each bind, so a recycled holder can be listed more than
     * once. notifyDataSetHasChanged clears it.
     */
    List<TimerCompletedHolder> listHolders = new ArrayList<>();

    Context context;
    List<TimerData> listTimerData;
    private TimerComopletedListAdapterListener timerListAdapterListener;

    public TimerCompletedAdapter(Context context, List<TimerData> listTimerData){
        this.context = context;
        this.listTimerData = listTimerData;
    }

    public void setTimerCompletedListAdapterListener(TimerComopletedListAdapterListener timerListAdapterListener){
        this.timerListAdapterListener = timerListAdapterListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_completed_timer, parent, false);
        return new TimerCompletedHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The blink starts on bind, but progressBarIsAnimating is then reset. So if the time is
        // already past, the next updateTimers pass calls startAnimationTimeCompleted and sets the
        // flag.
        Date timeActual = new Date();
        ((TimerCompletedHolder)holder).startAnimation();
        ((TimerCompletedHolder)holder).txtTimerNameSounding.setText(listTimerData.get(position).getNameTimer()); //Name Timer
        ((TimerCompletedHolder)holder).textTimerTimeSounding.setText(Util.getFormatTime(listTimerData.get(position).getMilliseconds() - timeActual.getTime())); // Time
        ((TimerCompletedHolder)holder).id = position; //Our id identificator
        ((TimerCompletedHolder)holder).progressBarIsAnimating = false;

        ((TimerCompletedHolder)holder).txtTimerMoreSounding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No time is changed here. The listener receives the TimerData itself, not the
                // position.
                timerListAdapterListener.onAddMoreListener(listTimerData.get(position));

            }
        });
        listHolders.add(((TimerCompletedHolder)holder));

    }

    public void notifyDataSetHasChanged(){
        listHolders.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Refreshes each listed holder whose state is set and not paused. The time text is the end
     * stamp minus now, which is negative once past the end. The progress is pinned at 1000
     * whatever the elapsed time.
     */
    public void updateTimers(){

        for (int i = 0; i < listHolders.size(); i++) {
            if (listHolders != null && listHolders.size() > i) {
                TimerCompletedHolder holder = listHolders.get(i);
                if (listTimerData != null && listTimerData.size() > holder.id) {
                    if (listTimerData.get(holder.id).getTimerState() != null && !listTimerData.get(holder.id).getTimerState().equals(TimerState.paused)) {

                        long timePassed = listTimerData.get(holder.id).getMilliseconds() - new Date().getTime();
                        long timeTotal = listTimerData.get(holder.id).getMilliseconds() - listTimerData.get(holder.id).getDataInit().getTime();

                        holder.textTimerTimeSounding.setText(Util.getFormatTime(timePassed));
                        holder.progressTimerSounding.setProgress(1000);


                        // Marks the timer over and starts the progress blink once per bind,
                        // guarded by progressBarIsAnimating. No listener is called.
                        if (timePassed < 0 && !holder.progressBarIsAnimating) {
                            listTimerData.get(holder.id).setTimerState(TimerState.over);
                            holder.startAnimationTimeCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the start and returns the first entry whose current id matches, or null, in which
     * case the four animation methods below do nothing.
     */
    private TimerCompletedHolder findHolder(int id){
        for (TimerCompletedHolder holder: listHolders){
            if (holder.id == id){
                return holder;
            }
        }
        return null;
    }

    public void startPausedAnimation(int id){
        TimerCompletedHolder holder = findHolder(id);
        if (holder != null){
            holder.startAnimation();
        }
    }

    public void stopPausedAnimation(int id){
        TimerCompletedHolder holder = findHolder(id);
        if (holder != null){
            holder.stopAnimation();
        }
    }

    public void startOverAnimation(int id){
        TimerCompletedHolder holder = findHolder(id);
        if (holder != null){
            holder.startAnimationTimeCompleted();
        }
    }

    public void stopOverAnimation(int id){
        TimerCompletedHolder holder = findHolder(id);
        if (holder != null){
            holder.stopAnimationTimeCompleted();
        }
    }

    @Override
    public int getItemCount() {
        return listTimerData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row views plus id, the position of the latest bind, and progressBarIsAnimating.
     * startAnimationTimeCompleted sets that flag; stopAnimationTimeCompleted and each bind clear
     * it.
     */
    public static class TimerCompletedHolder extends RecyclerView.ViewHolder{

        int id;
        TextView textTimerTimeSounding, txtTimerNameSounding, txtTimerMoreSounding;
        ProgressBar progressTimerSounding;
        Animation animBlink;
        boolean progressBarIsAnimating = false;

        public TimerCompletedHolder(View view) {
            super(view);

            textTimerTimeSounding = view.findViewById(R.id.textTimerTimeSounding);
            txtTimerNameSounding = view.findViewById(R.id.txtTimerNameSounding);
            txtTimerMoreSounding = view.findViewById(R.id.txtTimerMoreSounding);
            progressTimerSounding = view.findViewById(R.id.progressTimerSounding);
            progressBarIsAnimating = false;

            // One blink animation per holder. When it ends, the add button and the progress bar
            // are set visible again.
            animBlink = AnimationUtils.loadAnimation(view.getContext().getApplicationContext(), R.anim.blink);
            animBlink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    txtTimerMoreSounding.setVisibility(View.VISIBLE);
                    progressTimerSounding.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        /**
         * Both start methods blink the progress bar, but only startAnimationTimeCompleted also
         * sets the flag that updateTimers checks.
         */
        public void startAnimation(){
            progressTimerSounding.startAnimation(animBlink);
        }

        public void stopAnimation(){
            progressTimerSounding.clearAnimation();
        }

        public void startAnimationTimeCompleted(){
            progressBarIsAnimating = true;
            progressTimerSounding.startAnimation(animBlink);
        }

        public void stopAnimationTimeCompleted(){
            progressBarIsAnimating = false;
            progressTimerSounding.clearAnimation();
        }
    }

    /**
     * Single callback, fired by a row's add button with that row's TimerData.
     */
    public interface TimerComopletedListAdapterListener{
        void onAddMoreListener(TimerData timerData);
    }
}
