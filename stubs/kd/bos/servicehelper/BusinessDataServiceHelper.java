/*
 * Stand-in for the platform's BusinessDataServiceHelper: new objects, and whole objects loaded from
 * the in-memory store. The stand-in always loads every field of an object.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new object of entity whose first property is a new id. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(entity);
        object.set("id", DataStore.newId());
        return object;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    /** The matching objects keyed by id, in the given order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.select(entity, filters, orderBy)) {
            objects.put(object.get("id"), object);
        }
        return objects;
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.select(entity, filters, null).toArray(new DynamicObject[0]);
    }
}
