/* Stand-in for the hub engine's engine manager: runs executors with an interaction context. */
package com.initiatesystems.hub.engine;

import com.initiatesystems.hub.engine.executor.ContextExecutor;

import madison.mpi.Context;

public class EngineManager {

    public EngineManager() {
    }

    public <T> T execute(ContextExecutor<T> executor) throws Exception {
        return executor.execute(new Context());
    }
}
