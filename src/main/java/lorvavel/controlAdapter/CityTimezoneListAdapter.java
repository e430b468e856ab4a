/*
 * Supplies AdapterView rows that list each city as "city, area, country" next to its local time.
 * When the app is not set to 24-hour, the time is converted to a 12-hour clock with a spaced,
 * smaller AM/PM suffix.
 */
package lorvavel.controlAdapter;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.entities.CityTimezoneView;
import lorvavel.entities.ClockFormat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavel.clock.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CityTimezoneListAdapter extends BaseAdapter {

    Context context;
    List<CityTimezoneView> listCityTimezoneView;
    LayoutInflater inflter;

    public CityTimezoneListAdapter(Context applicationContext, List<CityTimezoneView> cityTimezoneViews) {
        this.context = applicationContext;
        this.listCityTimezoneView = cityTimezoneViews;

        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // Requires a non-null list.
        return listCityTimezoneView.size();
    }

    @Override
    public Object getItem(int i) {
        return listCityTimezoneView != null ? listCityTimezoneView.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call, and the view argument is replaced by it.
        view = inflter.inflate(R.layout.row_city_timezone, null);

        String city = listCityTimezoneView.get(i).getCity()+", "+listCityTimezoneView.get(i).getArea()+", "+listCityTimezoneView.get(i).getCountry();
        TextView textView = (TextView)view.findViewById(R.id.textCity);
        TextView textHour = (TextView)view.findViewById(R.id.textHourCity);


        textHour.setText(listCityTimezoneView.get(i).getLocalHour());

        // Set to multi-line so the joined city, area and country can wrap.
        textView.setSingleLine(false);
        textView.setText(city);

        ClockFormat clockFormat;
        if (AlarmApp.isClock24H(view.getContext().getApplicationContext()))
            clockFormat = ClockFormat.twentyFour;
        else
            clockFormat = ClockFormat.twelve;

        if (clockFormat == ClockFormat.twelve){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
            try {
                Date date = new SimpleDateFormat("HH:mm").parse(listCityTimezoneView.get(i).getLocalHour());
                String timeFormat = simpleDateFormat.format(date);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int amPm = calendar.get(Calendar.AM_PM);
                String stringAmPm;
                // The suffix starts with a space. For "15:30" the text becomes "03:30 " followed
                // by the pm string, and the span starts right after "03:30", so the space is drawn
                // at 55% as well.
                if (amPm == 0)
                    stringAmPm = " "+view.getContext().getResources().getString(R.string.am);
                else
                    stringAmPm = " "+view.getContext().getResources().getString(R.string.pm);

                SpannableStringBuilder str = new SpannableStringBuilder(timeFormat + stringAmPm);
                str.setSpan(new RelativeSizeSpan(0.55f), timeFormat.length(), timeFormat.length()+stringAmPm.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textHour.setText(str);

            } catch (ParseException e) {
                // If parsing fails, the 24-hour text stays on screen.
                e.printStackTrace();
            }

        }


        return view;
    }

}
