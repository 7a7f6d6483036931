/* Stand-in for the hub engine's member head bounds query on the in-memory hub. */
package com.initiatesystems.hub.engine.orm.executor;

import com.initiatesystems.hub.engine.Hub;

public class MemHeadBoundsExecutor {

    /** Lowest memrecno, null when there are no members. */
    public Long getMin() {
        return Hub.getMinMemRecno();
    }

    /** Highest memrecno, null when there are no members. */
    public Long getMax() {
        return Hub.getMaxMemRecno();
    }
}
