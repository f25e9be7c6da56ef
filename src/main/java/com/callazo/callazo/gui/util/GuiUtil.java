package com.callazo.callazo.gui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog and unit helpers. The error dialogs are shown at once (a caller's show() after that does
 * nothing more); the loading dialog is only built, for its caller to show when it waits.
 */
public class GuiUtil {

    /**
     * A dialog with the message and an OK button that closes it, in the context's dialog theme.
     */
    public static Dialog showErrorDialog(Context context, String message) {
        return buildErrorDialog(new AlertDialog.Builder(context), message);
    }

    /**
     * The same dialog in the given theme: 0 is the context's dialog theme, small values are
     * AlertDialog's THEME_ constants (1 THEME_TRADITIONAL) and larger ones style resources.
     */
    public static Dialog showErrorDialog(Context context, String message, int theme) {
        return buildErrorDialog(new AlertDialog.Builder(context, theme), message);
    }

    private static Dialog buildErrorDialog(AlertDialog.Builder builder, String message) {
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    /**
     * An indeterminate progress dialog for a running request.
     */
    public static Dialog showLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * dp to pixels with the screen's density, rounded: 40 dp at density 3.0 is 120 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Pixels to dp with the screen's density, rounded: 1080 px at density 3.0 is 360 dp.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
