/*
 * Draws each day cell of a Caldroid calendar grid as a day number with a small dot image under it.
 * getView inflates or reuses a cell and colours it by whether the date falls in the shown month.
 * It then hands off to setCustomResources, which reads the background and text-colour maps
 * Caldroid keeps in caldroidData to decide whether the dot shows and how the number is coloured.
 * The dot view is held in a field, so setCustomResources and setEventDate act on the cell bound
 * most recently by getView.
 */
package com.callazo.callazo.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;

public class CaldroidCustomAdapter extends CaldroidGridAdapter { //for custom event date



    public CaldroidCustomAdapter(Context context, int month, int year,
                                 HashMap<String, Object> caldroidData,
                                 HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

/**
 * Set once a cell for today carries the black dot; from then on, cells marked with the yellow
 * circle also show their dot.
 */
private boolean todayBlackPointSelected = false;
    /**
     * Lets today's number be marked selected only the first time its cell is bound, not on later
     * rebinds.
     */
    private boolean firsTimeSel = false;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cellView = null;

		// For reuse
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cellView = (RelativeLayout) convertView;
		}
		if (cellView == null) {
			cellView = (RelativeLayout) inflater.inflate(R.layout.calendar_celd, null);
        }

        // Padding is read before styling and put back at the end, so the cell keeps the padding
        // from its layout.
        int topPadding = cellView.getPaddingTop();
        int leftPadding = cellView.getPaddingLeft();
        int bottomPadding = cellView.getPaddingBottom();
        int rightPadding = cellView.getPaddingRight();

		TextView dayCeldtv = (TextView) cellView.findViewById(R.id.calendar_celd_day_month_tv);
		circleSelectedIV = (ImageView) cellView.findViewById(R.id.calendar_celd_day_month_iv);

		// Get dateTime of this cell
		DateTime dateTime = this.datetimeList.get(position);
		Resources resources = context.getResources();

        if (dateTime.equals(getToday()) && !firsTimeSel){
           dayCeldtv.setSelected(true);
            firsTimeSel = true;
        }
		// Set color of the dates in previous / next month
		if (dateTime.getMonth()!= month) {
			dayCeldtv.setTextColor(resources.getColor(R.color.gray_dates_previous_next_month));
            circleSelectedIV.setImageResource(R.drawable.gray_small_circle);
		} else {
			dayCeldtv.setTextColor(resources.getColor(android.R.color.black));
            circleSelectedIV.setImageResource(R.drawable.black_small_circle);

        }

		dayCeldtv.setText("" + dateTime.getDay());

        // Custom resource dates if set
        setCustomResources(dateTime, dayCeldtv);

        cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		return cellView;
	}

    private ImageView circleSelectedIV;
    public void setEventDate(DateTime dateTime){
        circleSelectedIV.setVisibility(View.VISIBLE);
    }

	protected void setCustomResources(DateTime dateTime, TextView textView) {

        // Every cell starts with the dot hidden; only a black-dot entry in the background map, or
        // the yellow-circle case below, shows it again.
        circleSelectedIV.setVisibility(View.INVISIBLE);
		// Set custom background resource
		HashMap<DateTime, Integer> backgroundForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData
				.get("_backgroundForDateTimeMap");
		if (backgroundForDateTimeMap != null) {
			Integer resourceId = backgroundForDateTimeMap.get(dateTime);



			if (resourceId != null &&
                    resourceId == R.drawable.black_small_circle) {
                circleSelectedIV.setVisibility(View.VISIBLE);
                if(dateTime.equals(getToday()))
                    todayBlackPointSelected = true;
            }

                if (resourceId != null &&
                        resourceId == R.drawable.big_yellow_circle) {
                    textView.setSelected(false);
                    if (todayBlackPointSelected)
                        circleSelectedIV.setVisibility(View.VISIBLE);

                }

				// The text-colour map is only read when a background map exists; a matching colour
				// resource also turns the number bold sans-serif.
				HashMap<DateTime, Integer> textColorForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData
						.get("_textColorForDateTimeMap");
				if (textColorForDateTimeMap != null) {
					Integer textColor = textColorForDateTimeMap.get(dateTime);
					if (textColor != null) {
						textView.setTextColor(resources.getColor(textColor));
						textView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
					}
				}

		}

	}
}
