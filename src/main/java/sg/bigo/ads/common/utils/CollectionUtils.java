package sg.bigo.ads.common.utils;

import java.util.Map;

public final class CollectionUtils {

    // A null map counts as empty.
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
