/* Stand-in for the hub engine's context executor: work run with an interaction context. */
package com.initiatesystems.hub.engine.executor;

import madison.mpi.Context;

public interface ContextExecutor<T> {

    T execute(Context context) throws Exception;
}
