/*
 * Caches the city label, time label and row container of one list item, found once when the holder
 * is built, so binding code can reach them without repeated lookups.
 */
package lorvavel.clock;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

public class CityTimeZoneViewHolder extends RecyclerView.ViewHolder{

    private TextView textCity;
    private TextView textTime;
    private RelativeLayout contentRow;

    public CityTimeZoneViewHolder(View itemView) {
        super(itemView);

        textCity = (TextView)itemView.findViewById(R.id.textCity);
        textTime= (TextView)itemView.findViewById(R.id.textTime);
        contentRow= (RelativeLayout)itemView.findViewById(R.id.contentRow);
    }

    public TextView getTextCity() {
        return textCity;
    }

    /**
     * The setters only swap the cached reference; the item view's hierarchy is unchanged, so a
     * replacement view is not shown unless it is already inside the row.
     */
    public void setTextCity(TextView textCity) {
        this.textCity = textCity;
    }

    public TextView getTextTime() {
        return textTime;
    }

    public void setTextTime(TextView textTime) {
        this.textTime = textTime;
    }

    public RelativeLayout getContentRow() {
        return contentRow;
    }

    public void setContentRow(RelativeLayout contentRow) {
        this.contentRow = contentRow;
    }
}
