/*
 * Asks the city server for cities matching a name. getCitiesTimezone queues the work on one
 * background thread, requestCities builds the GET URL from the query and the app's version code,
 * reads the JSON array into views, and turns any status other than 200 into an error with a code.
 * The result or the error is always posted back to the main thread through mainHandler.
 */
package lorvavel.api;

import lorvavel.cons.Constants;
import lorvavel.entities.CityTimezone;
import lorvavel.entities.CityTimezoneView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks cities up by name on the city server: Constants.URL_API, or the address in the Java
 * system property "clock.api.url" when it is set.
 * Request: GET [server]cities?appid=[Constants.APPID]&version=[app version code]&q=[query].
 * Answer: HTTP 200 with a JSON list of {"city", "area", "country", "timezone"}; any other status
 * with {"code": n}, where n is Constants.UPDATE_APP_CODE when the app's version is too old.
 */
public class ClockService {

    public static final String URL_PROPERTY = "clock.api.url";
    /**
     * Applies to connecting and to reading separately, so one request can wait up to 15000 ms for
     * each.
     */
    private static final int TIMEOUT = 15000;

    // A single thread, so the answers arrive in the order of the requests and the last one wins.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ClockService");
        // A daemon thread does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs off the main thread and calls back on it. An empty query gives an empty list without a
     * request.
     */
    public void getCitiesTimezone(final Context context, final String query, final ApiCallbacks callbacks) {
        executor.execute(() -> {
            try {
                // The query is trimmed first, so "  " sends no request, and " Rome " is sent as
                // "Rome".
                final List<CityTimezoneView> listCity = query == null || query.trim().isEmpty()
                        ? new ArrayList<CityTimezoneView>() : requestCities(context, query.trim());
                mainHandler.post(() -> callbacks.onSuccess(listCity));
            } catch (final Exception e) {
                // Only a non-200 answer carries a server code; a timeout, an unreachable host or a
                // malformed body gives -1.
                final int errorCode = e instanceof ApiException ? ((ApiException) e).errorCode : -1;
                mainHandler.post(() -> callbacks.onError(e, errorCode));
            }
        });
    }

    private List<CityTimezoneView> requestCities(Context context, String query) throws Exception {
        // The installed package's versionCode is sent, so the server can require a newer app.
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // Both values are URL-encoded, so a query of "new york" is sent as q=new+york.
        URL url = new URL(System.getProperty(URL_PROPERTY, Constants.URL_API) + "cities?appid="
                + URLEncoder.encode(Constants.APPID, "UTF-8") + "&version=" + version
                + "&q=" + URLEncoder.encode(query, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                int errorCode = status;
                try {
                    // A body code replaces the status. For example, status 400 with {"code": 5}
                    // gives 5, while a body with no "code" or an unreadable body keeps 400.
                    errorCode = JsonParser.parseReader(reader(connection.getErrorStream()))
                            .getAsJsonObject().get("code").getAsInt();
                } catch (Exception noCode) {
                    // no code in the body: the HTTP status stands
                }
                throw new ApiException("HTTP " + status, errorCode);
            }
            List<CityTimezoneView> listCity = new ArrayList<>();
            // Each element must be an object with all four fields as strings. A missing field
            // throws, and the whole request then fails with -1.
            for (JsonElement element : JsonParser.parseReader(reader(connection.getInputStream())).getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                CityTimezone cityTimezone = new CityTimezone();
                cityTimezone.setCity(item.get("city").getAsString());
                cityTimezone.setArea(item.get("area").getAsString());
                cityTimezone.setCountry(item.get("country").getAsString());
                cityTimezone.setTimezone(item.get("timezone").getAsString());
                listCity.add(new CityTimezoneView(cityTimezone));
            }
            return listCity;
        } finally {
            // Runs on success and on every error, so no connection is left open.
            connection.disconnect();
        }
    }

    private static Reader reader(InputStream in) {
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /**
     * Extends IOException, so it travels through requestCities' throws clause and carries the
     * error code to getCitiesTimezone.
     */
    private static class ApiException extends IOException {
        final int errorCode;

        ApiException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }
    }
}
