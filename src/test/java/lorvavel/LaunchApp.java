/*
 * Robolectric harness that boots the app as a launcher would and records what appears. launch
 * resolves and builds each activity in turn, following startActivity calls until none is left or
 * only the system could handle one. It may run addCity on the last activity, then walks that
 * activity's view tree for texts and draws its window to a PNG.
 */
package lorvavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.lorvavel.clock.R;
import java.io.File;
import java.io.FileOutputStream;
import lorvavel.clock.SearchCityActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does what the host does to start the app: Robolectric has created the manifest's Application,
 * this launches the manifest's launcher activity and then the activity that it starts, prints the
 * texts on that screen and writes a picture of its window (-Dapp.screenshot). With -Dapp.city it
 * first adds that city on the world clock. Not a test: its name
 * keeps it out of Surefire's runs; RunApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = null;
        // Each round resolves the intent against the manifest, runs that activity up to resumed,
        // and takes the next intent it started; null ends the chain at the last activity.
        while (intent != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) { // the system's own screen, such as its request for a permission
                System.out.println("system: " + intent.getAction());
                break;
            }
            System.out.println("started: " + info.activityInfo.name);
            controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            // Runs work the activity posted during setup, so a startActivity from a posted task is
            // caught too.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(controller.get()).getNextStartedActivity();
        }
        // The empty default skips the search.
        String city = System.getProperty("app.city", "");
        if (!city.isEmpty())
            addCity(controller, city);
        // controller holds the last activity started; the manifest must at least resolve the
        // launcher intent for it to be set.
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // setup laid the window out at the configured 360x640 dp in xhdpi, 720x1280 px, and the
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("app.screenshot", "target/screenshots/app.png"));
        // Creates the folders of the output path when they are absent.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * As a person would on the clock section, where a fresh start opens: Add, type the city, tap
     * the first match, and back on the clock.
     */
    private static void addCity(ActivityController<? extends Activity> main, String city) throws InterruptedException {
        // Tapping Add only records the intent for SearchCityActivity; the harness then builds that
        // activity itself.
        main.get().findViewById(R.id.textAdd).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getClassName() + ", searching " + city);
        Activity search = Robolectric.buildActivity(SearchCityActivity.class, intent).setup().get();
        // The search field is the toolbar's action view; setQuery with false types the city
        // without submitting it, so results come from handling the text change.
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(city, false);
        GridView found = search.findViewById(R.id.gridViewCityTimezone);
        // Polls up to 250 times 20 ms, about 5 seconds: sleeping gives work outside the main
        // looper time to finish, and idling delivers what it posts back.
        for (int i = 0; i < 250 && (found.getAdapter() == null || found.getAdapter().isEmpty()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (found.getAdapter() == null || found.getAdapter().isEmpty())
            System.out.println("no city found");
        else
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Takes the main activity out of the foreground and back, as when the search screen
        // closes, so its restart and resume code runs and shows the new city.
        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
