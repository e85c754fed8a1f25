/*
 * Keeps string settings in one private SharedPreferences file, opened by the same name in both
 * setting methods so a saved value is read back, and tints drawables.
 */
package com.torleza.vertilincres.residences.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Small shared helpers: string settings kept in the app's SharedPreferences (for example the
 * "user_first_time" flag that decides whether the Wizard shows) and drawable tinting.
 */
public final class Utils
{
    private static final String PREFERENCES_FILE = "app_settings";

    private Utils()
    {
    }

    public static String readSharedSetting(Context context, String settingName, String defaultValue)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context context, String settingName, String settingValue)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read straight after the save already sees the new value.
        sharedPref.edit().putString(settingName, settingValue).apply();
    }

    public static Drawable tintMyDrawable(Drawable drawable, int color)
    {
        // mutate() gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
