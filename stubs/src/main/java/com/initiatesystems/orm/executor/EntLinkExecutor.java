/* Stand-in for the hub engine's entity link bounds query on the in-memory hub. */
package com.initiatesystems.orm.executor;

import com.initiatesystems.hub.engine.Hub;

public class EntLinkExecutor {

    /** Lowest entrecno of the entity type's members, null when there are none. */
    public Long min(String entType) {
        return Hub.getMinEntRecno(entType);
    }

    /** Highest entrecno of the entity type's members, null when there are none. */
    public Long max(String entType) {
        return Hub.getMaxEntRecno(entType);
    }
}
