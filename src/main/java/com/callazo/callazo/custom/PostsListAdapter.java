/*
 * Binds one post per list row and alternates between two row layouts. Even positions inflate
 * rightResource and look up the right-side view ids; odd positions inflate leftResource and the
 * left-side ids. getItemViewType and getViewTypeCount tell the list view there are two kinds of
 * rows, so a recycled row handed to getView always has the layout its position needs, and its
 * tagged ViewHolder fits it. putValuesToRow then sets title, content and thumbnail.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.model.PostHeader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostsListAdapter extends ArrayAdapter<PostHeader> {

    private Activity context;
    private LayoutInflater inflater;
    private ArrayList<PostHeader> objects;
    private int leftResource;
    private int rightResource;

    public PostsListAdapter(Context context, int leftResource, int rightResource, ArrayList<PostHeader> objects) {
        super(context, leftResource, rightResource, objects);
        this.leftResource = leftResource;
        this.rightResource = rightResource;
        this.context = (Activity) context;
        this.objects = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            holder = new ViewHolder();

            // Only consulted when inflating; a recycled row already matches this type because the
            // list view recycles views per view type.
            int type = getItemViewType(position);

            if (type == 0) {

                // Type 0 uses the right-side ids; they must exist in rightResource, or
                // findViewById returns null and binding throws.
                convertView = (LinearLayout) inflater.inflate(rightResource, null);

                TextView TitleTV = (TextView) convertView.findViewById(R.id.posts_row_right_title_tv);
                TextView ContentTV = (TextView) convertView.findViewById(R.id.posts_row_right_content_tv);
                ImageView imageIV = (ImageView) convertView.findViewById(R.id.posts_row_right_image_iv);
                holder.TitleTV = TitleTV;
                holder.ContentTV = ContentTV;
                holder.imageIV = imageIV;

            } else {

                LinearLayout rowView = (LinearLayout) inflater.inflate(leftResource, null);

                TextView TitleTV = (TextView) rowView.findViewById(R.id.posts_row_left_title_tv);
                TextView ContentTV = (TextView) rowView.findViewById(R.id.posts_row_left_content_tv);
                ImageView imageIV = (ImageView) rowView.findViewById(R.id.posts_row_left_image_iv);
                holder.TitleTV = TitleTV;
                holder.ContentTV = ContentTV;
                holder.imageIV = imageIV;

                convertView = rowView;
            }
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        putValuesToRow(holder, position);

        return convertView;

    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;

        // Even positions give 0 and odd give 1; for example, position 3 gives 1 and so the left
        // layout. Returned values must stay below getViewTypeCount.
        if (position % 2 == 0)
            type = 0;
        else
            type = 1;
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns.
        return 2;
    }

    private void putValuesToRow(ViewHolder holder, int position) {
        holder.TitleTV.setText(objects.get(position).getTitle());
        holder.ContentTV.setText(objects.get(position).getContent());
        // fit defers the load until the ImageView is measured and sizes the image to it, with the
        // placeholder shown meanwhile.
        Picasso.with(context).load(objects.get(position).getThumbnail()).centerCrop().fit().placeholder(R.drawable.home_placeholder).into(holder.imageIV);

    }

    private class ViewHolder {
        TextView TitleTV;
        TextView ContentTV;
        ImageView imageIV;
    }
}
