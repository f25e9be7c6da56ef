/*
 * Shows a month calendar with a marker on every day that has a live-text event, and a list of the
 * events for the selected day below it. Events first come from the fragment's saved state or
 * arguments under "ltevents" and are then reloaded in the background by EventsRequest, both on
 * creation and on each local "refresh livetext" broadcast. After each load the calendar markers
 * are redrawn and initComponents rebuilds the day list. The fields events, tempEvents, auxEvents
 * and eventsAdapter are shared by the list code, the calendar listener and the loader. Tapping a
 * row opens its details or a subscription prompt, and a button opens the list of upcoming ("init")
 * events.
 */
package com.callazo.callazo.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.custom.CaldroidCustomFragment;
import com.callazo.callazo.custom.LivetextEventsListAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Event;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.callazo.callazo.ws.WSController;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LiveTextFragment extends Fragment{

    /**
     * Static weak reference to the host activity, which putCalendar uses to get the fragment
     * manager; the cast in onCreateView requires the host to be a TabsActivity.
     */
    private static WeakReference<TabsActivity> wrActivity = null;
    private Calendar cal;
    private CaldroidFragment caldroidFragment;
    private View v;
    private ActionBarActivity context;
    private View previousViewSelected = null;
    /**
     * Day last picked in the calendar; null until the user picks one, and initComponents then
     * falls back to today.
     */
    private Date selectedDate = null;
    private View selectedDateView = null;
    private ListView eventsList;
    private int actualMonth;
    private LivetextEventsListAdapter eventsAdapter;
    private ArrayList<Event> events;
    /**
     * Events of the selected day in display order; the row click listener indexes it by list
     * position, so it must match the adapter's order.
     */
    private ArrayList<Event> tempEvents;
    private ArrayList<Event> auxEvents = new ArrayList<Event>();
    private LinearLayout noEventsContainerLL;
    private FragmentTransaction t;
    private Handler handle = new Handler();
    private IabHelper mHelper;
    private boolean isPremium;
    private InApp inapp;
    private Bundle bundle;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.live_text_fragment, container, false);
        v.findViewById(R.id.live_text_fragment_container_ll).requestFocus();
        this.inflater = inflater;
        context = (ActionBarActivity) getActivity();
        wrActivity = new WeakReference<TabsActivity>((TabsActivity) context);
        bundle = savedInstanceState;
        // Restored state wins over the fragment arguments; either way the bundle is assumed
        // non-null.
        if (bundle == null){
            bundle = getArguments();
        }
        events = (ArrayList<Event>) bundle.getSerializable("ltevents");
        cal = Calendar.getInstance();
        isPremium  = bundle.getBoolean("isPremium");
        MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
        // The in-app helper is only built when the application is not premium, so inapp and
        // mHelper stay null for premium users and later code checks them for null.
        if (!appState.isPremium()){
            inapp = new InApp(context);
            inapp.definingInAppBuying();
            mHelper = inapp.getIabHelper();
        }
        initComponents();
        putCalendar();
        // Registered here and unregistered in onDestroyView, so broadcasts only reload events
        // while the view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,new IntentFilter("refresh livetext"));
        new EventsRequest().execute();
        return v;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPremium", isPremium);
        // Saved under the same key that onCreateView reads, so a recreated fragment shows the last
        // loaded list before the reload finishes.
        outState.putSerializable("ltevents", events);
    }

    /**
     * Wires the list and button listeners, then fills the list with the events that fall on
     * selectedDate, or on today when nothing has been picked yet.
     */
    private void initComponents(){

        eventsList = (ListView)v.findViewById(R.id.live_text_fragment_events_day_list);
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // Premium is re-read from application state on every tap, so a purchase made
                // elsewhere takes effect without reloading.
                final MarcadorInt appState = ((MarcadorInt)context.getApplicationContext());
                isPremium = appState.isPremium();
                bundle = new Bundle();
                // Rows with status "init" are upcoming events and do nothing when tapped.
                if (!tempEvents.get(pos).getStatus().equals("init")){
                    // A title containing "#premium" needs a subscription; for non-premium users
                    // the tap starts the purchase flow instead of opening details, and does
                    // nothing if no helper was built.
                    if (!isPremium && tempEvents.get(pos).getTitle().contains("#premium")){
                        if (inapp != null){
                            inapp.startSubscribe(false);
                        }
                    }else{
                        bundle.putBoolean("isPremium", isPremium);
                        bundle.putSerializable("livetextEvent", tempEvents.get(pos));
                        Intent intent = new Intent(context, LiveTextDetailsActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            }
        });
        noEventsContainerLL = (LinearLayout)v.findViewById(R.id.live_text_fragment_next_events_container_ll);
        Button nextEventsBT = (Button)v.findViewById(R.id.live_text_fragment_next_events_bt);
        nextEventsBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects every loaded event with status "init", whatever its day, and passes
                // them to NextLiveTextEventsActivity.
                ArrayList<Event> nextEvents = new ArrayList<Event>();
                for (int i=0; i<events.size(); i++){
                    if (events.get(i).getStatus().equals("init")){
                        nextEvents.add(events.get(i));
                    }
                }
                // Adds to the current bundle field, so any keys already in it, such as
                // "isPremium", go to the next activity too.
                bundle.putSerializable("nextLiveTextEvents", nextEvents);
                Intent intent = new Intent(context, NextLiveTextEventsActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        // auxEvents is the list the adapter was first built on, so it is cleared before being
        // refilled.
        auxEvents.clear();
        tempEvents = new ArrayList<Event>();
        DateTime selDate = new DateTime(selectedDate != null ? selectedDate : cal.getTime());
        if (events != null){
            for (int i=0; i<events.size(); i++){
                DateTime eventDate;
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                // An upcoming event with a coming_date is placed on that date; every other event
                // falls back to start_date, in the form "yyyy-MM-dd HH:mm:ss".
                if (events.get(i).getStatus().equals("init") && events.get(i).getComing_date() != null){
                    eventDate = formatter.parseDateTime(events.get(i).getComing_date());
                }else{
                    eventDate = formatter.parseDateTime(events.get(i).getStart_date());
                }
                // Only day, month and year are compared, so events at 09:00 and 23:59 on the
                // selected day both match.
                if (selDate.getDayOfMonth() == eventDate.getDayOfMonth()
                        && selDate.getMonthOfYear() == eventDate.getMonthOfYear()
                        && selDate.getYear() == eventDate.getYear()){
                    tempEvents.add(events.get(i));
                }
            }
        }

        // The "no events" panel, which holds the next-events button, is shown only when the
        // selected day is empty.
        if(tempEvents.size() == 0){
            noEventsContainerLL.setVisibility(View.VISIBLE);
        }else{
            noEventsContainerLL.setVisibility(View.GONE);
        }
        // The first build copies the day's events into auxEvents and hands that list to a new
        // adapter; later calls refill the existing adapter instead, so the ListView keeps a single
        // adapter.
        if (eventsAdapter == null){
            for (int i=0; i<tempEvents.size(); i++){
                auxEvents.add(tempEvents.get(i));
            }
            eventsAdapter = new LivetextEventsListAdapter(context, R.layout.events_day_row, auxEvents);
            eventsList.setAdapter(eventsAdapter);
        }else{
            eventsAdapter.clear();
            for (int i=0; i<tempEvents.size(); i++){
                eventsAdapter.add(tempEvents.get(i));
            }
            eventsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the calendar for the current month with today ringed, marks each event's day,
     * installs the selection listener and schedules the fragment transaction.
     */
    private void putCalendar(){
        caldroidFragment = new CaldroidCustomFragment();
        Bundle args = new Bundle();
        // Calendar.MONTH is zero-based, so 1 is added: 0 for January becomes 1.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        actualMonth = cal.get(Calendar.MONTH);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
        caldroidFragment.setArguments(args);
        caldroidFragment.setBackgroundResourceForDate(R.drawable.yellow_circle
                , cal.getTime());
        if (events != null){

            for (int i=0; i<events.size(); i++){
                DateTime eventDate;
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                // The same choice between coming_date and start_date as the list uses, so markers
                // and list agree on an event's day.
                if (events.get(i).getStatus().equals("init") && events.get(i).getComing_date() != null){
                    eventDate = formatter.parseDateTime(events.get(i).getComing_date());
                }else{
                    eventDate = formatter.parseDateTime(events.get(i).getStart_date());
                }
                Date d = eventDate.toDate();
                caldroidFragment.setBackgroundResourceForDate(R.drawable.black_small_circle, d);
            }
        }
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {

                // The first pick has no earlier cell to clear; later picks deselect the previous
                // cell's text before selecting the new one.
                if (previousViewSelected == null){
                    // Once any day is picked, today's ring is swapped for the larger circle.
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.big_yellow_circle, cal.getTime());
                    caldroidFragment.refreshView();
                    view.findViewById(R.id.calendar_celd_day_month_tv).setSelected(true);
                    previousViewSelected = view;
                }else{
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.big_yellow_circle, cal.getTime());
                    caldroidFragment.refreshView();
                    previousViewSelected.findViewById(R.id.calendar_celd_day_month_tv).setSelected(false);
                    view.findViewById(R.id.calendar_celd_day_month_tv).setSelected(true);
                    previousViewSelected = view;
                }

                // Remembered so that initComponents, rerun after a reload, keeps showing this day
                // instead of jumping back to today.
                selectedDate = date;
                // The same filtering and adapter refill as initComponents, applied to the picked
                // date.
                auxEvents.clear();
                tempEvents = new ArrayList<Event>();
                DateTime selDate = new DateTime(date);
                if (events != null){

                    for (int i=0; i<events.size(); i++){
                        DateTime eventDate;
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                        if (events.get(i).getStatus().equals("init") && events.get(i).getComing_date() != null){
                            eventDate = formatter.parseDateTime(events.get(i).getComing_date());
                        }else{
                            eventDate = formatter.parseDateTime(events.get(i).getStart_date());
                        }
                        if (selDate.getDayOfMonth() == eventDate.getDayOfMonth()
                                && selDate.getMonthOfYear() == eventDate.getMonthOfYear()
                                && selDate.getYear() == eventDate.getYear()){
                            tempEvents.add(events.get(i));
                        }
                    }
                }

                if(tempEvents.size() == 0){
                    noEventsContainerLL.setVisibility(View.VISIBLE);
                }else{
                    noEventsContainerLL.setVisibility(View.GONE);
                }
                if (eventsAdapter == null){
                    for (int i=0; i<tempEvents.size(); i++){
                        auxEvents.add(tempEvents.get(i));
                    }
                    eventsAdapter = new LivetextEventsListAdapter(context, R.layout.events_day_row, auxEvents);
                    eventsList.setAdapter(eventsAdapter);
                }else{
                    eventsAdapter.clear();
                    for (int i=0; i<tempEvents.size(); i++){
                        eventsAdapter.add(tempEvents.get(i));
                    }
                    eventsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {

            }

            @Override
            public void onCaldroidViewCreated() {
                // Sets the weekday header color through a static field of the calendar library.
                WeekdayArrayAdapter.textColor = R.color.yellow_marcador;
            }
        };

        caldroidFragment.setCaldroidListener(listener);

        t = wrActivity.get().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.live_text_fragment_calendar_fl, caldroidFragment);
        // The commit is posted to the main thread's queue and only made if the activity still
        // exists and is not finishing; commitAllowingStateLoss avoids an exception if state was
        // already saved.
        handle.post(new Runnable() {

            @Override
            public void run() {
                if (context != null && !context.isFinishing()){
                    t.commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released here because only this fragment owns it; it is null for premium
        // users.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Loads events from the web service off the main thread and, on success, redraws the calendar
     * markers and the day list.
     */
    public class EventsRequest extends AsyncTask<String,Void,Void>{
        Bundle bundle = new Bundle();

        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.d("CALLED FROM LIVETEXT", "REQUEST");
                // Writes the shared events field from the worker thread; readers on the main
                // thread see it in onPostExecute.
                events = WSController.getLivetextEvents(context);
                bundle.putSerializable("ltevents", events);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure cancels the task, so onPostExecute is skipped and onCancelled runs
                // instead.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // The error dialog is only shown while the fragment is still attached, since
            // getResources needs a host.
            if (isAdded()) {
                GuiUtil.showErrorDialog(context, getResources().getString(R.string.conection_error), 1).show();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null result leaves both the calendar and the list unchanged.
            if (events != null){
                for (int i=0; i<events.size(); i++){
                    DateTime eventDate;
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    if (events.get(i).getStatus().equals("init") && events.get(i).getComing_date() != null){
                        eventDate = formatter.parseDateTime(events.get(i).getComing_date());
                    }else{
                       eventDate = formatter.parseDateTime(events.get(i).getStart_date());
                    }
                    Date d = eventDate.toDate();
                    caldroidFragment.setBackgroundResourceForDate(R.drawable.black_small_circle, d);
                }
                caldroidFragment.refreshView();
                // Rebuilds the day list from the new events for selectedDate, or for today if none
                // was picked.
                initComponents();
            }
        }
    }

    /**
     * Each "refresh livetext" broadcast starts a new load; several broadcasts start several loads
     * that each update the same fields.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new EventsRequest().execute();
        }
    };

}
