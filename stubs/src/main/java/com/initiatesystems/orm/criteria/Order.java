/* Stand-in for the hub engine's criteria sort orders. */
package com.initiatesystems.orm.criteria;

public enum Order {
    ASCENDING,
    DESCENDING
}
