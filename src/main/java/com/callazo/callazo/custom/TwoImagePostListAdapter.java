/*
 * Fills list rows with two post tiles each, taken from the list at indices 2p+1 and 2p+2 for row
 * p, so index 0 is not shown by this adapter. getCount gives size/2 rows. getView reuses a row's
 * two FrameLayouts through a ViewHolder, empties them, and lets addTwoImages inflate fresh
 * post_image_view tiles, set their thumbnails, titles and font, and wire clicks to openPost.
 * openPost starts PostViewActivity with the post's id, title and thumbnail. For 7 posts the rows
 * hold indices (1,2), (3,4) and (5,6).
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.application.MarcadorInt;
import com.callazo.callazo.gui.PostViewActivity;
import com.callazo.callazo.gui.util.Utils;
import com.callazo.callazo.model.PostHeader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TwoImagePostListAdapter extends ArrayAdapter<PostHeader> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<PostHeader> objects;
    private int resource;
    private String category;

    public TwoImagePostListAdapter(Context context, int resource, ArrayList<PostHeader> objects, String Category) {
        super(context, resource, objects);
        this.resource = resource;
        // Kept as a plain Context; it is cast to Activity only when showing the interstitial.
        this.context = context;
        this.objects = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = (LinearLayout) inflater.inflate(resource, null);

            FrameLayout firtsFl = (FrameLayout) convertView.findViewById(R.id.two_image_post_row_first_fl);
            FrameLayout secondFl = (FrameLayout) convertView.findViewById(R.id.two_image_post_row_second_fl);

            holder = new ViewHolder();
            holder.firtsFl = firtsFl;
            holder.secondFl = secondFl;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Clearing is needed because tiles are freshly inflated on every bind; without it a
        // recycled row would stack the old tiles under the new ones.
        holder.firtsFl.removeAllViews();
        holder.secondFl.removeAllViews();

        addTwoImages(position, holder);

        return convertView;

    }

    private void addTwoImages(final int position, ViewHolder holder) {

        // Loaded from assets on every call, and applied only to tiles that get a post.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_neue_light.ttf");


        //First post image
        RelativeLayout fPostImageV = (RelativeLayout) inflater.inflate(R.layout.post_image_view, null);

        ImageView fPostIv = (ImageView) fPostImageV.findViewById(R.id.post_image_view_iv);
        TextView fPostTV = (TextView) fPostImageV.findViewById(R.id.post_image_view_tv);

        // The first index is 2p+1, for example 5 for row 2; it is always below size, since p is
        // below size/2.
        if ((position + 1) * 2 - 1 < objects.size()) {

            // A null thumbnail skips loading, leaving the freshly inflated image view as the
            // layout defines it.
            if (objects.get((position + 1) * 2 - 1).getThumbnail() != null) {
                // An IllegalArgumentException from Picasso is printed, and the tile still gets its
                // title.
                try {
                    Picasso.with(context)
                            .load(objects.get((position + 1) * 2 - 1).getThumbnail())
                            .centerCrop()
                            .fit()
                            .placeholder(R.drawable.home_placeholder)
                            .into(fPostIv);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            fPostTV.setText(objects.get((position + 1) * 2 - 1).getTitle());
            fPostTV.setTypeface(font);
        }
        fPostImageV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(objects.get((position + 1) * 2 - 1));
                // For non-premium users an interstitial is requested after the post is started;
                // this happens for the first tile only.
                if (!MarcadorInt.getInstance().isPremium()) {
                    Utils.getInterstitial((Activity) context);
                }
            }
        });

        //Second post image
        RelativeLayout sPostImageV = (RelativeLayout) inflater.inflate(R.layout.post_image_view, null);

        ImageView sPostIv = (ImageView) sPostImageV.findViewById(R.id.post_image_view_iv);
        TextView sPostTV = (TextView) sPostImageV.findViewById(R.id.post_image_view_tv);
        // The second index is 2p+2, which equals size on the last row of an even-sized list; for
        // example, 6 posts give row 2 the indices 5 and 6, so the second tile is hidden.
        if ((position + 1) * 2 < objects.size()) {

            if (objects.get((position + 1) * 2).getThumbnail() != null) {
                try {
                    Picasso.with(context)
                            .load(objects.get((position + 1) * 2).getThumbnail())
                            .fit()
                            .placeholder(R.drawable.home_placeholder)
                            .into(sPostIv);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
            sPostTV.setText(objects.get((position + 1) * 2).getTitle());
            sPostTV.setTypeface(font);
        } else {
            // GONE removes the tile from layout and touch handling, so its click listener below
            // cannot reach the out-of-range index.
            sPostImageV.setVisibility(View.GONE);
        }
        sPostImageV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(objects.get((position+1)*2));
            }
        });

        //Finally add the view to the parent ViewGroup
        holder.firtsFl.addView(fPostImageV);
        holder.secondFl.addView(sPostImageV);
    }

    @Override
    public int getCount() {
        // Integer division: 7 posts give 3 rows, and 6 posts also give 3.
        return objects.size() / 2;
    }

    public void openPost(PostHeader post){

        Bundle bundle = new Bundle();
        bundle.putInt("post id", post.getId());
        bundle.putString("title post", post.getTitle());
        bundle.putString("post image", post.getThumbnail());
        // Every post opened from this adapter is sent with the category "TRENDING".
        bundle.putString("post category", "TRENDING");

        Intent intent = new Intent(context, PostViewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    private class ViewHolder {

        public FrameLayout firtsFl;
        public FrameLayout secondFl;
    }

}
