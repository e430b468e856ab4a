package lorvavel;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Command-line start: runs LaunchApp (the host's part of starting the app) under Robolectric. */
public final class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
