/*
 * Program entry that sets system properties, runs LaunchApp through JUnit in this JVM and exits
 * with the result.
 */
package lorvavel;

import lorvavel.api.ClockService;
import lorvavel.stub.cityserver.CityServer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Command-line start: runs LaunchApp (the host's part of starting the app) under Robolectric.
 * With -Dapp.city it first starts the city server stand-in on a free port and points the app at it.
 */
public final class RunApp {
    public static void main(String[] args) throws Exception {
        // Set before JUnit starts, so Robolectric reads it when it sets up its sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        CityServer server = null;
        if (!System.getProperty("app.city", "").isEmpty()) {
            server = new CityServer(0, 1);
            server.start();
            // The app under LaunchApp runs in this same JVM and reads the server's base URL from
            // this property.
            System.setProperty(ClockService.URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
            System.out.println("city server: " + System.getProperty(ClockService.URL_PROPERTY));
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        if (server != null)
            server.stop();
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit status 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
