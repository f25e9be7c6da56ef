/*
 * Binds Comment objects to list rows showing author name, date and text. getView inflates the row
 * layout only when no recycled view is given and caches its three TextViews in a ViewHolder stored
 * as the view's tag. putValuesToRow then fills them from the list passed to the constructor at
 * that position.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.model.Comment;

import java.util.ArrayList;

public class CommentsPostListAdapter extends ArrayAdapter<Comment> {

    private LayoutInflater inflater;
    private int resource;

    private ArrayList<Comment> objects;
    private Activity context;

    // constructor
    public CommentsPostListAdapter(Context context, int resource, ArrayList<Comment> objects){
        super(context, resource, objects);
        this.resource = resource;
        // The context has to be an Activity, or this cast throws ClassCastException.
        this.context = (Activity) context;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
    }

    // get a view that displays the data at the specified position in the data set
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null){

            holder = new ViewHolder();
            // The row layout's root must be a LinearLayout; inflating with a null parent means its
            // own root layout params are not applied.
            convertView = (LinearLayout) inflater.inflate(resource, null);

            TextView userNameTV = (TextView) convertView.findViewById(R.id.comment_post_row_username_tv);
            TextView timeTV = (TextView) convertView.findViewById(R.id.comment_post_row_time_tv);
            TextView contentTV = (TextView) convertView.findViewById(R.id.comment_post_row_content_tv);

            holder.userNameTV = userNameTV;
            holder.timeTV = timeTV;
            holder.contentTV = contentTV;


            convertView.setTag(holder);
        } else {

            // A recycled row already carries its ViewHolder, so the findViewById lookups are
            // skipped.
            holder = (ViewHolder) convertView.getTag();
        }
        putValuesToRow(holder, position);

        return convertView;
    }


    // put values to row
    private void putValuesToRow(ViewHolder holder, int position) {

        holder.userNameTV.setText(objects.get(position).getName());
        holder.timeTV.setText(objects.get(position).getDate());
        holder.contentTV.setText(objects.get(position).getContent());


    }

    private class ViewHolder{

        TextView userNameTV, timeTV, contentTV;

    }
}
