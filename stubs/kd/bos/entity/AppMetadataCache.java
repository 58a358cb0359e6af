/*
 * Stand-in for the platform's AppMetadataCache: reads the app records that the stand-in keeps as
 * entity "app" (id, number).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    /** The number of the app with that id, or null when there is none. */
    public static String getAppNumberById(String id) {
        DynamicObjectCollection apps = QueryServiceHelper.query("app", "number",
            new QFilter("id", "=", Long.valueOf(id)).toArray());
        return apps.isEmpty() ? null : apps.get(0).getString("number");
    }
}
