/*
 * Hosts one child fragment chosen by an integer from its arguments. onCreateView inflates the
 * layout and reads the arguments, which must include "categories". onViewCreated reads "position
 * fragment" and putFragmenInHomeFragment places the matching fragment into the container through
 * the child fragment manager, handing it the same argument bundle.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.callazo.callazo.R;
import com.callazo.callazo.model.Category;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

	private FrameLayout fragmentContainerFL;

	private Fragment containedFragment;

	private FragmentTransaction t;

	private View v;

	private Bundle bundle;

	private ArrayList<Category> categories;

	private LayoutInflater inflater;

	private Handler handle = new Handler();

	private Activity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.home_fragment, container, false);
		v.findViewById(R.id.home_fragment_container_ll).requestFocus();

		this.inflater = inflater;
		context = getActivity();

		// Arguments are required; a null bundle would fail on the next line.
		bundle = getArguments();

		categories = (ArrayList<Category>) bundle.getSerializable("categories");

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A missing key yields 0, which selects TrendingFragment.
		int position = bundle.getInt("position fragment");
		putFragmenInHomeFragment(position);

	}

	/**
	 * Puts the fragment matching the given position into the container.
	 * 
	 * @param position
	 */
	private void putFragmenInHomeFragment(int position) {

		Fragment frag;

		// Positions 0 to 4 map to their own fragments; 5, 6 and any other value all give
		// PostsFragment.
		switch (position) {
		case 0:
			frag = new TrendingFragment();
			break;
		case 1:
			frag = new WhatItsMIFragment();
			break;
		case 2:
			frag = new SupportFragment();
			break;
		case 3:
			frag = new AuthorsFragment();
			break;
		case 4:
			frag = new PodcastSideFragment();
			break;
		case 5:
			frag = new PostsFragment();
			break;
		case 6:
			frag = new PostsFragment();
			break;
		default:
			frag = new PostsFragment();
		}

		// The child receives this fragment's whole argument bundle, including categories and
		// position.
		frag.setArguments(bundle);

		// The child fragment manager nests the child inside this fragment, so it follows this
		// fragment's lifecycle.
		t = getChildFragmentManager().beginTransaction();

		 t.replace(R.id.home_fragment_fcontainer_fl, frag);

		// Commit is skipped when the host activity is finishing, so no transaction is committed
		// for a closing screen.
		if (t != null && frag != null && context != null && !context.isFinishing())
			t.commit();
	}

}
