/*
 * Puts the tests' own records into the in-memory store and clears the entities a test uses.
 */
package kd.fi.fatvs;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Records {

    private Records() {
    }

    /** Saves a new object of entity with the given name, value pairs; a later pair wins. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataWriter.save(new DynamicObject[] {object});
        return object;
    }

    public static void clear(String... entities) {
        for (String entity : entities) {
            BusinessDataWriter.delete(entity, null);
        }
    }
}
