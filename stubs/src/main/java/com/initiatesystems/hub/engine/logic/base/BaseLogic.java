/* Stand-in for the hub engine's logic base: hands out persistence executors. */
package com.initiatesystems.hub.engine.logic.base;

public abstract class BaseLogic {

    /** A new instance of the executor class. */
    protected Object getPersistenceExecutor(Class<?> executorClass) {
        try {
            return executorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create executor " + executorClass.getName(), e);
        }
    }
}
