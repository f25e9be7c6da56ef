package com.callazo.callazo.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callazo.callazo.R;

/**
 * Drawer section list: one name per row, in the same row layout as the category list.
 */
public class DrawerLayoutListAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private int resource;

    private String[] objects;

    // constructor
    public DrawerLayoutListAdapter(Context context, int resource, String[] objects){
        super(context, resource, objects);
        this.resource = resource;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
    }

    // get a view that displays the data at the specified position in the data set
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null){

            RelativeLayout listItem = (RelativeLayout) inflater.inflate(resource, null);
            TextView categoryNameTV = (TextView) listItem.findViewById(R.id.drawer_list_row_category_name_tv);

            holder = new ViewHolder();
            holder.categoryNameTV = categoryNameTV;

            listItem.setTag(holder);
            convertView = listItem;
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.categoryNameTV.setText(objects[position]);

        return convertView;
    }

    private class ViewHolder{

        TextView categoryNameTV;
    }
}
