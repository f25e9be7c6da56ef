package com.callazo.callazo.custom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;

import com.callazo.callazo.gui.PostViewActivity;
import com.callazo.callazo.gui.PostsActivity;

import org.apache.commons.io.FilenameUtils;

/**
 * URLSpan that routes links. Tag and article pages open PostsActivity, other site pages with no
 * extension open PostViewActivity, and the rest go to ACTION_VIEW.
 */
public class ClickableURLSpan extends URLSpan {
    Context context;
    public ClickableURLSpan(String url, Context activity) {
        super(url);
        context = activity;
    }

    @Override
    public void onClick(View widget) {
        String url = this.getURL();
        if (!(url.contains("https://") || url.contains("http://"))){
            url = "https://" + url;
        }
        String extension = FilenameUtils.getExtension(url);
        // jpg and png links do nothing. The comparison is case-sensitive.
        if (extension.equals("jpg") || extension.equals("png")){
            // image links are not opened
        }else{
            if (url.contains("/etiqueta/") || url.contains("/articulos/")) {
                Intent intent = new Intent(context, PostsActivity.class);
                Bundle bundle = new Bundle();
                // The url extra carries the link with "?json=1" appended.
                bundle.putString("url", url + "?json=1");
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else if(extension.length() == 0 && url.contains("www.marcadorint.com")){
                Intent intent = new Intent(context, PostViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("post url", url + "?json=1");
                intent.putExtras(bundle);
                context.startActivity(intent);
            }else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }

        }
    }
}
