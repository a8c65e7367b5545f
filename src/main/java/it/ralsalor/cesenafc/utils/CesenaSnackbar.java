/*
 * make inflates the bar's layout, colours it by popup type, fills in title and message, and wraps
 * it in a BaseTransientBottomBar whose content fades in and out; the returned bar appears only
 * once show() is called on it.
 */
package it.ralsalor.cesenafc.utils;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import it.ralsalor.cesenafc.R;

/**
 * Bottom bar with a title and a message, red for "popupType_ERROR" and green for
 * "popupType_SUCCESS".
 */
public class CesenaSnackbar extends BaseTransientBottomBar<CesenaSnackbar> {

    /**
     * Private, so make is the only way to build one.
     */
    private CesenaSnackbar(ViewGroup parent, View content, ContentViewCallback callback) {
        super(parent, content, callback);
    }

    public static CesenaSnackbar make(ViewGroup parent, String popupType, String title, String message, int duration) {
        // Inflated against parent for its layout params but not attached, because the bar adds the
        // view itself.
        final View content = LayoutInflater.from(parent.getContext()).inflate(R.layout.cesena_snackbar, parent, false);

        // Only the exact string "popupType_SUCCESS" gives green; any other value, null included,
        // falls back to red.
        int color = "popupType_SUCCESS".equals(popupType) ? R.color.emerald : R.color.brick_red;
        content.setBackgroundColor(ContextCompat.getColor(parent.getContext(), color));
        ((TextView) content.findViewById(R.id.tvSnackbarTitle)).setText(title);
        ((TextView) content.findViewById(R.id.tvSnackbarMessage)).setText(message);

        // The callback lets the bar drive the content's own animation, with the delay and duration
        // it chooses.
        CesenaSnackbar snackbar = new CesenaSnackbar(parent, content, new ContentViewCallback() {
            @Override
            public void animateContentIn(int delay, int duration) {
                // Starts fully transparent, then fades to opaque after the given delay.
                content.setAlpha(0f);
                content.animate().alpha(1f).setDuration(duration).setStartDelay(delay);
            }

            @Override
            public void animateContentOut(int delay, int duration) {
                // The reverse of animateContentIn: from opaque down to transparent.
                content.setAlpha(1f);
                content.animate().alpha(0f).setDuration(duration).setStartDelay(delay);
            }
        });

        // The colour is on the content, so the bar itself stays transparent and unpadded.
        snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
        // Removes the default padding, so the coloured content fills the bar edge to edge.
        snackbar.getView().setPadding(0, 0, 0, 0);
        // A RelativeLayout ignores layout_gravity: keep the bar at the bottom of the parent.
        if (snackbar.getView().getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) snackbar.getView().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // 0 is LENGTH_LONG
        snackbar.setDuration(duration);
        // Returned unshown, so the caller can still adjust it before calling show().
        return snackbar;
    }
}
