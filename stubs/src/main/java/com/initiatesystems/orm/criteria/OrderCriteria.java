/* Stand-in for the hub engine's order criteria: the sort direction and the fields to sort by. */
package com.initiatesystems.orm.criteria;

import java.util.ArrayList;
import java.util.List;

public class OrderCriteria {

    private Order order = Order.ASCENDING;
    private final List<String> fieldNames = new ArrayList<String>();

    public void setOrder(Order order) {
        this.order = order;
    }

    public void addFieldByName(String fieldName) {
        fieldNames.add(fieldName);
    }

    Order getOrder() {
        return order;
    }

    List<String> getFieldNames() {
        return fieldNames;
    }
}
