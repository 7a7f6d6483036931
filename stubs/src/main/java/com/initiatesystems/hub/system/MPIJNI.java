/* Stand-in for the hub engine's native interface: sequence numbers from the in-memory hub. */
package com.initiatesystems.hub.system;

import com.initiatesystems.hub.engine.Hub;

public final class MPIJNI {

    private MPIJNI() {
    }

    /** The next number of the named sequence (1, 2, ...); ctx is not used. */
    public static long getNextSeqNum(long ctx, String seqName) {
        return Hub.nextSeqNum(seqName);
    }
}
