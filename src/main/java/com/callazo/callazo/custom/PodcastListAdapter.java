/*
 * Binds podcasts to list rows, each showing a title, a premium label and background chosen from
 * the podcast's premium flag, and its duration as minutes and seconds. getView inflates or reuses
 * a row, caches its views in a ViewHolder tag, and calls putValuesToRow. putValuesToRow sets every
 * view on each call because rows are recycled.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.model.ParsePodcast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PodcastListAdapter extends ArrayAdapter<ParsePodcast> {

    /**
     * Same list passed to the superclass; read by position when binding.
     */
    private ArrayList<ParsePodcast> objects;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Cast to Activity in the constructor, so the adapter must be built with an Activity.
     */
    private Activity context;


    public PodcastListAdapter(Context context, int resource, ArrayList<ParsePodcast> objects) {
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
            LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.podcast_day_row_container_ll);
            TextView titleTV = (TextView) view.findViewById(R.id.podcast_day_row_title_tv);
            TextView timeTV = (TextView) view.findViewById(R.id.podcast_day_row_when_tv);
            TextView premiumTV = (TextView) view.findViewById(R.id.podcast_day_row_premiun_tv);
            viewHolder.containerLL = containerLL;
            viewHolder.titleTV = titleTV;
            viewHolder.timeTV = timeTV;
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
     * Caches a row's four child views; stored as the row's tag.
     */
    private class ViewHolder {
        TextView titleTV;
        TextView timeTV;
        TextView premiumTV;
        LinearLayout containerLL;
    }

    private void putValuesToRow(ViewHolder viewHolder, int position){

        String title = "";
        // Premium state comes from a boolean flag rather than a title tag, so the title is shown
        // unchanged in both branches.
        if(objects.get(position).getIsPremium()) {
            title = objects.get(position).getTitle();
            viewHolder.premiumTV.setVisibility(View.VISIBLE);
            viewHolder.containerLL.setBackgroundResource(R.color.blue_livetext_premium_text);
        } else {
            title = objects.get(position).getTitle();
            viewHolder.containerLL.setBackgroundResource(R.color.yellow_clear_livetext_background);
            // INVISIBLE keeps the label's space in the layout.
            viewHolder.premiumTV.setVisibility(View.INVISIBLE);
        }
        viewHolder.titleTV.setText(title);

        // Duration is given in seconds
        int min = (int) TimeUnit.MILLISECONDS.toMinutes(objects.get(position).getDuration()*1000L);
        // Seconds are what remains after whole minutes: 754 s gives 12 minutes and 754 - 720 = 34
        // seconds. Minutes are never folded into hours, so 3725 s gives 62 and 5.
        int sec = (int) (TimeUnit.MILLISECONDS.toSeconds(objects.get(position).getDuration()*1000L) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(objects.get(position).getDuration()*1000L)));

        String duration = "";
        // Each part below 10 gets a leading zero: 65 s becomes "01:05", 754 s becomes "12:34" and
        // 3725 s becomes "62:05".
        if(min < 10 && sec < 10){
            duration = "0" + String.valueOf(min) + ":0" + String.valueOf(sec);
        } else if(min < 10){
            duration = "0" + String.valueOf(min) + ":" + String.valueOf(sec);
        } else if(sec < 10){
            duration = String.valueOf(min) + ":0" + String.valueOf(sec);
        } else {
            duration = String.valueOf(min) + ":" + String.valueOf(sec);
        }

        viewHolder.timeTV.setText(duration);
    }
}
