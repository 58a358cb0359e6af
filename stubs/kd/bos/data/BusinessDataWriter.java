/*
 * Stand-in for the platform's BusinessDataWriter: saves to and deletes from the in-memory store.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    /** Inserts each object, or replaces the one with the same id. */
    public static void save(DynamicObject[] objects) {
        DataStore.save(objects);
    }

    /** Deletes what matches the filters; null deletes every object of the entity. */
    public static void delete(String entity, QFilter[] filters) {
        DataStore.delete(entity, filters);
    }
}
