/*
 * Stand-in for the platform's left join of two DataSets: every left row is kept, once for each
 * right row whose field equals its own, and a left row without a match gets nulls on the right.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private String leftField;

    private String rightField;

    private String[] leftFields;

    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject leftRow : left.rows) {
            Object key = leftRow.get(leftField);
            List<DynamicObject> matches = new ArrayList<>();
            for (DynamicObject rightRow : right.rows) {
                if (key != null && DataStore.compare(key, rightRow.get(rightField)) == 0) {
                    matches.add(rightRow);
                }
            }
            if (matches.isEmpty()) {
                matches.add(new DynamicObject(null));
            }
            for (DynamicObject rightRow : matches) {
                DynamicObject row = new DynamicObject(null);
                for (String field : leftFields) {
                    row.set(field, leftRow.get(field));
                }
                for (String field : rightFields) {
                    row.set(field, rightRow.get(field));
                }
                joined.add(row);
            }
        }
        String[] fields = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, fields, 0, leftFields.length);
        System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
        return new DataSet(joined, fields);
    }
}
