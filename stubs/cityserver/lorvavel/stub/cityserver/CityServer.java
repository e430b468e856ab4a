/*
 * STAND-IN for the city server that lorvavel.api.ClockService asks (Constants.URL_API), which cannot
 * be had. A plain JDK HTTP server on 127.0.0.1 that really searches time-zone data: city and area
 * come from the zone ids (ICU4J's location zones, under their IANA names), the country from ICU4J's
 * zone region. On the test class path only. Start it with a port and the minimum app version:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=lorvavel.stub.cityserver.CityServer -Dexec.args="8080 1"
 */
package lorvavel.stub.cityserver;

import com.google.gson.Gson;
import com.ibm.icu.util.TimeZone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /cities?appid=..&version=..&q=.. answers HTTP 200 with a JSON list of {"city", "area",
 * "country", "timezone"} for the cities whose name holds the query, or HTTP 426 with
 * {"code": 254} when the version is below the minimum the server was started with.
 */
public class CityServer {

    public static final int UPDATE_APP_CODE = 254;

    private final HttpServer server;
    private final int minVersion;

    /**
     * Port 0 takes a free port; see getPort.
     */
    public CityServer(int port, int minVersion) throws IOException {
        this.minVersion = minVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cities", this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        int version;
        try {
            version = Integer.parseInt(params.get("version"));
        } catch (NumberFormatException e) {
            version = 0;
        }
        int status = version < minVersion ? 426 : 200;
        Object body = status == 200 ? search(params.getOrDefault("q", "")) : Collections.singletonMap("code", UPDATE_APP_CODE);
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<Map<String, String>> search(String query) {
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> cities = new ArrayList<>();
        if (wanted.isEmpty()) {
            return cities;
        }
        for (String canonicalId : TimeZone.getAvailableIDs(TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, null, null)) {
            String id = TimeZone.getIanaID(canonicalId);
            String city = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
            if (id.indexOf('/') > 0 && city.toLowerCase(Locale.ROOT).contains(wanted)) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("city", city);
                item.put("area", id.substring(0, id.indexOf('/')));
                item.put("country", new Locale("", TimeZone.getRegion(canonicalId)).getDisplayCountry(Locale.ENGLISH));
                item.put("timezone", id);
                cities.add(item);
            }
        }
        cities.sort(Comparator.comparing(item -> item.get("city")));
        return cities;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CityServer <port> <minimum app version>");
            System.exit(2);
        }
        CityServer cityServer = new CityServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        cityServer.start();
        System.out.println("City server at http://127.0.0.1:" + cityServer.getPort()
                + "/ (minimum app version " + args[1] + "); point the app at it with -Dclock.api.url=http://127.0.0.1:"
                + cityServer.getPort() + "/");
    }
}
