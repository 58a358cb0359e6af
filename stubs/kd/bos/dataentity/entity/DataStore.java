/*
 * Stand-in for the platform's database: one table of objects per entity, kept in memory for the life
 * of the JVM. Saved objects are stored as copies and read back as copies, so a change to a loaded
 * object counts only once it is saved. Also holds the value rules that the queries share: a
 * reference compares by its id, and numbers compare by value whatever their boxed type.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Copies of the objects of entity that match every filter, sorted by orderBy when it is given. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : TABLES.getOrDefault(entity, Map.of()).values()) {
            if (matches(object, filters)) {
                found.add(object.copy());
            }
        }
        if (orderBy != null) {
            sort(found, orderBy);
        }
        return found;
    }

    /** Inserts each object, or replaces the stored one with the same id. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            TABLES.computeIfAbsent(object.entityName, key -> new LinkedHashMap<>()).put(object.get("id"), object.copy());
        }
    }

    /** Deletes the objects of entity that match every filter; null filters delete them all. */
    public static synchronized void delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            table.values().removeIf(object -> matches(object, filters));
        }
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new HashMap<>();
        TABLES.forEach((entity, table) -> snapshot.put(entity, new LinkedHashMap<>(table)));
        return snapshot;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored value of a field: the id of a referenced object, else the value itself. */
    public static Object value(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value));
    }

    /** Orders values as SQL does, with null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = value(left);
        Object b = value(right);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Sorts rows by an order such as "peoplework desc, savemoney desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        rows.sort(order);
    }

    /** The sum of a field over rows; as in SQL, null when no row has a value. */
    public static BigDecimal sum(List<DynamicObject> rows, String field) {
        BigDecimal sum = null;
        for (DynamicObject row : rows) {
            BigDecimal value = toDecimal(row.get(field));
            if (value != null) {
                sum = sum == null ? value : sum.add(value);
            }
        }
        return sum;
    }
}
