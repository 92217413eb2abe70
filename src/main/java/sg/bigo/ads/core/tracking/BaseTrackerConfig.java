/*
 * Keeps one ad's four ordered lists of tracking URLs and one shared set of query parameters, and
 * requests every URL when asked. Subclasses fill the protected lists, and putParam fills the map
 * that withParams appends to each URL, so params must be in place before loadNow runs. loadNow
 * makes each HTTP request in turn on the thread that calls it, and it only logs the status code or
 * the IOException.
 */
package sg.bigo.ads.core.tracking;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.ads.api.core.AdData;

public class BaseTrackerConfig {

    private static final String TAG = "TrackerConfig";

    protected final AdData adData;
    protected final List<Tracker> firstTrackers = new ArrayList<>();
    protected final List<Tracker> secondTrackers = new ArrayList<>();
    protected final List<Tracker> thirdTrackers = new ArrayList<>();
    protected final List<Tracker> fourthTrackers = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which keys were first put, so query parameters come out in
     * that order. Replacing a key's value keeps the key's first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public BaseTrackerConfig(AdData adData) {
        this.adData = adData;
    }

    // A later value for the same key replaces the earlier one.
    public final void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Requests every tracker of the four lists, in order, with the params as query parameters.
     * A tracker whose request fails is logged and the rest still go.
     */
    public final void loadNow(Context context, boolean followRedirects) {
        // Copies the lists into one, first list to fourth, keeping each list's own order. Trackers
        // are requested in exactly that order.
        List<Tracker> trackers = new ArrayList<>(firstTrackers);
        trackers.addAll(secondTrackers);
        trackers.addAll(thirdTrackers);
        trackers.addAll(fourthTrackers);
        for (Tracker tracker : trackers) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(withParams(tracker.url)).openConnection();
                // With false, a 3xx answer is logged as it is and not followed.
                connection.setInstanceFollowRedirects(followRedirects);
                // getResponseCode is what sends the request and waits for the answer;
                // openConnection alone does not connect.
                Log.d(TAG, "Tracker " + tracker.url + " answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                // The catch sits inside the loop, so a refused or malformed tracker is logged and
                // the next one is still requested.
                Log.w(TAG, "Tracker " + tracker.url + " failed", e);
            }
        }
    }

    private String withParams(String url) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder(url);
        // A URL that already has a query gets the params joined with '&'. For example,
        // "/fourth?x=1" becomes "/fourth?x=1&ad=7".
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // URLEncoder form-encodes both key and value: a space becomes '+' and '&' becomes %26,
            // so "user id"="a&b" gives user+id=a%26b. With no params, the URL comes back
            // unchanged.
            query.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            separator = '&';
        }
        return query.toString();
    }
}
