/* Stand-in for the Caldroid calendar library's WeekdayArrayAdapter, written from the app's calls. */
package com.roomorama.caldroid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** The weekday titles above the days. */
public class WeekdayArrayAdapter extends ArrayAdapter<String> {

	/** Colour resource id of the titles, read each time a title is drawn. */
	public static int textColor = android.R.color.black;

	public WeekdayArrayAdapter(Context context, List<String> titles) {
		super(context, 0, titles);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView title = convertView != null ? (TextView) convertView : new TextView(getContext());
		title.setGravity(Gravity.CENTER);
		title.setText(getItem(position));
		title.setTextColor(getContext().getResources().getColor(textColor));
		return title;
	}
}
