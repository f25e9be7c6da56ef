/* Stand-in for the Caldroid calendar library's CaldroidGridAdapter, written from the app's calls. */
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The days of one month in whole weeks: from the week of the 1st (starting on the start day of
 * caldroidData) to six weeks, or, without six weeks, to the end of the month's last week.
 */
public class CaldroidGridAdapter extends BaseAdapter {
	protected Context context;
	protected Resources resources;
	protected int month;
	protected int year;
	protected ArrayList<DateTime> datetimeList = new ArrayList<DateTime>();
	protected HashMap<String, Object> caldroidData;
	protected HashMap<String, Object> extraData;

	public CaldroidGridAdapter(Context context, int month, int year,
			HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
		this.context = context;
		this.resources = context.getResources();
		this.month = month;
		this.year = year;
		this.caldroidData = caldroidData;
		this.extraData = extraData;

		int startDayOfWeek = (Integer) caldroidData.get(CaldroidFragment.START_DAY_OF_WEEK);
		boolean sixWeeks = (Boolean) caldroidData.get(CaldroidFragment.SIX_WEEKS_IN_CALENDAR);
		DateTime first = DateTime.forDateOnly(year, month, 1);
		DateTime afterMonth = first.plusDays(first.getNumDaysInMonth());
		DateTime day = first.minusDays((first.getWeekDay() - startDayOfWeek + 7) % 7);
		while (datetimeList.size() < 42
				&& (sixWeeks || datetimeList.size() % 7 != 0 || day.lt(afterMonth))) {
			datetimeList.add(day);
			day = day.plusDays(1);
		}
	}

	/** Today, date only. */
	protected DateTime getToday() {
		return DateTime.today(TimeZone.getDefault());
	}

	@Override
	public int getCount() {
		return datetimeList.size();
	}

	@Override
	public Object getItem(int position) {
		return datetimeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** A plain cell with the day's number. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
		cell.setGravity(Gravity.CENTER);
		cell.setText("" + datetimeList.get(position).getDay());
		return cell;
	}
}
