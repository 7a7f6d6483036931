/* Stand-in for the hub engine's segment query criteria: selects rows of the in-memory tables. */
package com.initiatesystems.orm.criteria;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Field names name the row's getters, case-insensitively ("wrkowner" is getWrkOwner). A row
 * matches when each EQ conjunction's getter value equals the value (compared as strings). The
 * matches are sorted by the order fields (numbers as numbers), then cut to maxResults when above
 * 0.
 */
public class SegmentValueCriteria {

    private final String segmentName;
    private final List<String> fieldNames = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private final OrderCriteria orderCriteria = new OrderCriteria();
    private int maxResults;

    public SegmentValueCriteria(String segmentName) {
        this(segmentName, false);
    }

    /** The flag is accepted and not used by the stand-in. */
    public SegmentValueCriteria(String segmentName, boolean flag) {
        this.segmentName = segmentName;
    }

    public void addConjunction(String fieldName, Operator operator, Object value) {
        if (operator != Operator.EQ) {
            throw new IllegalArgumentException("unsupported operator " + operator);
        }
        fieldNames.add(fieldName);
        values.add(value);
    }

    public OrderCriteria getOrderCriteria() {
        return orderCriteria;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /** The rows that match, sorted and cut as the criteria say. */
    public <T> List<T> select(Collection<T> rows) {
        List<T> result = new ArrayList<T>();
        for (T row : rows) {
            if (matches(row)) {
                result.add(row);
            }
        }
        Comparator<T> comparator = null;
        for (String fieldName : orderCriteria.getFieldNames()) {
            Comparator<T> next = (a, b) -> compare(get(a, fieldName), get(b, fieldName));
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            result.sort(orderCriteria.getOrder() == Order.DESCENDING ? comparator.reversed() : comparator);
        }
        if (maxResults > 0 && result.size() > maxResults) {
            result = new ArrayList<T>(result.subList(0, maxResults));
        }
        return result;
    }

    private boolean matches(Object row) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!String.valueOf(get(row, fieldNames.get(i))).equals(String.valueOf(values.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** The value of the row's getter for the field. */
    private Object get(Object row, String fieldName) {
        for (Method method : row.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getName().equalsIgnoreCase("get" + fieldName)) {
                try {
                    return method.invoke(row);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("cannot read " + fieldName + " of " + segmentName, e);
                }
            }
        }
        throw new IllegalArgumentException("no field " + fieldName + " in " + segmentName);
    }

    /** Nulls first, numbers by value, anything else by its string. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
