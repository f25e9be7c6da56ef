/*
 * A Button that applies a custom font named by its fontName attribute, loaded from the assets
 * folder under fonts/.
 */
package com.callazo.callazo.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.callazo.callazo.R;

public class StylizeButton extends Button {

    String fontName;

    private Context context;

    public StylizeButton(Context context){
        this(context, null);
    }

    public StylizeButton(Context context, AttributeSet attrs) {
        // Falls back to the platform button style so the button keeps its usual look.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public StylizeButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        // Skipped when rendering in the layout editor; the button then keeps its default font.
        if (!isInEditMode())
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StylizeFont);
            fontName = ta.getString(R.styleable.StylizeFont_fontName);
            // Recycled right after reading, since the TypedArray must not be used afterwards.
            ta.recycle();
            if (fontName != null && !fontName.equals(""))
            {
                fontName = "fonts/" + fontName;
                // Only reached for a non-empty name; otherwise the default typeface stays.
                init(context, fontName);
            }
        }
    }

    private void init(Context context, String fontName) {
        // Button font

        Typeface font = Typeface.createFromAsset(context.getAssets(), fontName);
        setTypeface(font);
    }
}
