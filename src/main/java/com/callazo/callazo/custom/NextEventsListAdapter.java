/*
 * Binds upcoming events to list rows, each with a status flag, a title that may carry a "#premium"
 * tag, a status-dependent time line and a long-form date line. getView inflates or reuses a row,
 * caches its views in a ViewHolder tag, and calls putValuesToRow. putValuesToRow resets every view
 * on each call because rows are recycled.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.model.Event;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NextEventsListAdapter extends ArrayAdapter<Event> {

    /**
     * Same list passed to the superclass; read by position when binding.
     */
    private ArrayList<Event> objects;
    private int resource;
    private String postCategory;
    private LayoutInflater inflater;
    /**
     * Cast to Activity in the constructor, so the adapter must be built with an Activity.
     */
    private Activity context;


    public NextEventsListAdapter(Context context, int resource, ArrayList<Event> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = (Activity) context;
        this.objects = objects;
        this.inflater =  LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent){

        View view = convertView;
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The layout root must be a LinearLayout, given the cast.
            view = (LinearLayout) inflater.inflate(resource, null);
            LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.next_event_row_container_ll);
            TextView titleTV = (TextView) view.findViewById(R.id.next_event_row_title_tv);
            TextView timeTV = (TextView) view.findViewById(R.id.next_event_row_when_tv);
            ImageView flagIV = (ImageView) view.findViewById(R.id.next_event_row_flag);
            TextView premiumTV = (TextView) view.findViewById(R.id.next_event_row_premiun_tv);
            TextView dateTV = (TextView) view.findViewById(R.id.next_event_row_date_tv);
            viewHolder.containerLL = containerLL;
            viewHolder.titleTV = titleTV;
            viewHolder.timeTV = timeTV;
            viewHolder.flagIV = flagIV;
            viewHolder.premiumTV = premiumTV;
            viewHolder.dateTV = dateTV;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // put values to rows
        putValuesToRow(viewHolder, position);

        return view;
    }

    /**
     * Caches a row's six child views; stored as the row's tag.
     */
    private class ViewHolder {
        TextView titleTV;
        TextView timeTV;
        TextView dateTV;
        ImageView flagIV;
        TextView premiumTV;
        LinearLayout containerLL;
    }

    private void putValuesToRow(ViewHolder viewHolder, int position){
        // "done" gets bandera_roja, "init" gets bandera_amarilla, and any other status gets
        // green_flag; status must be non-null.
        if(objects.get(position).getStatus().equals("done")){
            viewHolder.flagIV.setImageResource(R.drawable.bandera_roja);
        } else if(objects.get(position).getStatus().equals("init")){
            viewHolder.flagIV.setImageResource(R.drawable.bandera_amarilla);
        } else {
            viewHolder.flagIV.setImageResource(R.drawable.green_flag);
        }

        String title = "";
        if(objects.get(position).getTitle().contains("#premium")) {
            // Every occurrence of the tag is removed and surrounding spaces stay, so "Final
            // #premium" shows as "Final ".
            title = objects.get(position).getTitle().replace("#premium", "");
            viewHolder.premiumTV.setVisibility(View.VISIBLE);
            viewHolder.containerLL.setBackgroundResource(R.color.blue_livetext_premium_text);
        } else {
            title = objects.get(position).getTitle();
            // Non-premium rows use the platform white color resource.
            viewHolder.containerLL.setBackgroundResource(android.R.color.white);
            // INVISIBLE keeps the label's space in the layout.
            viewHolder.premiumTV.setVisibility(View.INVISIBLE);
        }

        viewHolder.titleTV.setText(title);

        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // Both dates are parsed for every event whatever its status, so coming_date and end_date
        // must each be present and match the pattern or Joda throws.
        DateTime comingDate = fmt.parseDateTime(objects.get(position).getComing_date());
        DateTime endEvent = fmt.parseDateTime(objects.get(position).getEnd_date());

        // "init" shows the coming date as day/month/year, "done" shows the end time as hour and
        // minute, and any other status shows the live string.
        if(objects.get(position).getStatus().equals("init")){
            viewHolder.timeTV.setText(context.getResources().getString(R.string.livetext_fragment_before_date) + " " + comingDate.toString("dd/MM/YYYY"));
        } else if(objects.get(position).getStatus().equals("done")){
            viewHolder.timeTV.setText(context.getResources().getString(R.string.livetext_fragment_after_date) + " " + endEvent.toString("HH:mm"));
        } else{
            viewHolder.timeTV.setText(R.string.livetext_fragment_live);
        }

        // Spells out the coming date as full weekday, two-digit day, full month name and
        // four-digit year joined by " de "; Joda's toString(pattern) takes the weekday and month
        // names from the default locale.
        viewHolder.dateTV.setText(comingDate.toString("EEEE") + ", " + comingDate.toString("dd") + " de "
                    + comingDate.toString("MMMMM") + " de " + comingDate.toString("yyyy"));
    }
}
