/*
 * Stores the style resource of the selected app theme in a static field and resolves drawable
 * attributes against it. applyTheme reads the theme from the app setting: for Smart it records
 * R.style.SmartTheme and applies it to the activity, and otherwise it records -1.
 * getAttributeDrawable uses whatever applyTheme last recorded, so applyTheme must run first for
 * Smart attributes to resolve. getThemeByValue maps a stored int back to the enum.
 */
package lorvavel.themes;

import lorvavel.alarmClock.AlarmApp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.lorvavel.clock.R;

public class AppTheme {
    /**
     * Shared by all callers. It stays -1 until applyTheme selects Smart.
     */
    private static int ThemeId = -1;

    private static void setTheme(int themeId)
    {
        ThemeId = themeId;
    }

    public static void applyTheme(Activity activity)
    {
        Themes theme = AlarmApp.getAppSetting(activity).getThemes();

        if(theme == Themes.Smart)
        {
            setTheme(R.style.SmartTheme);
            activity.setTheme(ThemeId);
        }
        else {
            // The Default choice leaves the activity's own theme in place and only resets the
            // stored style.
            setTheme(-1); // Default
        }
    }

    public static Drawable getAttributeDrawable(Context context, int resid, Drawable def)
    {
        Drawable drawable = null;

        try {
            // Resolves the attribute against the current theme style
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(ThemeId, new int[]{resid});

            if(typedArray != null && typedArray.length() > 0)
            {
                // getResourceId returns 0 when the attribute has no value; getDrawable(0) then
                // throws NotFoundException, which is caught below so the caller gets def.
                int resourceId = typedArray.getResourceId(0, 0);
                drawable = context.getResources().getDrawable(resourceId);
            }
        }
        catch (Resources.NotFoundException e)
        {
        }

        // A null result, from a missing attribute or a caught exception, falls back to the
        // caller's default.
        if(drawable == null)
        {
            return def;
        }
        else {
            return drawable;
        }
    }

    /**
     * Unknown ids fall back to Default, so 1 gives Smart while 0 and 5 both give Default.
     */
    public static Themes getThemeByValue(int themeId)
    {
        Themes theme = Themes.Default;

        if(Themes.Default.getTheme() == themeId)
        {
            theme = Themes.Default;
        }
        else if(Themes.Smart.getTheme() == themeId)
        {
            theme = Themes.Smart;
        }

        return theme;
    }
}
