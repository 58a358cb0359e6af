/*
 * Stand-in for the platform's grouping of a DataSet: one row per key, holding the key fields and
 * the sums asked for, in the order the keys first appear.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {

    private final List<DynamicObject> rows;

    private final String[] keys;

    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> result = new ArrayList<>();
        groups.forEach((key, members) -> {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < keys.length; i++) {
                row.set(keys[i], key.get(i));
            }
            sums.forEach(field -> row.set(field, DataStore.sum(members, field)));
            result.add(row);
        });
        List<String> fields = new ArrayList<>(Arrays.asList(keys));
        fields.addAll(sums);
        return new DataSet(result, fields.toArray(new String[0]));
    }
}
