/*
 * Static helpers shared across the app: dp and array arithmetic, the light-sensor calibration
 * scale and its inverse, NumberPicker styling through reflection, screen-on flags, text and time
 * formatting, the network-time offset, and URI-to-path and file-name lookups that all read content
 * providers through queryColumn. Nothing here keeps state; failures are logged and turned into a
 * default such as null, false or 0.
 */
package lorvavel.util;

import lorvavel.cons.Constants;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.lorvavel.clock.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public class Util {

    public static int convertDp(int value, DisplayMetrics displayMetrics) {
        // Rounded to the nearest pixel: 6 dp at density 2 gives 12.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics));
    }

    /**
     * -1 when the value is not in the array.
     */
    public static int getArrayIndex(int[] array, int value) {
        // When the value repeats, the first matching index wins.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isIntegerDivisible(int value, int divisor) {
        // A divisor of 0 throws ArithmeticException.
        return value % divisor == 0;
    }

    /**
     * The bar maps linearly onto a range that ends at 120: with max 40, progress 0 gives 3 and 39
     * gives 120.
     */
    public static long getValueCalibrateSensorLight(int progress, int max) {
        // max must be positive. Integer division makes the step, 3 in the comment's example, and
        // progress + 1 keeps the lowest value above 0.
        long intervalCalibrate = Constants.SENSOR_MAXLIGHT / max;
        return (progress + 1) * intervalCalibrate;
    }

    /**
     * The inverse of getValueCalibrateSensorLight.
     */
    public static int getProgressValueCalibrateSensorLightToProgress(long value, int max) {
        long intervalCalibrate = Constants.SENSOR_MAXLIGHT / max;
        // Undoes the + 1: value 120 with max 40 gives (120 - 3) / 3 = 39; a value between steps
        // rounds down.
        return (int) ((value - intervalCalibrate) / intervalCalibrate);
    }

    /**
     * mSelectorWheelPaint is a private NumberPicker field reached by reflection; if it is absent
     * the default look stays.
     */
    public static void set_numberpicker_text_colour(NumberPicker numberPicker, boolean isAm, Context context) {
        // One colour is used for both the wheel paint and each EditText child, so both kinds of
        // text match.
        final int color = context.getResources().getColor(R.color.colorTextMain);
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            try {
                // The lookup sits inside the loop, so each child repeats it; a child that is not
                // an EditText throws at the cast after the paint is already coloured, and the
                // catch logs it and goes on to the next child.
                Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                ((EditText) child).setTextColor(color);
                if (isAm) {
                    child.setPadding(0, 0, 0, 0);
                }
                numberPicker.invalidate();
            } catch (Exception e) {
                Log.e("Util", Log.getStackTraceString(e));
            }
        }
    }

    public static void setNumberPickerDividerColour(NumberPicker numberPicker, Context context) {
        try {
            // Swapping the private divider drawable for a ColorDrawable recolours it; if the field
            // is missing, this is logged and the default divider stays.
            Field selectionDivider = numberPicker.getClass().getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            selectionDivider.set(numberPicker, new ColorDrawable(context.getResources().getColor(R.color.colorAccent)));
            numberPicker.invalidate();
        } catch (Exception e) {
            Log.e("Util", Log.getStackTraceString(e));
        }
    }

    /**
     * Tints the step buttons, when the system defines their ids and the picker holds them.
     */
    public static void set_color_button_picker(NumberPicker numberPicker, Context context) {
        Resources system = Resources.getSystem();
        int color = context.getResources().getColor(R.color.colorAccent);
        for (String name : new String[]{"increment", "decrement"}) {
            try {
                // getIdentifier gives 0 when the system has no such id, and then the lookup is
                // skipped; each name has its own try, so a failure on one still lets the other be
                // tinted.
                int id = system.getIdentifier(name, "id", "android");
                ImageButton button = id > 0 ? (ImageButton) numberPicker.findViewById(id) : null;
                if (button != null) {
                    // MULTIPLY tints the existing background drawable instead of replacing it.
                    button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    button.invalidate();
                }
            } catch (Exception e) {
                Log.e("Util", Log.getStackTraceString(e));
            }
        }
    }

    public static void keepScreenOn(Activity activity) {
        // Pairs with keepScreenOff; the flag stays on this window until it is cleared.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void keepScreenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * An empty name gives the default text; names of 25 characters or more are cut to 24 and "..".
     */
    public static String getShortened(String name, String defaultText) {
        if (name == null || name.length() == 0) {
            return defaultText;
        }
        if (name.length() < Constants.MAX_TEXT_NAME_ALARM) {
            return name;
        }
        return name.substring(0, Constants.MAX_TEXT_NAME_ALARM - 1) + "..";
    }

    /**
     * HH:mm:ss, the time left rounded up to whole seconds; a timer past its end shows the time
     * over with a minus sign.
     */
    public static String getFormatTime(long millis) {
        String sign = "";
        // Adding 999 rounds up, so 1500 ms shows 00:00:02 and exactly 1000 ms shows 00:00:01.
        long seconds = (millis + 999) / 1000;
        if (millis < 0) {
            sign = "-";
            // Past the end the seconds round down instead: -1500 ms gives -00:00:01.
            seconds = -millis / 1000;
        }
        // Hours are not wrapped at 24, so 90000 s shows 25:00:00; Locale.US keeps ASCII digits in
        // every locale.
        return String.format(Locale.US, "%s%02d:%02d:%02d", sign, seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Whole days since the app was first installed; 0 when that is unknown.
     */
    public static int getDaysAppIsInstalled(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // Dividing by the milliseconds in a day truncates, so 47 hours counts as 1 day.
            return (int) ((System.currentTimeMillis() - installed) / (24 * 60 * 60 * 1000L));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The page in the device language when there is one (Constants.LANGUAGES), else in English.
     */
    public static String getUrlLanguage(UrlType urlType) {
        // Only the language code is checked, so Spanish of any region matches.
        boolean spanish = "es".equals(Locale.getDefault().getLanguage());
        if (urlType == UrlType.helpPage) {
            return spanish ? Constants.URL_HELP_ES : Constants.URL_HELP_EN;
        }
        // Every other UrlType gives the privacy policy page.
        return spanish ? Constants.URL_PRIVACY_POLICY_ES : Constants.URL_PRIVACY_POLICY_EN;
    }

    /**
     * Device clock minus network time: it stays the same until the user sets the clock, across
     * reboots too. The network time clock comes with Android 13; before it, or while no network
     * time is known, the device clock is the reference and the difference is 0.
     */
    public static long getTimeDifference() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // currentNetworkTimeClock throws when no network time is known, and the catch
                // turns that into the 0 below.
                return System.currentTimeMillis() - SystemClock.currentNetworkTimeClock().millis();
            } catch (Exception e) {
                Log.e("Util", "no network time");
            }
        }
        return 0;
    }

    /**
     * The file path of a tone: the DATA column of a content URI, the path of a file or plain path
     * URI. A raw resource of the app has no path.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // No scheme means the URI was parsed from a bare path, which getPath returns as it is.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            return null;
        }
        // Other schemes, chiefly content, read the DATA column; this gives null when the provider
        // lacks the column or the query fails.
        return queryColumn(context, uri, MediaStore.MediaColumns.DATA, null, null);
    }

    public static String getFileNameFromURI(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * The last path segment with its extension.
     */
    public static String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so + 1 keeps the whole string; a path
        // ending in a slash gives the empty string.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        return name.length() == 0 ? "" : name;
    }

    /**
     * Whether the path lies in the app's own folders, where the chosen tones are copied.
     */
    public static boolean isFileInAppDirectory(Context context, String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        try {
            // Canonical paths resolve .. and symbolic links, so files/../x is judged by where it
            // really points.
            String filePath = new File(path).getCanonicalPath();
            for (File dir : new File[]{context.getExternalFilesDir(null), context.getFilesDir()}) {
                // The trailing separator stops a sibling such as filesX from matching and leaves
                // the folder itself outside; getExternalFilesDir gives null when that storage is
                // unavailable, hence the null check.
                if (dir != null && filePath.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("Util", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The column of the first row the query finds, or null.
     */
    static String queryColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        // try-with-resources closes the cursor on every path and also accepts the null cursor a
        // provider may return.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the column is absent, and the catch turns that
                // into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            Log.e("Util", Log.getStackTraceString(e));
        }
        return null;
    }
}
