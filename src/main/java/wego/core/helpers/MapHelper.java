/*
 * True only for a non-null map holding at least one entry.
 */
package wego.core.helpers;

import java.util.Map;

public class MapHelper {

    public static boolean isPresent(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
