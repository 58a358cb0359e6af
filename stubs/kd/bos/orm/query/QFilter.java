/*
 * Stand-in for the platform's QFilter: conditions joined by "and", tested against objects in memory.
 * A field may be a path; a null value matches no comparison.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds each condition as a {field, op, value} triple, and test passes an object only when all of
 * them hold. The of method feeds params to the ? marks in order and skips parts equal to 1=1.
 */
public class QFilter {

    private static final Pattern CONDITION = Pattern.compile("(\\S+)\\s*(>=|<=|!=|=|<|>)\\s*\\?");

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    private QFilter() {
    }

    /** Parses conditions such as "begintime >= ? and begintime < ?"; "1=1" matches everything. */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter();
        int param = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            if ("1=1".equals(part.replace(" ", ""))) {
                continue;
            }
            Matcher matcher = CONDITION.matcher(part.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + part);
            }
            filter.and(matcher.group(1), matcher.group(2), params[param++]);
        }
        return filter;
    }

    /** Adds a condition to this filter and returns it. */
    public QFilter and(String field, String op, Object value) {
        conditions.add(new Object[] {field, op, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject object) {
        for (Object[] condition : conditions) {
            if (!test(object.get((String) condition[0]), (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, String op, Object expected) {
        if (DataStore.value(actual) == null || expected == null) {
            return false;
        }
        if ("in".equalsIgnoreCase(op)) {
            Collection<?> values = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
            return values.stream().anyMatch(value -> value != null && DataStore.compare(actual, value) == 0);
        }
        int result = DataStore.compare(actual, expected);
        return switch (op) {
            case "=" -> result == 0;
            case "!=" -> result != 0;
            case ">" -> result > 0;
            case ">=" -> result >= 0;
            case "<" -> result < 0;
            case "<=" -> result <= 0;
            default -> throw new IllegalArgumentException("unsupported operator: " + op);
        };
    }
}
