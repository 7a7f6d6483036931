/* Stand-in for the hub engine's persistence logic base: hands out persistence executors and batches in-clause work. */
package com.initiatesystems.orm;

/**
 * F and S are the session factory and session types of the host's persistence layer; the
 * stand-in does not use them.
 */
public abstract class BasePersistenceLogic<F, S> {

    /** Work on one batch: the index range [startIndex, endIndex). */
    public interface InClauseLogic {
        void execute(int startIndex, int endIndex);
    }

    /** A new instance of the executor class; forUpdate makes no difference in memory. */
    protected Object getPersistenceExecutor(Class<?> executorClass, boolean forUpdate) {
        try {
            return executorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create executor " + executorClass.getName(), e);
        }
    }

    /** Calls logic once per batch of at most batchSize indexes of [0, size). */
    protected void doCriteriaWithInClause(InClauseLogic logic, int size, int batchSize) {
        if (batchSize < 1) {
            throw new IllegalArgumentException("batchSize must be at least 1: " + batchSize);
        }
        for (int start = 0; start < size; start += batchSize) {
            logic.execute(start, Math.min(start + batchSize, size));
        }
    }
}
