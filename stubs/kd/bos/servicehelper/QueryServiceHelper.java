/*
 * Stand-in for the platform's QueryServiceHelper: plain rows holding the selected fields only,
 * named as written or by their alias ("id aid"). A selected reference gives its id, and
 * "sum(f) alias" fields make one aggregate row.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * query selects through DataStore, keeps only the first top rows when top is non-negative, and
 * names each field by its last word. Any sum( in fields yields one row of column totals instead.
 * queryDataSet wraps these rows.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objects = DataStore.select(entity, filters, orderBy);
        if (top >= 0 && top < objects.size()) {
            objects = objects.subList(0, top);
        }
        String[][] columns = columns(fields);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (fields.contains("sum(")) {
            DynamicObject row = new DynamicObject(entity);
            for (String[] column : columns) {
                row.set(column[1], DataStore.sum(objects, column[0].substring(4, column[0].length() - 1)));
            }
            rows.add(row);
            return rows;
        }
        for (DynamicObject object : objects) {
            DynamicObject row = new DynamicObject(entity);
            for (String[] column : columns) {
                row.set(column[1], DataStore.value(object.get(column[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        String[] names = Arrays.stream(columns(fields)).map(column -> column[1]).toArray(String[]::new);
        return new DataSet(query(entity, fields, filters, orderBy, -1), names);
    }

    /** Each selected field as {source, name}. */
    private static String[][] columns(String fields) {
        return Arrays.stream(fields.split(",")).map(item -> item.trim().split("\\s+"))
            .map(parts -> new String[] {parts[0], parts[parts.length - 1]}).toArray(String[][]::new);
    }
}
