/*
 * Engine stand-in: the engine's own records (a contact and its elements, an event, a calendar, an
 * account, a result list). Each is kept under the handle the engine passes, as named values and
 * lists, so that a getter returns what a setter or an add call stored.
 */
package engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Records {

    private static final Map<Long, Map<String, Object>> records = new HashMap<Long, Map<String, Object>>();

    private Records() {
    }

    private static Map<String, Object> of(long handle) {
        Map<String, Object> record = records.get(handle);
        if (record == null) records.put(handle, record = new HashMap<String, Object>());
        return record;
    }

    /** The value kept under a handle and a name, or null. */
    public static synchronized Object get(long handle, String name) {
        return of(handle).get(name);
    }

    public static synchronized void put(long handle, String name, Object value) {
        of(handle).put(name, value);
    }

    /** The list kept under a handle and a name (empty when nothing was added). */
    @SuppressWarnings("unchecked")
    public static synchronized List<Object> list(long handle, String name) {
        Object list = of(handle).get(name);
        if (list == null) of(handle).put(name, list = new ArrayList<Object>());
        return (List<Object>) list;
    }

    static synchronized void reset() {
        records.clear();
    }
}
