/* Stand-in for the Caldroid calendar library's CaldroidFragment, written from the app's calls. */
package com.roomorama.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A month calendar: a header with "<", the month and year, and ">"; the weekday titles; a grid of
 * the month's days from getNewDatesGridAdapter. Arguments: MONTH (1-12), YEAR, START_DAY_OF_WEEK
 * (1 Sunday .. 7 Saturday), SIX_WEEKS_IN_CALENDAR.
 */
public class CaldroidFragment extends Fragment {
	public static final String MONTH = "month";
	public static final String YEAR = "year";
	public static final String START_DAY_OF_WEEK = "startDayOfWeek";
	public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
	public static final int MONDAY = 2;

	protected int month;
	protected int year;
	/** Shared with every dates adapter; holds the settings and "_backgroundForDateTimeMap". */
	protected HashMap<String, Object> caldroidData = new HashMap<String, Object>();
	protected HashMap<String, Object> extraData = new HashMap<String, Object>();
	private HashMap<DateTime, Integer> backgroundForDateTimeMap = new HashMap<DateTime, Integer>();
	private CaldroidListener caldroidListener;
	private CaldroidGridAdapter datesAdapter;
	private GridView datesGrid;
	private TextView monthTitle;

	public CaldroidFragment() {
		caldroidData.put("_backgroundForDateTimeMap", backgroundForDateTimeMap);
	}

	public void setCaldroidListener(CaldroidListener caldroidListener) {
		this.caldroidListener = caldroidListener;
	}

	/** Gives the date's day a background resource id, read by the dates adapter. */
	public void setBackgroundResourceForDate(int backgroundRes, Date date) {
		DateTime instant = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
		backgroundForDateTimeMap.put(
				DateTime.forDateOnly(instant.getYear(), instant.getMonth(), instant.getDay()),
				backgroundRes);
	}

	/** Redraws the shown month's days. */
	public void refreshView() {
		if (datesAdapter != null) {
			datesAdapter.notifyDataSetChanged();
		}
	}

	/** The adapter of a month's days; subclasses give their own cells. */
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new CaldroidGridAdapter(getActivity(), month, year, caldroidData, extraData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment without arguments fails here on a null Bundle, whereas Caldroid falls back to
		// today's month and year.
		Bundle args = getArguments();
		month = args.getInt(MONTH);
		year = args.getInt(YEAR);
		caldroidData.put(START_DAY_OF_WEEK, args.getInt(START_DAY_OF_WEEK, 1));
		caldroidData.put(SIX_WEEKS_IN_CALENDAR, args.getBoolean(SIX_WEEKS_IN_CALENDAR, true));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		Button previous = new Button(context);
		previous.setText("<");
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		monthTitle = new TextView(context);
		monthTitle.setGravity(Gravity.CENTER);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		header.addView(previous);
		header.addView(monthTitle, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		header.addView(next);
		root.addView(header);

		ArrayList<String> titles = new ArrayList<String>();
		DateTime sunday = DateTime.forDateOnly(2015, 1, 4);
		int startDayOfWeek = (Integer) caldroidData.get(START_DAY_OF_WEEK);
		for (int i = 0; i < 7; i++) {
			titles.add(sunday.plusDays(startDayOfWeek - 1 + i).format("WWW", Locale.getDefault()));
		}
		GridView weekdays = new GridView(context);
		weekdays.setNumColumns(7);
		weekdays.setAdapter(new WeekdayArrayAdapter(context, titles));
		root.addView(weekdays);

		// A single grid is reused and gets a new adapter on each month change, whereas Caldroid
		// swipes between month pages in a pager.
		datesGrid = new GridView(context);
		datesGrid.setNumColumns(7);
		datesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any cell, including days outside the shown month, reaches onSelectDate; Caldroid
				// first skips disabled dates and dates outside its min and max dates.
				DateTime day = datesAdapter.datetimeList.get(position);
				if (caldroidListener != null) {
					caldroidListener.onSelectDate(
							new Date(day.getMilliseconds(TimeZone.getDefault())), view);
				}
			}
		});
		root.addView(datesGrid);

		showMonth();
		if (caldroidListener != null) {
			caldroidListener.onCaldroidViewCreated();
		}
		return root;
	}

	private void showMonth() {
		datesAdapter = getNewDatesGridAdapter(month, year);
		datesGrid.setAdapter(datesAdapter);
		monthTitle.setText(DateTime.forDateOnly(year, month, 1)
				.format("MMMM YYYY", Locale.getDefault()));
	}

	private void moveMonth(int step) {
		month += step;
		if (month > 12) {
			month = 1;
			year++;
		} else if (month < 1) {
			month = 12;
			year--;
		}
		showMonth();
		if (caldroidListener != null) {
			caldroidListener.onChangeMonth(month, year);
		}
	}
}
