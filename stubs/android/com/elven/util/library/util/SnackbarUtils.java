// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/**
 * Stand-in for the elven util library's SnackbarUtils (not served by any registry): a short
 * material Snackbar with the background and message colour set.
 */
public final class SnackbarUtils {

    private final View view;
    private CharSequence message = "";
    private int messageColor = -1;
    private int bgResource = -1;

    private SnackbarUtils(View view) {
        this.view = view;
    }

    public static SnackbarUtils with(View view) {
        return new SnackbarUtils(view);
    }

    public SnackbarUtils setBgResource(int bgResource) {
        this.bgResource = bgResource;
        return this;
    }

    public SnackbarUtils setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public SnackbarUtils setMessageColor(int color) {
        this.messageColor = color;
        return this;
    }

    public Snackbar show() {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        if (bgResource != -1) {
            snackbarView.setBackgroundResource(bgResource);
        }
        TextView text = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null && messageColor != -1) {
            text.setTextColor(messageColor);
        }
        snackbar.show();
        return snackbar;
    }
}
