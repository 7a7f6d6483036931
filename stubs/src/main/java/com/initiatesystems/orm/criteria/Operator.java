/* Stand-in for the hub engine's criteria operators. */
package com.initiatesystems.orm.criteria;

public enum Operator {
    EQ
}
