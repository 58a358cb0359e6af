/*
 * Stand-in for the platform's DynamicObject: a business object or a query row whose properties are
 * kept by name in insertion order. A reference field holds the referenced object, so a path such as
 * "office.id" walks it and "skill_id" gives the id of the reference "skill".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class DynamicObject {

    final String entityName;

    @JsonValue
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.props.putAll(props);
        return copy;
    }

    public Object get(String name) {
        if (props.containsKey(name)) {
            return props.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = props.get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            return DataStore.value(props.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    public void set(String name, Object value) {
        props.put(name, value);
    }

    public long getLong(String name) {
        Object value = DataStore.value(get(name));
        return value == null ? 0L : ((Number) value).longValue();
    }

    /** Reads the n-th property, in the order the properties were set. */
    public long getLong(int index) {
        Object value = DataStore.value(new ArrayList<>(props.values()).get(index));
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public String getString(String name) {
        Object value = DataStore.value(get(name));
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return DataStore.toDecimal(get(name));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry field always holds a collection, so a missing one starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) props.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }
}
