/* Stand-in for the hub engine's segment version update on the in-memory hub. */
package com.initiatesystems.hub.engine.orm.executor;

import com.initiatesystems.hub.engine.Hub;

public class BaseLogicExecutor {

    /** A new segment version makes the hub refresh its metadata cache, which tells the cache's listeners. */
    public void incrementSegVernoForSegment(int segRecno) {
        Hub.getMetadataCache().refresh();
    }
}
