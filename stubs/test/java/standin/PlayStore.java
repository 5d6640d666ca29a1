/*
 * Serves a store details page for package ids that tests publish with setVersion, and answers 404
 * for any other path or id. start clears the version table and registers the handler with
 * StandInServer. Only the Current Version value comes from the table; every other info value is
 * fixed, unlike the real store, which shows each app's own details.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, not part of the app: the Play Store app details page
 * (https://play.google.com/store/apps/details?id=PACKAGE) that the home screen (UISetup) reads
 * the published version from. It answers from its own version table, which tests set: a known id
 * gets a page whose "Additional information" values sit in elements of class htlgb, each value
 * wrapped twice (outer div, inner span), so the fourth value, the current version, is the htlgb
 * element at index 6; an unknown id answers 404.
 */
public final class PlayStore {
    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    private PlayStore() {}

    /** Serves play.google.com through StandInServer; the version table starts empty. */
    public static void start() throws Exception {
        versions.clear();
        StandInServer.serve("play.google.com", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String id = null;
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        if (pair.startsWith("id=")) id = pair.substring(3);
                    }
                }
                String version = id == null ? null : versions.get(id);
                if (!"/store/apps/details".equals(ex.getRequestURI().getPath()) || version == null) {
                    StandInServer.send(ex, 404, "text/html", "<html><body>Not Found</body></html>");
                    return;
                }
                StandInServer.send(ex, 200, "text/html; charset=utf-8", page(id, version));
            }
        });
    }

    /** Publishes {@code version} for {@code packageName}; null takes the app off the store. */
    public static void setVersion(String packageName, String version) {
        if (version == null) versions.remove(packageName);
        else versions.put(packageName, version);
    }

    private static String page(String id, String version) {
        String[][] info = {
            {"Updated", "December 1, 2026"},
            {"Size", "12M"},
            {"Installs", "10,000+"},
            {"Current Version", version},
            {"Requires Android", "5.0 and up"},
            {"Offered By", "Quavorio"},
        };
        StringBuilder b = new StringBuilder("<html><head><title>" + id + " - Apps on Google Play</title></head><body>");
        b.append("<h1>").append(id).append("</h1><div class=\"additional-info\">");
        for (String[] row : info) {
            b.append("<div class=\"info-row\"><div class=\"info-label\">").append(row[0]).append("</div>")
                    .append("<span class=\"htlgb\"><div class=\"info-value\"><span class=\"htlgb\">")
                    .append(row[1]).append("</span></div></span></div>");
        }
        return b.append("</div></body></html>").toString();
    }
}
