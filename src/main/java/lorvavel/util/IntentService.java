/*
 * Opens web pages for the app and catches the case where no activity can show them.
 */
package lorvavel.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Intents to other apps; not an Android service.
 */
public class IntentService {

    /**
     * Opens the page in the browser. Callers pass the application context, hence the new task.
     */
    public static void goToUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to show the page, the call ends here with only this log line.
            Log.e("IntentService", "no browser");
        }
    }
}
