package sg.bigo.ads.core.tracking;

/**
 * One tracking URL, requested when its config loads.
 */
public class Tracker {

    public final String url;

    public Tracker(String url) {
        this.url = url;
    }
}
