/*
 * Binds live-text comments to list rows. Each comment's HTML message becomes text with tappable
 * web links, its last-edit stamp becomes an hour and minute, and its optional media becomes either
 * an image or an embedded web frame. The constructor measures the screen width once. getView
 * inflates a new row or reuses an old one, then hands the row's cached views to putValuesToRow,
 * which calls showWebView for "youtube" media. Rows are recycled, so every bind resets the
 * visibility of both media views.
 */
package com.callazo.callazo.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.ImageViewActivity;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.LiveTextComment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adaptador para la lista de comentarios del texto en vivo.
 *
 */
public class LiveTextCommentsListAdapter extends ArrayAdapter<LiveTextComment> {

    /**
     * Same list handed to the ArrayAdapter superclass; rows read their comment from it by
     * position.
     */
    private ArrayList<LiveTextComment> objects;
    /**
     * Layout id inflated for each new row; its root must be a LinearLayout because getView casts
     * it to one.
     */
    private int resource;
    private LayoutInflater inflater;
    /**
     * Held as an Activity because its window manager and startActivity are used; a Context that is
     * not an Activity fails the cast in the constructor.
     */
    private Activity context;
    /**
     * Screen width in pixels, reused as the web frame's layout width.
     */
    private int width;
    private int px;
    /**
     * The screen width passed through GuiUtil.pxToDp, written into the iframe's width attribute.
     */
    private int dpw;

    public LiveTextCommentsListAdapter(Context context, int resource, ArrayList<LiveTextComment> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = (Activity) context;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        width = 0;
        // Display.getSize is used on API levels above HONEYCOMB_MR2; older devices fall back to
        // getWidth.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        px = GuiUtil.dpToPx(context, 130);
        dpw = GuiUtil.pxToDp(context, width);
    }

    public View getView(int position, View convertView, ViewGroup parent){

        View view = convertView;
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so a row is inflated, its views are
        // looked up once and kept in a ViewHolder tag so later binds skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = (LinearLayout) inflater.inflate(resource, null);
            TextView timeTV = (TextView) view.findViewById(R.id.live_text_details_comment_row_time_tv);
            TextView contentTV = (TextView) view.findViewById(R.id.live_text_details_comment_row_comment_tv);
            ImageView commentIV = (ImageView) view.findViewById(R.id.live_text_details_comment_row_comment_image_iv);
            WebView commentWB = (WebView) view.findViewById(R.id.live_text_details_comment_row_comment_webview_wv);
            viewHolder.contentTV = contentTV;
            viewHolder.commentIV = commentIV;
            viewHolder.timeTV = timeTV;
            viewHolder.commentWB = commentWB;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        // put values to rows
        putValuesToRow(viewHolder, position);

        return view;
    }

    /**
     * Fills one row from the comment at position; each view is set on every call because the
     * holder may still hold another comment's state.
     */
    private void putValuesToRow(ViewHolder viewHolder, int position){

        viewHolder.contentTV.setText(Html.fromHtml(objects.get(position).getMessage()));
        final String message = objects.get(position).getMessage();
        SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(objects.get(position).getMessage()));

        // The matcher scans the rendered text from Html.fromHtml, not the raw HTML, so match
        // offsets count only visible characters and line up with ssb built from the same
        // rendering.
        Matcher matcher = Patterns.WEB_URL.matcher(Html.fromHtml(message));
        while(matcher.find()){
            int start = matcher.start();
            int end = matcher.end();
            final String url1 = Html.fromHtml(message).subSequence(start, end).toString();
            ClickableURLSpan click = new ClickableURLSpan(url1, context);
            try {
                ssb.setSpan(click, start, end, 0);
            } catch (IndexOutOfBoundsException e){
                // Retry without line breaks, which can shift the span offsets
                final String messageWithoutBreaks = objects.get(position).getMessage().replace("<br>", "");
                ssb = new SpannableStringBuilder(Html.fromHtml(messageWithoutBreaks));
                matcher = Patterns.WEB_URL.matcher(Html.fromHtml(messageWithoutBreaks));
                while(matcher.find()){
                    start = matcher.start();
                    end = matcher.end();
                    final String url2 = Html.fromHtml(messageWithoutBreaks).subSequence(start, end).toString();
                    ClickableURLSpan click2 = new ClickableURLSpan(url2, context);
                    ssb.setSpan(click2, start, end, 0);
                }
            }
        }
        // Replaces the plain rendering set at the top with the spanned version; LinkMovementMethod
        // is what makes the spans respond to taps.
        viewHolder.contentTV.setText(ssb);
        viewHolder.contentTV.setMovementMethod(LinkMovementMethod.getInstance());

        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // last_edit must match the pattern or Joda's parseDateTime throws
        // IllegalArgumentException; a value ending "14:05:33" shows as "14:05".
        DateTime eventDate = fmt.parseDateTime(objects.get(position).getLast_edit());
        viewHolder.timeTV.setText(eventDate.toString("HH:mm"));

        // Every branch sets both media visibilities, because a recycled row may still show the
        // previous comment's image or frame.
        if(objects.get(position).getMedia() != null){
            // Reached only with non-null media, and getMedia_type is then dereferenced, so a media
            // type must come with any media.
            if(objects.get(position).getMedia_type().equals("image")){
                final String imageUrl = objects.get(position).getMedia();
                viewHolder.commentIV.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.home_placeholder)
                        .fit()
                        .centerCrop()
                        .into(viewHolder.commentIV);
                // The listener captures this comment's URL, which ImageViewActivity receives under
                // the "imageUrl" extra.
                viewHolder.commentIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ImageViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("imageUrl", imageUrl);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                });
                viewHolder.commentWB.setVisibility(View.GONE);
            } else if (objects.get(position).getMedia_type().equals("youtube")){
                viewHolder.commentWB.setVisibility(View.VISIBLE);
                final String url = objects.get(position).getMedia();
                showWebView(viewHolder, url);
                viewHolder.commentWB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the frame hands the raw media URL to whatever app handles
                        // ACTION_VIEW for it.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                });
                viewHolder.commentIV.setVisibility(View.GONE);
            } else {
                viewHolder.commentIV.setVisibility(View.GONE);
                viewHolder.commentWB.setVisibility(View.GONE);
            }
        } else {
            viewHolder.commentIV.setVisibility(View.GONE);
            viewHolder.commentWB.setVisibility(View.GONE);
        }
    }

    /**
     * Enables plugins, JavaScript, file access and DOM storage on the row's WebView, sets a
     * default WebChromeClient, and loads an inline page whose iframe points at url; all of this is
     * reapplied on every bind.
     */
    private void showWebView(ViewHolder holder, String url){

        WebChromeClient mWebChromeClient = new WebChromeClient();
        holder.commentWB.getSettings().setPluginState(WebSettings.PluginState.ON);
        holder.commentWB.getSettings().setJavaScriptEnabled(true);
        holder.commentWB.getSettings().setAllowFileAccess(true);
        holder.commentWB.getSettings().setDomStorageEnabled(true);
        holder.commentWB.setWebChromeClient(mWebChromeClient);
        // Layout width is the screen width in pixels; height fills the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        // htmlEncode escapes quotes and angle brackets in url so it stays inside the src
        // attribute; the frame is 130 high and dpw wide.
        String html = "<html><body><iframe src=\"" + TextUtils.htmlEncode(url) + "\"  height=\"130\" width=\"" + dpw + "\"></iframe></body></html>";
        holder.commentWB.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        params.gravity = Gravity.CENTER_HORIZONTAL;
        holder.commentWB.setLayoutParams(params);
    }


    /**
     * Caches a row's four child views; stored as the row's tag.
     */
    private class ViewHolder {
        TextView timeTV;
        TextView contentTV;
        ImageView commentIV;
        WebView commentWB;
    }
}
