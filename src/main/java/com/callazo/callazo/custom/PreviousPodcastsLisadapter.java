/*
 * Shows one row per podcast with its title, a premium marker and background, and the time and
 * long-form date of its creation. getView inflates a row once, caches its five views in a
 * ViewHolder kept as the row's tag, and calls putValuesToRow for new and recycled rows alike.
 * Dates go through Joda-Time's DateTime and are formatted with patterns in the device's default
 * locale and time zone.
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

import org.joda.time.DateTime;

public class PreviousPodcastsLisadapter extends ArrayAdapter<ParsePodcast> {

    private Activity context;
    private LayoutInflater inflater;
    private ArrayList<ParsePodcast> objects;
    private int resource;

    public PreviousPodcastsLisadapter(Context context, int resource, ArrayList<ParsePodcast> objects){
        super(context, resource, objects);
        this.resource = resource;
        // Cast to Activity; any other Context makes the constructor throw ClassCastException.
        this.context = (Activity) context;
        this.objects = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder holder = null;

        if(convertView == null){
            holder = new ViewHolder();

            // The row layout's root must be a LinearLayout for this cast to succeed.
            convertView = (LinearLayout) inflater.inflate(resource, null);

            LinearLayout containerLL = (LinearLayout) convertView.findViewById(R.id.previous_podcast_row_container_ll);
            TextView titleTV = (TextView) convertView.findViewById(R.id.previous_podcast_row_title_tv);
            TextView timeTV = (TextView) convertView.findViewById(R.id.previous_podcast_row_when_tv);
            TextView premiumTV = (TextView) convertView.findViewById(R.id.previous_podcast_row_premiun_tv);
            TextView dateTV = (TextView) convertView.findViewById(R.id.previous_podcast_row_date_tv);

            holder.containerLL = containerLL;
            holder.titleTV = titleTV;
            holder.timeTV = timeTV;
            holder.premiumTV = premiumTV;
            holder.dateTV = dateTV;
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        putValuesToRow(holder, position);

        return convertView;

    }

    private void putValuesToRow(ViewHolder holder, int position){

        //First set the values of the premium
        String title;
        // Both branches set visibility and background, since a recycled row may still carry the
        // other state from its previous podcast.
        if(objects.get(position).getIsPremium()){
            title = objects.get(position).getTitle();
            holder.premiumTV.setVisibility(View.VISIBLE);
            holder.containerLL.setBackgroundResource(R.color.blue_livetext_premium_text);
        } else {
            title = objects.get(position).getTitle();
            holder.containerLL.setBackgroundResource(android.R.color.white);
            // INVISIBLE keeps the marker's space in the row rather than removing it.
            holder.premiumTV.setVisibility(View.INVISIBLE);
        }

        holder.titleTV.setText(title);

        //Get the duration
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(objects.get(position).getDuration()*1000L);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(objects.get(position).getDuration()*1000L)
                -   TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(objects.get(position).getDuration()*1000L)));

        String duration;
        if(minutes < 10 && seconds < 10){
            duration = "0"+minutes+":0"+seconds;
        } else if(minutes < 10){
            duration = "0"+minutes+":"+seconds;
        } else if(seconds < 10){
            duration = ""+minutes+":0"+seconds;
        } else {
            duration = ""+minutes+":"+seconds;
        }

        //Create a DateTime object to "play" with the date returned by Parse
        DateTime dateTime = new DateTime(objects.get(position).getCreatedAT());
        // Uses a 24-hour clock with two-digit hour and minute, such as 09:05 or 17:30.
        holder.timeTV.setText(dateTime.toString("HH:mm"));

        // EEEE gives the full weekday name and MMMMM, having four or more letters, the full month
        // name, both in the default locale. dd pads the day to two digits, so day 5 shows as 05.
        holder.dateTV.setText(dateTime.toString("EEEE")+", "+dateTime.toString("dd")+" de "+dateTime.toString("MMMMM")+" de "+dateTime.toString("yyyy"));

    }

    private class ViewHolder{
        LinearLayout containerLL;
        TextView titleTV;
        TextView timeTV;
        TextView premiumTV;
        TextView dateTV;
    }

}
