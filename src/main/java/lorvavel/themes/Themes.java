/*
 * Enumerates the two app themes, pairs each with an int used for storage, and maps each to a
 * display name from string resources.
 */
package lorvavel.themes;

import android.content.Context;

import com.lorvavel.clock.R;

public enum Themes {

    Default(0),
    Smart(1);

    private int theme = 0;

    Themes(int theme)
    {
        this.theme = theme;
    }

    public int getTheme()
    {
        return this.theme;
    }

    /**
     * Compares the stored ints rather than enum identity. Any value other than Smart's 1 keeps the
     * default name.
     */
    public String getNameTheme(Context context)
    {
        String name = context.getResources().getString(R.string.themeDefault);

        if(Themes.Default.theme == this.theme)
        {
            name = context.getResources().getString(R.string.themeDefault);
        }

        if(Themes.Smart.theme == this.theme)
        {
            name = context.getResources().getString(R.string.themeSmart);
        }

        return  name;
    }
}
