/*
 * Binds Category objects to drawer list rows showing each title. getView inflates the
 * RelativeLayout row only when no recycled view is supplied and keeps the title TextView in a
 * ViewHolder tag. It then sets the title and restyles the TextView according to whether the
 * category is a subcategory.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Category;

import java.util.ArrayList;

public class DrawerLayoutSecondListAdapter extends ArrayAdapter<Category> {

    private LayoutInflater inflater;
    private int resource;

    private ArrayList<Category> objects;
    private Activity context;

    // constructor
    public DrawerLayoutSecondListAdapter(Context context, int resource, ArrayList<Category> objects){
        super(context, resource, objects);
        this.resource = resource;
        // The context must be an Activity for this cast; it is used afterwards for assets and the
        // GuiUtil.dpToPx calls.
        this.context = (Activity) context;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
    }

    // get a view that displays the data at the specified position in the data set
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null){

            // The row layout's root has to be a RelativeLayout, since the title gets
            // RelativeLayout params further down.
            RelativeLayout listItem = (RelativeLayout) inflater.inflate(resource, null);
            TextView categoryNameTV = (TextView) listItem.findViewById(R.id.drawer_list_row_category_name_tv);

            holder = new ViewHolder();
            holder.categoryNameTV = categoryNameTV;

            listItem.setTag(holder);
            convertView = listItem;
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        holder.categoryNameTV.setText(objects.get(position).getTitle());


        Category currentCat = objects.get(position);
        // Subcategories are indented and get the light font; plain categories get the row
        // layout's width, height and font back, as a recycled row may come from a subcategory.
        if (currentCat.isSubcategory()) {
            // Both branches set the height from GuiUtil.dpToPx(context, 48); subcategories also
            // get a left margin from GuiUtil.dpToPx(context, 30).
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, GuiUtil.dpToPx(context, 48));
            llp.setMargins(GuiUtil.dpToPx(context, 30), 0, 0, 0);
            holder.categoryNameTV.setLayoutParams(llp);
            // The light font is loaded from assets on every bind of a subcategory row.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_neue_light.ttf");
            holder.categoryNameTV.setTypeface(font);

        } else {
            holder.categoryNameTV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, GuiUtil.dpToPx(context, 48)));
            holder.categoryNameTV.setTypeface(Typeface.DEFAULT);
        }

        return convertView;
    }

    private class ViewHolder{

        TextView categoryNameTV;
    }
}
