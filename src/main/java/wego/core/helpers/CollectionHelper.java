/*
 * Null-tolerant emptiness checks: a null collection counts as empty, so isPresent returns false
 * and isEmpty returns true.
 */
package wego.core.helpers;

import java.util.Collection;

public class CollectionHelper {

    public static boolean isPresent(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return !isPresent(collection);
    }
}
