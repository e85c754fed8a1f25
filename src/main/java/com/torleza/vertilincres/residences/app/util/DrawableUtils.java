/*
 * Static helpers that build drawables for calendar views: an inset icon, a red-tinted day
 * background, and a circle with text drawn over it. Each one resolves its resources through
 * ContextCompat from the context it is given.
 */
package com.torleza.vertilincres.residences.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import com.torleza.vertilincres.residences.app.R;

import com.applandeo.materialcalendarview.CalendarUtils;

public final class DrawableUtils
{

    private DrawableUtils()
    {

    }

    public static Drawable getThreeDots(final Context context)
    {
        // Inset in pixels, applied to the left and right only, so the icon area narrows by 200 px
        // in total.
        int margin = 100;

        InsetDrawable insetDrawable = new InsetDrawable(
                ContextCompat.getDrawable(context, R.drawable.sample_three_icons), margin, 0, margin, 0);

        return insetDrawable;
    }

    public static Drawable getDayCircle(final Context context)
    {
        final int color = Color.RED;
        // The cast needs calendar_day_background to inflate to a shape drawable; any other
        // resource type throws ClassCastException.
        final GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context
                , R.drawable.calendar_day_background);
        drawable.setColor(color);

        return drawable;
    }

    public static Drawable getCircleDrawableWithText(final Context context, final String text)
    {

        // Layers draw in index order, so the text at index 1 sits on top of the circle.
        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(context, R.drawable.sample_circle);
        // No typeface is passed; the colour is given as the white resource id and the text size as
        // 12.
        Drawable drawable = CalendarUtils.getDrawableText(context, text, null, android.R.color.white, 12);
        layers[1] = drawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }
}
