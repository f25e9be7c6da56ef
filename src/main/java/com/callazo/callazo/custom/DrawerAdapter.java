/*
 * An ArrayAdapter over a fixed array of names that keeps the position given at construction;
 * getView reads the name and compares the position against it, then hands back the view it was
 * given unchanged.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.callazo.callazo.R;

public class DrawerAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] names;
    private int currenposition;
    
    public DrawerAdapter(Activity context, String[] names, int position) {
        super(context, R.layout.tabs_activity, names);
        this.context = context;
        this.names = names;
        currenposition = position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        context.getLayoutInflater();
        String name = names[position];
        if(position == currenposition) {}
        return rowView;
    }
}
