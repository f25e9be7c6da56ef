/*
 * Shows a month calendar of podcasts fetched from Parse and, below it, the podcasts of the
 * selected day, and opens NewPlayPodcastActivity when a row is tapped. onCreateView sets up in-app
 * billing for non-premium users, builds the list and its empty panel (initComponents), embeds the
 * calendar (putCalendar) and then starts the query (getParsePodcast). The query fills the shared
 * podcasts list for a window around the month chosen by the offset monthSum. Picking a day filters
 * that list into tempPodcast and the adapter. Month navigation changes monthSum and re-queries,
 * and monthSum is passed to every activity started here.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.callazo.callazo.custom.PodcastListAdapter;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.ParsePodcast;
import com.callazo.callazo.util.IabHelper;
import com.callazo.callazo.util.InApp;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@SuppressWarnings("deprecation")
public class PodcastFragment extends Fragment {
	private Activity context;

	private boolean isPremium;

	private ListView podcastListLV;

	private View previousViewSelected = null;

	private Bundle bundle;
	private InApp inapp;
	/**
	 * podcasts holds the latest query results, newest first; tempPodcast holds the subset for the
	 * selected day; auxPodcast is the list the adapter is built on when initComponents creates it.
	 */
	private ArrayList<ParsePodcast> podcasts, tempPodcast;
	private ArrayList<ParsePodcast> auxPodcast = new ArrayList<ParsePodcast>();
	private PodcastListAdapter podcastAdapter;
	private Calendar cal;
	private CaldroidFragment caldroidFragment;
	/**
	 * Month shown by the calendar, 1 to 12; onChangeMonth compares it with the new month to tell
	 * forward moves from backward ones.
	 */
	private int actualMonth;
	/**
	 * Offset in months from the current month; it shifts the query window and is sent to started
	 * activities as "month_sum".
	 */
	private int monthSum = 0;
	private IabHelper mHelper;
	private LinearLayout noEventsContainerLL;
	private View rootView;
	private static final String MONTH_SUM = "monthsum";
	private LayoutInflater inflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.podcast_fragment, container, false);
		rootView.findViewById(R.id.podcast_fragment_container_ll)
				.requestFocus();
		this.inflater = inflater;
		context = getActivity();
		bundle = getArguments();
		cal = Calendar.getInstance();

		//validate premium
		isPremium = bundle.getBoolean("isPremium");
		MarcadorInt appState = ((MarcadorInt) context.getApplicationContext());

		// The billing helper is only set up for non-premium users; inapp stays null otherwise,
		// which the row click checks.
		if(!appState.isPremium()){
			inapp = new InApp((ActionBarActivity)context);
			inapp.definingInAppBuying();
			mHelper = inapp.getIabHelper();
		}
			
		// The order matters: getParsePodcast uses the views found in initComponents and the
		// caldroidFragment built in putCalendar.
		initComponents();
		putCalendar();
				
		getParsePodcast();
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}
	
	private void initComponents() {
		podcastListLV = (ListView) rootView
				.findViewById(R.id.podcast_fragment_events_day_list);
		podcastListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes tempPodcast, the day's subset, but the player gets an index
				// into podcasts; the loop maps one to the other by objectId and stays at 0 when
				// nothing matches.
				int listenPosition = 0;

				MarcadorInt appState = ((MarcadorInt) context
						.getApplicationContext());
					isPremium = appState.isPremium();
					
					for(int i=0; i< podcasts.size(); i++){
						if(podcasts.get(i).getObjectId() == tempPodcast.get(position).getObjectId()){
							listenPosition = i;
							break;
						}
					}
					
				bundle = new Bundle();
				
				// For a premium podcast and a non-premium user, the player is only opened, flagged
				// with "try listening premium", when the billing helper was set up; otherwise the
				// tap does nothing.
				if (!isPremium && podcasts.get(listenPosition).getIsPremium()) {							
					if(inapp != null){
						bundle.putBoolean("try listening premium", true);
						bundle.putBoolean("isPremium", isPremium);
						bundle.putInt("podcastPosition", listenPosition);
						bundle.putInt("month_sum", monthSum);
						
						final Intent intent = new Intent(context, NewPlayPodcastActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
				else {	
					bundle.putBoolean("isPremium", isPremium);
					bundle.putInt("podcastPosition", listenPosition);
					bundle.putInt("month_sum", monthSum);
	
					final Intent intent = new Intent(context, NewPlayPodcastActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}

			}
		});

		noEventsContainerLL = (LinearLayout) rootView
				.findViewById(R.id.podcast_fragment_next_events_container_ll);
		final Button previousPodcastsBT = (Button) rootView
				.findViewById(R.id.podcast_fragment_next_events_bt);
		previousPodcastsBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Reuses the bundle field, which holds either the fragment arguments or the bundle
				// from the last row tap, adding the current month offset.
				bundle.putInt("month_sum", monthSum);
				final Intent intent = new Intent(context, PreviousPodcastsActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		// Filters podcasts down to today's date (cal); while podcasts is still null, as before the
		// first query returns, tempPodcast stays empty and the no-events panel is shown.
		if (auxPodcast != null) {
			auxPodcast.clear();
		}
		tempPodcast = new ArrayList<ParsePodcast>();
		DateTime selDate = new DateTime(cal.getTime());
		if (podcasts != null) {
			for (int i = 0; i < podcasts.size(); i++) {
				DateTime eventDate = new DateTime(podcasts.get(i).getFechaPodcast());
				if (selDate.getDayOfMonth() == eventDate.getDayOfMonth() &&
						selDate.getMonthOfYear()== eventDate.getMonthOfYear() &&
						selDate.getYear() == eventDate.getYear()) {
					tempPodcast.add(podcasts.get(i));
				}
			}
		}

		if (tempPodcast.size() == 0) {
			noEventsContainerLL.setVisibility(View.VISIBLE);
		} else {
			if (auxPodcast == null) {
				auxPodcast = new ArrayList<ParsePodcast>();
			}
			// The first time, the adapter is built over a copy in auxPodcast; later calls clear it
			// and refill it through the adapter.
			if (podcastAdapter == null) {
				for (int i = 0; i < tempPodcast.size(); i++) {
					auxPodcast.add(tempPodcast.get(i));
				}
				podcastAdapter = new PodcastListAdapter(
						context, R.layout.podcast_day_row, auxPodcast);
				podcastListLV.setAdapter(podcastAdapter);
			} else {
				podcastAdapter.clear();
				for (int i = 0; i < tempPodcast.size(); i++) {
					podcastAdapter.add(tempPodcast.get(i));
				}
				podcastAdapter.notifyDataSetChanged();
			}
		}
		podcastListLV.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Method to initialize calendar with view pager and fragments to show event
	 * in the calendar
	 */
	private void putCalendar () {
		caldroidFragment = new CaldroidCustomFragment();
		Bundle args = new Bundle();
		// Calendar.MONTH counts from 0 while Caldroid takes 1 to 12, so a Calendar month of 2 is
		// passed as 3.
		args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
		actualMonth = cal.get(Calendar.MONTH) + 1;
		args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
		args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
		args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
		caldroidFragment.setArguments(args);
				
		// Marks each known podcast day with a small black circle.
		if (podcasts != null) {
			for (int i = 0; i < podcasts.size(); i++) 
				caldroidFragment.setBackgroundResourceForDate(
						R.drawable.black_small_circle, podcasts.get(i).getFechaPodcast());
		}
		CaldroidListener listener = new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				// On the first selection today's cell gets the big yellow circle before the tapped
				// cell's text is marked selected; later selections unselect the previously tapped
				// cell first.
				if(previousViewSelected==null){
					if(caldroidFragment!=null){
						caldroidFragment.setBackgroundResourceForDate(R.drawable.big_yellow_circle, cal.getTime());
						caldroidFragment.refreshView();
					}
					if (view != null){
						view.findViewById(R.id.calendar_celd_day_month_tv).setSelected(true);
						previousViewSelected = view;
					}
				}
				else{
					previousViewSelected.findViewById(R.id.calendar_celd_day_month_tv).setSelected(false);
					if(view!=null){
						view.findViewById(R.id.calendar_celd_day_month_tv).setSelected(true);
						previousViewSelected = view;
					}
				}
				
				auxPodcast.clear();
				tempPodcast = new ArrayList<ParsePodcast>();
				DateTime selDate = new DateTime(date);
				if(podcasts != null){
					// Walks podcasts from last to first; since the query sorts newest first, the
					// day's list ends up oldest first. Days match on day of year plus year.
					for (int i = podcasts.size()-1; i >= 0; i--) {
						DateTime eventDate = new DateTime(podcasts.get(i).getFechaPodcast());
						if (selDate.getDayOfYear() == eventDate.getDayOfYear() &&
								selDate.getYear() == eventDate.getYear()) {
							tempPodcast.add(podcasts.get(i));
						}
					}
				}
				
				
				if (tempPodcast.size() == 0) {
					
					noEventsContainerLL.setVisibility(View.VISIBLE);
				} else {
					noEventsContainerLL.setVisibility(View.GONE);
				}
				
				// If no adapter exists yet, it is created over tempPodcast itself rather than over
				// auxPodcast.
				if (podcastAdapter == null) {
					for (int i = 0; i < tempPodcast.size(); i++) {
						auxPodcast.add(tempPodcast.get(i));
					}
					podcastAdapter = new PodcastListAdapter(
							context, R.layout.podcast_day_row, tempPodcast);
					podcastListLV.setAdapter(podcastAdapter);
				} else {
					podcastAdapter.clear();
					for (int i = 0; i < tempPodcast.size(); i++) {
						podcastAdapter.add(tempPodcast.get(i));
					}
					podcastAdapter.notifyDataSetChanged();
				}
				podcastListLV.setVisibility(View.VISIBLE);
			}

			@Override
			public void onChangeMonth(int month, int year) {	
				//Next month's button
				if ((actualMonth <= month && !(actualMonth == 1 && month == 12)) 
						|| (month == 1 && actualMonth == 12))   {
					if (actualMonth != month) {
						monthSum++;
					}
				}
				else//Previous month's button
					monthSum--;
				getParsePodcast();
				actualMonth = month;
			}

			@Override
			public void onCaldroidViewCreated() {
				// textColor is static, so this colour applies to every WeekdayArrayAdapter.
				WeekdayArrayAdapter.textColor = R.color.yellow_marcador;
			}
		};

		caldroidFragment.setCaldroidListener(listener);
		final FragmentManager manager = getChildFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.podcast_fragment_calendar_fl, caldroidFragment);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mHelper is only set for non-premium users, hence the null check.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

	}
	
	/**
	 * Get podcast info from parse asynchronously.
	 */
	private void getParsePodcast() {
		// Hides the list and the empty panel and shows the loading panel until the callback runs.
		noEventsContainerLL
				.setVisibility(View.GONE);
		podcastListLV.setVisibility(View.GONE);
		final LinearLayout loadingLL = (LinearLayout) rootView
				.findViewById(R.id.podcast_fragment_loading_ll);
		loadingLL.setVisibility(View.VISIBLE);

		ParseQuery<ParsePodcast> query = ParseQuery.getQuery(ParsePodcast.class);
		// The window runs from the start of the day one week before day 1 of the target month
		// (excluded) to the start of the day one week after its last day (included). For a 31-day
		// month that covers the 7 days before it and the 7 days after day 31, so days of
		// neighbouring months shown in the grid get marks as well.
		final LocalDate today = new LocalDate().plusMonths(monthSum);
		query.whereLessThanOrEqualTo("fechaPodcast", today.dayOfMonth().withMaximumValue().plusWeeks(1).toDateTimeAtStartOfDay().toDate());
		query.whereGreaterThan("fechaPodcast", today.dayOfMonth().withMinimumValue().minusWeeks(1).toDateTimeAtStartOfDay().toDate());
		// Newest first; onSelectDate relies on this order when it reverses the list.
		query.orderByDescending("fechaPodcast");
		query.findInBackground(new FindCallback<ParsePodcast>() {

			@Override
			public void done(List<ParsePodcast> results, ParseException e) {
				if (e == null) {
					// The results are also handed to MarcadorInt's shared state.
					podcasts = new ArrayList<ParsePodcast>(results);
					MarcadorInt.getInstance().setPodcasts(podcasts);
					if (podcasts != null) {
						for (int i = 0; i < podcasts.size(); i++) 
							caldroidFragment.setBackgroundResourceForDate(
									R.drawable.black_small_circle, podcasts.get(i).getFechaPodcast());
						caldroidFragment.refreshView();
						loadingLL.setVisibility(View.GONE);
						// After a successful load the list stays hidden and the no-events panel
						// shows until a date is picked.
						noEventsContainerLL.setVisibility(View.VISIBLE);
					}
				} else {
					// The error dialog is only shown while the activity is present and not
					// finishing.
					if (context != null && !context.isFinishing()) {
						GuiUtil.showErrorDialog(context,
								getResources().getString(R.string.conection_error), 0).show();	
					}		
				}
			}
		});
	}
	
	/**
	 * Runs the same loading-panel steps as getParsePodcast around a background step that only
	 * logs; onPostExecute redraws the marks from whatever podcasts already holds.
	 */
	public class PodcastsRequest extends AsyncTask<String, Void, Void> {
		private LinearLayout loadingLL;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			noEventsContainerLL
					.setVisibility(View.GONE);
			podcastListLV.setVisibility(View.GONE);
			loadingLL = (LinearLayout) rootView
					.findViewById(R.id.podcast_fragment_loading_ll);
			loadingLL.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(final String... params) {
			try {
				Log.d("CALLED PodcastFragment", "REQUEST");
			} catch (final Exception e) {
				e.printStackTrace();
				// Cancelling makes onCancelled run instead of onPostExecute, showing the error
				// dialog only while the fragment is attached.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if(isAdded()){
				GuiUtil.showErrorDialog(context, 
						getResources().getString(R.string.conection_error), 1).show();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			if (podcasts != null) {
				for (int i = 0; i < podcasts.size(); i++) 
					caldroidFragment.setBackgroundResourceForDate(
							R.drawable.black_small_circle, podcasts.get(i).getFechaPodcast());
				caldroidFragment.refreshView();
				loadingLL.setVisibility(View.GONE);
				noEventsContainerLL.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
