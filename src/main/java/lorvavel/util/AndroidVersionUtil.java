/*
 * Resolves color and drawable resources with the theme-aware Resources calls on newer Android
 * releases and the older theme-less calls otherwise, choosing by the device API level; on older
 * releases the theme argument is ignored.
 */
package lorvavel.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.lorvavel.clock.R;

public class AndroidVersionUtil {

    /**
     * Read once from SDK_INT when the class loads, and both methods below branch on it.
     */
    public static int currentApiVersion = android.os.Build.VERSION.SDK_INT;

    public static int getColor(Context context, int id, Resources.Theme theme) {
        if(currentApiVersion < Build.VERSION_CODES.M){
            return context.getResources().getColor(id);
        }
        else{
            return context.getResources().getColor(id, theme);
        }
    }

    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        if(currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(id);
        }else{
            return context.getResources().getDrawable(id, theme);
        }
    }
}
