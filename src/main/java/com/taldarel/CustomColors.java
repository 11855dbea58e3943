package com.taldarel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * The app's colours, which a "colors" push can change. They are kept in SharedPreferences
 * "com.taldarel" as "#RRGGBB" strings: primary_color (action bar, tabs, buttons, rotator, and the
 * icons on the bar, drawn white or black, whichever reads on it) and background_color. Until a push
 * sets them they are ptd_red and white.
 */
public class CustomColors {

    private static final String[] COLOR_KEYS = {"primary_color", "background_color"};

    private final SharedPreferences appData;
    private int primaryColor;
    private int backgroundColor;

    public CustomColors(Context context) {
        appData = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        primaryColor = storedColor("primary_color", ContextCompat.getColor(context, R.color.ptd_red));
        backgroundColor = storedColor("background_color", Color.WHITE);
    }

    private int storedColor(String key, int defaultColor) {
        String hex = appData.getString(key, null);
        return hex == null ? defaultColor : Color.parseColor(hex);
    }

    /** The colour of what is drawn on the primary colour: white on a dark one, black on a light one. */
    private int onPrimaryColor() {
        return ColorUtils.calculateLuminance(primaryColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static ColorFilter colorToColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stores each colour key the push carries as a valid colour. Returns true only if a stored
     * colour changed.
     */
    public boolean updateFromBundle(Bundle colorList) {
        boolean changed = false;
        SharedPreferences.Editor editor = appData.edit();
        for (String key : COLOR_KEYS) {
            String hex = colorList.getString(key);
            if (hex == null)
                continue;
            int color;
            try {
                color = Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                continue;
            }
            int current = key.equals("primary_color") ? primaryColor : backgroundColor;
            if (color != current) {
                editor.putString(key, hex);
                if (key.equals("primary_color"))
                    primaryColor = color;
                else
                    backgroundColor = color;
                changed = true;
            }
        }
        editor.apply();
        return changed;
    }

    public void updateActionBar(ActionBar bar) {
        bar.setBackgroundDrawable(new ColorDrawable(primaryColor));
    }

    /**
     * Colours the bar's overflow icon now, and again after a layout that finds a new one: the bar
     * puts in a new overflow button when the screen's menu is built.
     */
    public void setOverflowButtonColor(Activity activity) {
        View bar = activity.findViewById(R.id.action_bar);
        if (bar instanceof Toolbar) {
            final Toolbar toolbar = (Toolbar) bar;
            final ColorFilter filter = colorToColorFilter(onPrimaryColor());
            ViewTreeObserver.OnGlobalLayoutListener colorIcon = new ViewTreeObserver.OnGlobalLayoutListener() {
                Drawable colored;

                @Override
                public void onGlobalLayout() {
                    Drawable icon = toolbar.getOverflowIcon();
                    if (icon != null && icon != colored) {
                        colored = icon.mutate();
                        colored.setColorFilter(filter);
                        toolbar.setOverflowIcon(colored);
                    }
                }
            };
            colorIcon.onGlobalLayout();
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(colorIcon);
        }
    }

    public void menuItemColor(MenuItem item) {
        Drawable icon = item.getIcon().mutate();
        icon.setColorFilter(colorToColorFilter(onPrimaryColor()));
        item.setIcon(icon);
    }

    public void updateBackgroundImage(ViewGroup background) {
        if (background != null)
            background.setBackgroundColor(backgroundColor);
    }

    public void updateTabs(TabLayout tabs) {
        if (tabs != null) {
            int onPrimary = onPrimaryColor();
            tabs.setBackgroundColor(primaryColor);
            tabs.setTabTextColors(ColorUtils.setAlphaComponent(onPrimary, 0x99), onPrimary);
            tabs.setSelectedTabIndicatorColor(onPrimary);
        }
    }

    public void updateProgressRotator(ViewGroup rotatorHolder) {
        if (rotatorHolder == null)
            return;
        for (int i = 0; i < rotatorHolder.getChildCount(); i++) {
            View child = rotatorHolder.getChildAt(i);
            if (child instanceof ProgressBar)
                ((ProgressBar) child).getIndeterminateDrawable().setColorFilter(colorToColorFilter(primaryColor));
        }
    }

    public void updateButtonImage(ImageView image) {
        if (image != null)
            image.setColorFilter(colorToColorFilter(primaryColor));
    }
}
