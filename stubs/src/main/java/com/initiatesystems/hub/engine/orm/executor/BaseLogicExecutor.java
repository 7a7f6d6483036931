/* Stand-in for the hub engine's segment version update on the in-memory hub. */
package com.initiatesystems.hub.engine.orm.executor;

import com.initiatesystems.hub.engine.Hub;

public class BaseLogicExecutor {

    public void incrementSegVernoForSegment(int segRecno) {
        Hub.incrementSegVerno(segRecno);
    }
}
