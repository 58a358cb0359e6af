/*
 * Stand-in for the platform's DataSet: query rows in memory, read once through hasNext/next or a
 * for-each loop. Each operation gives a new DataSet and leaves this one as it is.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    List<DynamicObject> rows;

    final String[] fields;

    private int next;

    public DataSet(List<DynamicObject> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(rows, fields);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(rows, keys);
    }

    public DataSet orderBy(String[] orders) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        DataStore.sort(sorted, String.join(",", orders));
        return new DataSet(sorted, fields);
    }

    public DataSet top(int n) {
        return new DataSet(rows.subList(0, Math.min(n, rows.size())), fields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public void close() {
        rows = List.of();
    }
}
