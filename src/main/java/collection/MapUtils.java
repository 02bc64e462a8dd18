package collection;

import lang.MapEntry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** A map of the entries, in their order. */
    public static Map<Object, Object> mapOf(MapEntry... entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (MapEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    public static Map<Object, Object> singletonMap(MapEntry entry) {
        return Collections.singletonMap(entry.key, entry.value);
    }
}
