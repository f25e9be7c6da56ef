/* Stand-in for the Caldroid calendar library's CaldroidListener, written from the app's calls. */
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/** Callbacks of a CaldroidFragment. */
public abstract class CaldroidListener {

	/** A day cell was clicked: its date (local midnight) and its cell view. */
	public abstract void onSelectDate(Date date, View view);

	/** The shown month changed through the arrows; month is 1-12. */
	public void onChangeMonth(int month, int year) {
	}

	/** The calendar's views were built. */
	public void onCaldroidViewCreated() {
	}
}
