/*
 * Binds stopwatch laps to RecyclerView rows that show the labelled lap number, the lap time and
 * the running total. Alongside this, the adapter keeps the widest row measured so far in
 * widthRowView, which getWidthListView returns. Each bind also passes the row view and its
 * position to the LapListAdapterListener, so that listener must be set before the first bind.
 */
package lorvavel.controlAdapter;

import lorvavel.entities.Lap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.util.List;

public class LapListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    Context context;

    List<Lap> listLap;
    /**
     * Starts at 250 and can only grow: a bind raises it when a row measures wider, and no code
     * here lowers it.
     */
    int widthRowView = 250;
    private LapListAdapterListener lapListAdapterListener;

    public LapListAdapter(Context context, List<Lap> listLap) {
        this.context = context;
        this.listLap = listLap;
    }

    public void setLapListAdapter(LapListAdapterListener lapListAdapterListener) {
        this.lapListAdapterListener = lapListAdapterListener;
    }

    public int getWidthListView() {
        return widthRowView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_lap, parent, false);
        return new LapListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LapListAdapter.MyViewHolder myViewHolder = (LapListAdapter.MyViewHolder)holder;
        myViewHolder.textAllTimeLap.setText(listLap.get(position).getAllTimeLap());
        myViewHolder.textNumberLap.setText(context.getApplicationContext().getResources().getString(R.string.lap)+" "+
                String.valueOf(listLap.get(position).getNumberLap()));
        myViewHolder.textTimeLap.setText(listLap.get(position).getTimeLap());

        // Measuring with unspecified specs gives the row its natural width. Example: a measured
        // width of 310 raises widthRowView from 250 to 310, while 200 leaves it unchanged.
        myViewHolder.textAllTimeLap.getRootView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int widthTextView  = myViewHolder.textAllTimeLap.getRootView().getMeasuredWidth();

        if (widthTextView > widthRowView)
            widthRowView = widthTextView;

        // Called on every bind without a null check.
        lapListAdapterListener.onAddItemViewListener(holder.itemView, position);

    }

    @Override
    public int getItemCount() {
        return listLap.size();
    }

    public interface LapListAdapterListener{
        void onAddItemViewListener(View view, int position);
    }

    @Override
    public long getItemId(int i) {
        // Every lap reports id 0.
        return 0;
    }

    /**
     * Looks up the three text fields once per created row, so binds do not search the layout
     * again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        TextView textNumberLap, textTimeLap, textAllTimeLap;

        public MyViewHolder(View view){
            super(view);
            textNumberLap = (TextView)view.findViewById(R.id.textNumberLap);
            textTimeLap = (TextView)view.findViewById(R.id.textTimeLap);
            textAllTimeLap = (TextView)view.findViewById(R.id.textAllTimeLap);

        }
    }

}
