package sg.bigo.ads.api.core;

/**
 * The data of one ad, which a tracker config is built for.
 */
public interface AdData {
}
