package com.callazo.callazo.custom;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

/**
 * Calendar whose day cells are drawn by CaldroidCustomAdapter (event markers and the selected
 * day).
 */
public class CaldroidCustomFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new CaldroidCustomAdapter(getActivity(), month, year, caldroidData, extraData);
	}
}
