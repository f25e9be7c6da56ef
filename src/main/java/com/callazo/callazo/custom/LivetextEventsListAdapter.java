/*
 * Binds live-text events to list rows, showing a flag image and time text chosen from the event's
 * status and a title whose "#premium" tag switches the row to a premium look. getView inflates or
 * reuses a row, caches its views in a ViewHolder tag, and calls putValuesToRow. putValuesToRow
 * sets every view on each call because rows are recycled.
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

public class LivetextEventsListAdapter extends ArrayAdapter<Event> {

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
    private int height;
    private int halfSize;


    public LivetextEventsListAdapter(Context context, int resource, ArrayList<Event> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = (Activity) context;
        this.objects = objects;
        this.postCategory = postCategory;
        this.inflater =  LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent){

        View view = convertView;
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The layout root must be a LinearLayout, given the cast.
            view = (LinearLayout) inflater.inflate(resource, null);
            LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.events_day_row_container_ll);
            TextView titleTV = (TextView) view.findViewById(R.id.events_day_row_title_tv);
            TextView timeTV = (TextView) view.findViewById(R.id.events_day_row_when_tv);
            ImageView flagIV = (ImageView) view.findViewById(R.id.events_day_row_flag);
            TextView premiumTV = (TextView) view.findViewById(R.id.events_day_row_premiun_tv);
            viewHolder.containerLL = containerLL;
            viewHolder.titleTV = titleTV;
            viewHolder.timeTV = timeTV;
            viewHolder.flagIV = flagIV;
            viewHolder.premiumTV = premiumTV;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // put values to rows
        putValuesToRow(viewHolder, position);

        return view;
    }

    /**
     * Caches a row's child views; stored as the row's tag.
     */
    private class ViewHolder {
        TextView titleTV;
        TextView timeTV;
        ImageView flagIV;
        TextView premiumTV;
        LinearLayout containerLL;
    }

    private void putValuesToRow(ViewHolder viewHolder, int position){
        // "done" gets bandera_roja, "init" gets bandera_amarilla, and any other status gets
        // green_flag; status must be non-null since equals is called on it.
        if(objects.get(position).getStatus().equals("done")){
            viewHolder.flagIV.setImageResource(R.drawable.bandera_roja);
        } else if(objects.get(position).getStatus().equals("init")){
            viewHolder.flagIV.setImageResource(R.drawable.bandera_amarilla);
        } else {
            viewHolder.flagIV.setImageResource(R.drawable.green_flag);
        }

        String title = "";
        // Every occurrence of the tag is removed but the spaces around it stay, so "Final
        // #premium" shows as "Final ".
        if(objects.get(position).getTitle().contains("#premium")) {
            title = objects.get(position).getTitle().replace("#premium", "");
            viewHolder.premiumTV.setVisibility(View.VISIBLE);
            viewHolder.containerLL.setBackgroundResource(R.color.blue_livetext_premium_text);
        } else {
            title = objects.get(position).getTitle();
            viewHolder.containerLL.setBackgroundResource(R.color.yellow_clear_livetext_background);
            // INVISIBLE rather than GONE, so the label still takes its space in the layout.
            viewHolder.premiumTV.setVisibility(View.INVISIBLE);
        }

        viewHolder.titleTV.setText(title);

        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        // Only the date the status needs is parsed. "init" reads coming_date and shows it as
        // day/month/year after the before_date string, and "done" reads end_date and shows only
        // its hour and minute after the after_date string. Any other status shows the live string
        // and parses neither date.
        if(objects.get(position).getStatus().equals("init")){
            DateTime comingDate = fmt.parseDateTime(objects.get(position).getComing_date());
            viewHolder.timeTV.setText(context.getResources().getString(R.string.livetext_fragment_before_date) + " " + comingDate.toString("dd/MM/YYYY"));
        } else if(objects.get(position).getStatus().equals("done")){
            DateTime endEvent = fmt.parseDateTime(objects.get(position).getEnd_date());
            viewHolder.timeTV.setText(context.getResources().getString(R.string.livetext_fragment_after_date) + " " + endEvent.toString("HH:mm"));
        } else{
            viewHolder.timeTV.setText(R.string.livetext_fragment_live);
        }
    }
}
