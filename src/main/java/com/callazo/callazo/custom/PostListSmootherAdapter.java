/*
 * Turns a flat list of posts into list rows that each show two posts side by side. The list view
 * asks getCount for the row count and calls getView for each row. getView inflates a row once,
 * caches its views in a ViewHolder stored as the row's tag, and hands it to putValuesToRow.
 * putValuesToRow fills both halves, loads thumbnails with Picasso and wires clicks to openPost,
 * which starts PostViewActivity with the post's id, title and thumbnail plus the section name
 * given at construction. Half the screen width, measured once in the constructor, sets the width
 * of each half's text block and image.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.PostViewActivity;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.PostHeader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostListSmootherAdapter extends ArrayAdapter {

    /**
     * Held as an Activity because getHalfSize needs its window manager and openPost starts an
     * activity from it; the constructor cast throws ClassCastException for any other Context.
     */
    private Activity context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * The same list given to the superclass; rows index into it directly at 2p and 2p+1, so it
     * must not shrink between getCount and binding.
     */
    private ArrayList<PostHeader> objects;
    /**
     * Pixel width fixed at construction; a later change in screen width is not picked up by this
     * adapter instance.
     */
    private int halfSize;
    private int height;
    /**
     * Sent as the "post category" extra by openPost.
     */
    private String postCategory;

    public PostListSmootherAdapter(Context context, int resource, ArrayList<PostHeader> objects, String sectionName) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = (Activity) context;
        this.objects = objects;
        this.postCategory = sectionName;
        inflater = LayoutInflater.from(context);
        // Must come after the context assignment above, since getHalfSize reads this.context.
        halfSize = getHalfSize();

        height = GuiUtil.dpToPx(context, 140);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are looked up once; otherwise the holder cached in the tag is reused.
        if (convertView == null) {

            holder = new ViewHolder();


            // The root of the row layout must be a LinearLayout or this cast throws; inflating
            // with a null parent means the root's layout parameters are not resolved against the
            // list.
            convertView = (LinearLayout) inflater.inflate(resource, null);

            //Right
            LinearLayout rightContainerLL = (LinearLayout) convertView.findViewById(R.id.posts_row_right_container_ll);
            LinearLayout rightTextLL = (LinearLayout) convertView.findViewById(R.id.posts_row_right_text_ll);
            TextView rightTitleTV = (TextView) convertView.findViewById(R.id.posts_row_right_title_tv);
            TextView rightContentTV = (TextView) convertView.findViewById(R.id.posts_row_right_content_tv);
            ImageView rightImageIV = (ImageView) convertView.findViewById(R.id.posts_row_right_image_iv);

            holder.rightContainerLL = rightContainerLL;
            holder.rightTextLL = rightTextLL;
            holder.rightTitleTV = rightTitleTV;
            holder.rightContentTV = rightContentTV;
            holder.rightImageIV = rightImageIV;

            //Left
            LinearLayout leftContainerLL = (LinearLayout) convertView.findViewById(R.id.posts_row_left_container_ll);
            LinearLayout leftTextLL = (LinearLayout) convertView.findViewById(R.id.posts_row_left_text_ll);
            TextView leftTitleTV = (TextView) convertView.findViewById(R.id.posts_row_left_title_tv);
            TextView leftContentTV = (TextView) convertView.findViewById(R.id.posts_row_left_content_tv);
            ImageView leftImageIV = (ImageView) convertView.findViewById(R.id.posts_row_left_image_iv);

            holder.leftContainerLL = leftContainerLL;
            holder.leftTextLL = leftTextLL;
            holder.leftTitleTV = leftTitleTV;
            holder.leftContentTV = leftContentTV;
            holder.leftImageIV = leftImageIV;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled rows alike, so every field a previous post may have set must
        // be reassigned there.
        putValuesToRow(holder, position);


        return convertView;

    }

    /**
     * Binds both halves of row p to indices 2p and 2p+1. With getCount at (size+1)/2 an odd last
     * post has a row of its own with the left half hidden; for example, 7 posts give 4 rows, the
     * last showing index 6 alone.
     */
    private void putValuesToRow(ViewHolder holder, final int position) {

        //Set the right values
        holder.rightTextLL.getLayoutParams().width = halfSize;
        // Index 2p is always in range for p below getCount, since 2p is at most size-1.
        holder.rightTitleTV.setText(objects.get(position * 2).getTitle());
        holder.rightContentTV.setText(objects.get(position * 2).getContent());
        holder.rightImageIV.getLayoutParams().width = halfSize;
        // A failure building the image request is logged with the post's index and does not stop
        // the row from binding.
        try {
            Picasso.with(context)
                    .load(objects.get(position * 2).getThumbnail())
                    .placeholder(R.drawable.home_placeholder)
                    .fit()
                    .centerCrop()
                    .into(holder.rightImageIV);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR imagen", "" + position * 2);
        }
        // The listener is replaced on every bind so a recycled row opens the post it now shows,
        // not the one it showed before.
        holder.rightContainerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(objects.get(position * 2));
            }
        });

        //Set the left values
        holder.leftContainerLL.setVisibility(position * 2 + 1 < objects.size() ? View.VISIBLE : View.INVISIBLE);
        // Returning here avoids reading index 2p+1, which equals size for an odd last post; the
        // hidden left views keep whatever a recycled row held.
        if (position * 2 + 1 == objects.size())
            return;
        holder.leftTextLL.getLayoutParams().width = halfSize;
        holder.leftTitleTV.setText(objects.get(position * 2 + 1).getTitle());
        holder.leftContentTV.setText(objects.get(position * 2 + 1).getContent());
        holder.leftImageIV.getLayoutParams().width = halfSize;
        try {
            Picasso.with(context)
                    .load(objects.get(position * 2 + 1).getThumbnail())
                    .placeholder(R.drawable.home_placeholder)
                    .fit()
                    .centerCrop()
                    .into(holder.leftImageIV);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR imagen", "" + (position * 2 + 1));
        }
        holder.leftContainerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(objects.get(position * 2 + 1));
            }
        });
    }

    /**
     * Get half of the screen width
     *
     * @return half cell size
     */
    private int getHalfSize() {
        int halfCellSize;
        // Width is in pixels; above API 13 Display.getSize is used, below it the older getWidth.
        // For a 1080-pixel-wide screen the method returns 540.
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        halfCellSize = width / 2;
        return halfCellSize;
    }

    @Override
    public int getCount() {
        // One row per pair of posts; an odd last post gets a row of its own.
        return (objects.size() + 1) / 2;
    }

    /**
     * Passes the post to PostViewActivity through a Bundle keyed by the plain strings below, so
     * any reader of these extras must use the same keys.
     */
    public void openPost(PostHeader post) {

        Bundle bundle = new Bundle();
        bundle.putInt("post id", post.getId());
        bundle.putString("title post", post.getTitle());
        bundle.putString("post image", post.getThumbnail());
        bundle.putString("post category", postCategory);

        Intent intent = new Intent(context, PostViewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    /**
     * Caches one row's ten child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        //Right
        LinearLayout rightContainerLL;
        LinearLayout rightTextLL;
        TextView rightTitleTV;
        TextView rightContentTV;
        ImageView rightImageIV;
        //Left
        LinearLayout leftContainerLL;
        LinearLayout leftTextLL;
        TextView leftTitleTV;
        TextView leftContentTV;
        ImageView leftImageIV;
    }
}
