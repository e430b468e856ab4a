/*
 * Binds a list of TimerData rows to a RecyclerView, showing each timer's name, time left and a
 * progress bar, and lets the user add a minute or rename a timer. Every bind appends its holder to
 * listHolders. updateTimers, called from outside, walks that list to refresh the text and progress
 * of running timers and to mark timers whose time has run out as over. Paused timers are only
 * handled at bind, where their start, end and pause stamps are slid forward so the time left stays
 * fixed. User actions and completion are reported through TimerListAdapterListener, which must be
 * set before any of them fire.
 */
package lorvavel.controlAdapter;

import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.util.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds every holder passed to onBindViewHolder, in bind order. A recycled holder is appended
     * again on each bind, so one object can appear several times, and its id field carries the
     * position of its latest bind. Only notifyDataSetHasChanged clears it.
     */
    List<TimerHolder> listHolders = new ArrayList<>();

    Context context;
    /**
     * The adapter changes these TimerData objects in place: end time, state, name and pause stamps
     * are written back through their setters.
     */
    List<TimerData> listTimerData;
    private TimerListAdapterListener timerListAdapterListener;

    public TimerAdapter(Context context, List<TimerData> listTimerData){
        this.context = context;
        this.listTimerData = listTimerData;
    }

    public void setTimerListAdapterListener(TimerListAdapterListener timerListAdapterListener){
        this.timerListAdapterListener = timerListAdapterListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_timer, parent, false);
        return new TimerHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Date timeActual = new Date();


        // For a paused timer the stamps are first slid forward to now. The progress is then 1000
        // minus the per-mille share of time left. With 60000 ms total and 15000 ms left,
        // 15000*1000/60000 = 250, so the progress is 750.
        if (TimerState.paused.equals(listTimerData.get(position).getTimerState())){
            listTimerData.set(position, renderPausedTimer(listTimerData.get(position), timeActual));
            long timePassed = listTimerData.get(position).getMilliseconds() - timeActual.getTime();
            long timeTotal = listTimerData.get(position).getMilliseconds() - listTimerData.get(position).getDataInit().getTime();

            ((TimerHolder) holder).progressTimer.setProgress(((int) ((timePassed * 1000) / timeTotal)) * (-1) + 1000);
            ((TimerHolder) holder).startAnimation(); //set blink to texts

        } else {
            ((TimerHolder) holder).stopAnimation();
        }

        ((TimerHolder)holder).txtTimerName.setText(listTimerData.get(position).getNameTimer());
        ((TimerHolder)holder).textTimerTime.setText(Util.getFormatTime(listTimerData.get(position).getMilliseconds() - timeActual.getTime()));
        ((TimerHolder)holder).id = position;
        ((TimerHolder)holder).progressBarIsAnimating = false;


        // Captured so the add-minute handler can refresh this row's text while the timer is
        // paused.
        final TextView txtCurrentTime = ((TimerHolder)holder).textTimerTime;
        ((TimerHolder)holder).txtTimerMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extends the end stamp by one minute (60000 ms), using the position captured when
                // this row was bound.
                long newTime = listTimerData.get(position).getMilliseconds() + 60000;
                // If the timer has already run out, one more minute counts from now rather than
                // from the old end time, and the listener is told to cancel the completed state. A
                // paused timer's time left is counted to its pause stamp.
                if (listTimerData.get(position).getMilliseconds() - (TimerState.paused.equals(listTimerData.get(position).getTimerState()) ? listTimerData.get(position).getDataPaused() : new Date()).getTime() < 0){
                    newTime = (new Date()).getTime() + 60000;
                    timerListAdapterListener.onCancelTimeCompletedListener(position);

                }
                listTimerData.get(position).setMilliseconds(newTime);
                // A running timer's text is refreshed by the next updateTimers pass. A paused one
                // is skipped there, so its text is set here from the pause stamp.
                if (TimerState.paused.equals(listTimerData.get(position).getTimerState())){
                    txtCurrentTime.setText(Util.getFormatTime(listTimerData.get(position).getMilliseconds() - (listTimerData.get(position).getDataPaused()).getTime()));
                }
                // Reported after the new end time has been stored in the TimerData.
                timerListAdapterListener.onAddMoreListener(position);

            }
        });

        TextView textViewNameTimer = ((TimerHolder)holder).txtTimerName;
        ((TimerHolder)holder).txtTimerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimerData currentTimerData = listTimerData.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(context.getResources().getString(R.string.timerName));

                final EditText input = new EditText(context);
                // Prefilled from the row's current text, not from the TimerData.
                input.setText(textViewNameTimer.getText());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);

                builder.setView(input);

                // Accepting writes the new name to both the row and the TimerData, then hands both
                // to the listener. An empty name is accepted as it is.
                builder.setPositiveButton(context.getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newTimerName = input.getText().toString();
                        textViewNameTimer.setText(newTimerName);
                        currentTimerData.setNameTimer(newTimerName);

                        timerListAdapterListener.onChangeNameListener(currentTimerData, newTimerName);
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                // Once the dialog is shown, all text is selected and focused so typing replaces
                // the old name. The soft keyboard is requested from a runnable posted 100 ms
                // later, not directly inside onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener(){
                    @Override
                    public void onShow(DialogInterface dialog) {
                        input.selectAll();
                        input.requestFocus();
                        input.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        },100);
                    }
                });

                dialog.show();
            }
        });

        // Appended on every bind, including rebinds of a holder that is already in the list.
        listHolders.add(((TimerHolder)holder));

    }

    /**
     * Clears the holder list before asking for a full rebind, so onBindViewHolder refills it with
     * holders carrying their new positions.
     */
    public void notifyDataSetHasChanged(){
        listHolders.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Slides a paused timer forward by the time since its pause stamp. Example: paused at 10000
     * and now at 13000, so 3000 ms is added to the init and end stamps and the pause stamp becomes
     * 13000. End minus now and end minus init both stay as they were at the pause. Returns the
     * same object it was given.
     */
    private TimerData renderPausedTimer(TimerData currentTimerData, Date timeActual){
        long timePaused = timeActual.getTime() - currentTimerData.getDataPaused().getTime();

        currentTimerData.setDataPaused(new Date(timeActual.getTime()));
        currentTimerData.setDataInit(new Date(currentTimerData.getDataInit().getTime() + timePaused));
        currentTimerData.setMilliseconds(currentTimerData.getMilliseconds() + timePaused);

        return currentTimerData;
    }

    /**
     * Meant to be called repeatedly from outside. Refreshes each listed holder whose timer has a
     * state other than paused, using the same time-left and per-mille progress formula as bind.
     * Entries whose id is past the end of the data are skipped.
     */
    public void updateTimers(){

        for (int i = 0; i < listHolders.size(); i++) {
            if (listHolders != null && listHolders.size() > i) {
                TimerHolder holder = listHolders.get(i);
                if (listTimerData != null && listTimerData.size() > holder.id) {
                    if (listTimerData.get(holder.id).getTimerState() != null && !listTimerData.get(holder.id).getTimerState().equals(TimerState.paused)) {

                        long timePassed = listTimerData.get(holder.id).getMilliseconds() - new Date().getTime();
                        long timeTotal = listTimerData.get(holder.id).getMilliseconds() - listTimerData.get(holder.id).getDataInit().getTime();

                        holder.textTimerTime.setText(Util.getFormatTime(timePassed));
                        holder.progressTimer.setProgress(((int) ((timePassed * 1000) / timeTotal)) * (-1) + 1000);


                        // progressBarIsAnimating limits this to once per bind, since
                        // startAnimationTimeCompleted sets it and each bind resets it. The
                        // listener is told only on the change into over, so a rebind of a timer
                        // that is already over restarts the blink without a second callback.
                        if (timePassed < 0 && !holder.progressBarIsAnimating) {
                            if (!TimerState.over.equals(listTimerData.get(holder.id).getTimerState())) {
                                timerListAdapterListener.onTimeCompletedListener(holder, holder.id);
                            }
                            listTimerData.get(holder.id).setTimerState(TimerState.over);
                            holder.startAnimationTimeCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the holder last bound to the id, or null when that row is not bound. The animation
     * methods below then do nothing.
     */
    private TimerHolder findHolder(int id){
        // Searches from the end, so the entry appended last wins. Entries are the holder objects
        // themselves, so a match means the holder's current bind is for this id.
        for (int i = listHolders.size() - 1; i >= 0; i--){
            if (listHolders.get(i).id == id){
                return listHolders.get(i);
            }
        }
        return null;
    }

    /**
     * The paused pair blinks or clears the time text. The over pair blinks or clears the progress
     * bar and also sets or clears progressBarIsAnimating.
     */
    public void startPausedAnimation(int id){
        TimerHolder holder = findHolder(id);
        if (holder != null){
            holder.startAnimation();
        }
    }

    public void stopPausedAnimation(int id){
        TimerHolder holder = findHolder(id);
        if (holder != null){
            holder.stopAnimation();
        }
    }

    public void startOverAnimation(int id){
        TimerHolder holder = findHolder(id);
        if (holder != null){
            holder.startAnimationTimeCompleted();
        }
    }

    public void stopOverAnimation(int id){
        TimerHolder holder = findHolder(id);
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
        // Ids are positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    /**
     * Row views plus per-row state: id is the position of the latest bind, and
     * progressBarIsAnimating tells updateTimers that the over blink is already running.
     */
    public static class TimerHolder extends RecyclerView.ViewHolder{

        int id;
        TextView textTimerTime, txtTimerName, txtTimerMore;
        ProgressBar progressTimer;
        Animation animBlink;
        boolean progressBarIsAnimating = false;

        public TimerHolder(View view) {
            super(view);

            txtTimerName = view.findViewById(R.id.txtTimerName);
            textTimerTime = view.findViewById(R.id.textTimerTime);
            txtTimerMore = view.findViewById(R.id.txtTimerMore);
            progressTimer = view.findViewById(R.id.progressTimer);
            progressBarIsAnimating = false;

            // One blink animation per holder, shared by the time text and the progress bar. When
            // it ends, both views are set visible again.
            animBlink = AnimationUtils.loadAnimation(view.getContext().getApplicationContext(), R.anim.blink);
            animBlink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    textTimerTime.setVisibility(View.VISIBLE);
                    progressTimer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        public void startAnimation(){
            textTimerTime.startAnimation(animBlink);
        }

        public void stopAnimation(){
            textTimerTime.clearAnimation();
        }

        public void startAnimationTimeCompleted(){
            // Set before starting so updateTimers does not restart the blink on its next pass.
            progressBarIsAnimating = true;
            progressTimer.startAnimation(animBlink);
        }

        public void stopAnimationTimeCompleted(){
            progressBarIsAnimating = false;
            progressTimer.clearAnimation();
        }
    }

    /**
     * Positions passed here are list indices from the latest bind. onTimeCompletedListener fires
     * when a running timer passes its end while its state is not yet over.
     */
    public interface TimerListAdapterListener{
        public void onAddMoreListener(int position);
        public void onChangeNameListener(TimerData currentTimerData, String newTimerName);
        public void onCancelTimeCompletedListener(int position);
        public void onTimeCompletedListener(TimerAdapter.TimerHolder currentTimerHolder, int position);
    }

}
