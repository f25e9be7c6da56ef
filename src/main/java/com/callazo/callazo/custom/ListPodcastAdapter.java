/*
 * Shows podcasts grouped under day headers in a list with two row types. generateArrayList runs
 * from the constructor and after each deletion. It builds a flat objects list in which each
 * distinct calendar day appears as a Date header followed by the podcasts from that day.
 * getItemViewType tells the two kinds apart, and getView inflates and fills the matching row. The
 * podcast list is the caller's own list, so deltePodcast removes from it before the flat list is
 * rebuilt.
 */
package com.callazo.callazo.custom;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.model.ListPodcastModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.joda.time.LocalDate;

public class ListPodcastAdapter extends BaseAdapter {

    private int model_layout_podcast;
    private int model_layout_date;

    private LayoutInflater inflater;
    private ArrayList<ListPodcastModel> podcasts;
    private ArrayList<Object> objects;
    private Context context;

    /**
     * One Date per calendar day: the first podcast Date seen for that day, time of day included.
     */
    private ArrayList<Date> distinct_dates;

    private OnPodcastSelectedListener onPodcastSelectedListener;

    public ListPodcastAdapter (Context context, ArrayList<ListPodcastModel> podcasts, int model_layout_podcast, int model_layout_date){

        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.model_layout_podcast = model_layout_podcast;
        this.model_layout_date = model_layout_date;
        this.podcasts = podcasts;

        generateArrayList();

    }

    /**
     * Parses a dd/MM/yyyy string such as 05/03/2016 into a Date at midnight of that day in the
     * default zone; on a parse error it prints the stack trace and returns null.
     */
    private Date exampleDate (String date){

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        Date dateAux = null;
        try {
            dateAux = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateAux;
    }

    public void getDistinctDates(){

        // Starts from a fresh list on every rebuild, so days whose podcasts were all removed drop
        // out.
        distinct_dates = new ArrayList<>();

        for (int i = 0; i < podcasts.size(); i++){
            isNewDate(podcasts.get(i).getDate());
        }
    }

    /**
     * Adds the date only when no stored date has the same year and day of year, compared as Joda
     * LocalDate in the default zone, so 3 March 10:00 and 3 March 18:00 count as one day.
     */
    public void isNewDate (Date date){

        LocalDate newDate = new LocalDate(date);
        boolean isNotPreviouslyInserted = true;

        if (distinct_dates != null){

            for (Date d : distinct_dates){

                LocalDate ld = new LocalDate(d);

                if (newDate.getYear() == ld.getYear() && newDate.getDayOfYear() == ld.getDayOfYear()){
                    isNotPreviouslyInserted = false;
                    break;
                }
            }
        } else {

            // Reached only when called before any list exists; the date goes in as the first
            // entry.
            distinct_dates = new ArrayList<>();
            distinct_dates.add(date);
            return;
        }

        if (isNotPreviouslyInserted){

            distinct_dates.add(date);
        }
    }

    public void sortDistincDates (){

        // Sorts whole Date values ascending, which orders the days because each day has just one
        // entry.
        Collections.sort(distinct_dates);
    }

    public void generateArrayList(){

        getDistinctDates();
        sortDistincDates();

        objects = new ArrayList<>();

        // With podcasts A on 3 March, B on 1 March and C on 3 March, the sorted days are 1 and 3
        // March, and objects becomes [1 March, B, 3 March, A, C]; podcasts within a day keep their
        // input order.
        for (int i = 0; i < distinct_dates.size(); i++){

            objects.add(distinct_dates.get(i));

            for (int j = 0; j < podcasts.size(); j++){

                LocalDate currentDate = new LocalDate(distinct_dates.get(i));
                LocalDate podcastDate = new LocalDate(podcasts.get(j).getDate());

                if ( currentDate.getDayOfYear() == podcastDate.getDayOfYear() && currentDate.getYear() == podcastDate.getYear()) {

                    objects.add(podcasts.get(j));

                }
            }
        }

    }

    public ArrayList<Object> getObjects(){

        return objects;

    }


    /****************Adapter Implementation*******************************************************/
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        int viewType = getItemViewType(position);
        // ListView only passes back a recycled view of the same type as the position, so each
        // branch can assume the tag holds its own kind of holder.
        switch (viewType) {
            case 0:
                DateViewHolder dateViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(model_layout_date, parent, false);
                    dateViewHolder = new DateViewHolder();
                    dateViewHolder.dateTV = (TextView) convertView.findViewById(R.id.title_date_podcasts);
                    disableClicableRB(convertView);
                    convertView.setTag(dateViewHolder);
                } else {
                    dateViewHolder = (DateViewHolder) convertView.getTag();
                }
                // Uses the Date getters, where getDay is 0 for Sunday, getMonth is 0-based and
                // getYear counts from 1900. So Tuesday 1 March 2016 gives getDay 2, getDate 1,
                // getMonth 2 and getYear 116, and the text reads "<tuesday>, 1 de <march> de
                // 2016".
                String date_format = getDayString(((Date) objects.get(position)).getDay()) + ", " + ((Date) objects.get(position)).getDate() + " de " + getStringMonth(((Date) objects.get(position)).getMonth()) + " de " + (((Date) objects.get(position)).getYear() + 1900);
                dateViewHolder.dateTV.setText(date_format);
                view = convertView;
                break;
            case 1:
                PodcastViewHolder podcastViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(model_layout_podcast, parent, false);
                    podcastViewHolder = new PodcastViewHolder();
                    podcastViewHolder.titleTV = (TextView) convertView.findViewById(R.id.model_list_podcast_title);
                    podcastViewHolder.container = (LinearLayout) convertView.findViewById(R.id.model_list_podcast_container);
                    convertView.setTag(podcastViewHolder);
                } else {
                    podcastViewHolder = (PodcastViewHolder) convertView.getTag();
                }
                podcastViewHolder.titleTV.setText(((ListPodcastModel) objects.get(position)).getTitle() );
                view = convertView;
                break;
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // A Date gives type 0 and a ListPodcastModel gives type 1; any other object also maps to
        // 0.
        return objects.get(position) instanceof Date ? 0 : objects.get(position) instanceof ListPodcastModel ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, so the ListView keeps
        // separate recycle pools for headers and podcast rows.
        return 2;
    }

    private class PodcastViewHolder{

        TextView titleTV;
        LinearLayout container;

    }

    private class DateViewHolder{

        TextView dateTV;

    }

    /*********************************************************************************************/


    private String getDayString(int value){

        String day = "";

        // Maps Date.getDay values 0 (Sunday) through 6 (Saturday) to string resources; any other
        // value yields an empty string.
        switch(value){
            case 0:
                day = context.getResources().getString(R.string.sunday);
                break;
            case 1:
                day = context.getResources().getString(R.string.monday);
                break;
            case 2:
                day = context.getResources().getString(R.string.tuesday);
                break;
            case 3:
                day = context.getResources().getString(R.string.wednesday);
                break;
            case 4:
                day = context.getResources().getString(R.string.thursday);
                break;
            case 5:
                day = context.getResources().getString(R.string.friday);
                break;
            case 6:
                day = context.getResources().getString(R.string.saturday);
                break;
        }

        Log.e("GetDayString", "value => " + value + " String => " + day);

        return day;
    }

    private String getStringMonth(int value){

        String month = "";

        // Maps 0-based month numbers, 0 for January through 11 for December, to string resources;
        // other values yield an empty string.
        switch (value){
            case 0:
                month = context.getResources().getString(R.string.january);
                break;
            case 1:
                month = context.getResources().getString(R.string.february);
                break;
            case 2:
                month = context.getResources().getString(R.string.march);
                break;
            case 3:
                month = context.getResources().getString(R.string.april);
                break;
            case 4:
                month = context.getResources().getString(R.string.may);
                break;
            case 5:
                month = context.getResources().getString(R.string.june);
                break;
            case 6:
                month = context.getResources().getString(R.string.july);
                break;
            case 7:
                month = context.getResources().getString(R.string.august);
                break;
            case 8:
                month = context.getResources().getString(R.string.september);
                break;
            case 9:
                month = context.getResources().getString(R.string.october);
                break;
            case 10:
                month = context.getResources().getString(R.string.november);
                break;
            case 11:
                month = context.getResources().getString(R.string.december);
                break;
        }

        Log.e("GetStringMonth", "value => " + value + " String => " + month);
        return month;
    }

    private void disableClicableRB (View v ){

        // Returning true consumes every touch event, so date headers never react to taps, and
        // clearing focusability keeps them out of focus navigation.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        v.setFocusable(false);
    }

    public void setOnPodcastSelectedListener (OnPodcastSelectedListener onPodcastSelectedListener){

        this.onPodcastSelectedListener = onPodcastSelectedListener;

    }

    public void deltePodcast(String id){
        int i = 0;
        // Removes only the first podcast whose id matches; breaking right after the removal stops
        // the for-each loop before its iterator sees the changed list, which would throw
        // ConcurrentModificationException.
        for (ListPodcastModel podcast : podcasts) {
            if (podcast.getId().equals(id)) {
                this.podcasts.remove(i);
                break;

            }
            i++;
        }
        // The list is rebuilt and redrawn even when no id matched.
        generateArrayList();
        notifyDataSetChanged();
    }
}
