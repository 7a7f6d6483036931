/* Stand-in for the hub engine's interaction exception. */
package com.initiatesystems.api.util;

import madison.mpi.IxnBase;

public class IxnException extends Exception {

    private static final long serialVersionUID = 1L;

    public IxnException(IxnBase ixn) {
        super(ixn.getClass().getSimpleName() + " failed: errCode[" + ixn.getErrCode()
                + "], errText[" + ixn.getErrText() + "]");
    }
}
