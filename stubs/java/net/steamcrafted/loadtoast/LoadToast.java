/*
 * Stand-in for the LoadToast library, which no registry here serves: a small view over the
 * activity with a progress circle and a text; success() turns it green, error() red, and either
 * hides it a second later.
 */
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {
    private final Activity activity;
    private final LinearLayout view;
    private final ProgressBar progress;
    private final TextView text;

    public LoadToast(Context context) {
        activity = (Activity) context;
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(context);
        text = new TextView(context);
        view.addView(progress, new LinearLayout.LayoutParams(64, 64));
        view.addView(text);
    }

    public LoadToast setText(String message) {
        text.setText(message);
        return this;
    }

    public LoadToast setTextColor(int color) {
        text.setTextColor(color);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public LoadToast setProgressColor(int color) {
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        view.setTranslationY(pixels);
        return this;
    }

    public LoadToast show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return this;
    }

    public void success() {
        end(Color.parseColor("#00a050"));
    }

    public void error() {
        end(Color.parseColor("#e25953"));
    }

    /**
     * Only recolours the box, hides the circle and removes the view after 1 s, with no animation.
     * The library instead animates the circle into a check mark or cross and slides the toast
     * away.
     */
    private void end(int color) {
        progress.setVisibility(View.GONE);
        view.setBackgroundColor(color);
        text.setTextColor(Color.WHITE);
        final ViewGroup parent = (ViewGroup) view.getParent();
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, 1000);
    }
}
