/* Stand-in for the hub engine's background service base: runs its scheduled tasks, each on a thread of its own. */
package com.initiatesystems.hub.engine.threads;

import com.initiatesystems.hub.metadata.MetadataCache;

import java.util.ArrayList;
import java.util.List;

import madison.mpi.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;

/**
 * start() calls preInit(), which schedules the tasks, then runs each task on a daemon thread:
 * init() once, then execute() every interval. stop() signals the threads, waits for them to end
 * and forgets the tasks. Threads are never interrupted: a stop takes effect between two runs.
 */
public abstract class AbstractRunnableManager {

    protected final Log log = LogFactory.getLog(getClass());

    private final List<AbstractRunnable> scheduled = new ArrayList<AbstractRunnable>();
    private final List<Worker> workers = new ArrayList<Worker>();
    private boolean started;

    /** The bundle context and the service interfaces are accepted and not used. */
    public AbstractRunnableManager(BundleContext bc, Class<?> serviceInterface, Class<?>[] otherInterfaces) {
    }

    public String getSimpleName() {
        return getClass().getSimpleName();
    }

    public boolean getEnabled() {
        return true;
    }

    /** Whether the tasks need an engine context; the stand-in gives one to anyone who asks. */
    protected boolean needsEngineContext() {
        return false;
    }

    /** Called by start() before the threads start; subclasses schedule their tasks here. */
    protected void preInit() {
    }

    /** Schedules a task; it starts with the others, or at once when the manager is started. */
    protected synchronized void addScheduledRunnable(AbstractRunnable runnable) {
        scheduled.add(runnable);
        if (started) {
            startWorker(runnable);
        }
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        preInit();
        started = true;
        for (AbstractRunnable runnable : scheduled) {
            startWorker(runnable);
        }
        if (log.isDebugEnabled()) {
            log.debug(getSimpleName() + " started " + workers.size() + " task(s)");
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        for (Worker worker : workers) {
            worker.finish();
        }
        boolean interrupted = false;
        for (Worker worker : workers) {
            while (worker != Thread.currentThread() && worker.isAlive()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        workers.clear();
        scheduled.clear();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (log.isDebugEnabled()) {
            log.debug(getSimpleName() + " stopped");
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public MetadataCache getMetadataCache() {
        return MetadataCache.getInstance();
    }

    public Context getContext() {
        return new Context();
    }

    private void startWorker(AbstractRunnable runnable) {
        Worker worker = new Worker(runnable);
        workers.add(worker);
        worker.start();
    }

    /** The thread of one task. */
    private final class Worker extends Thread {

        private final AbstractRunnable runnable;
        private final Object signal = new Object();
        private volatile boolean running = true;

        private Worker(AbstractRunnable runnable) {
            super(runnable.getName());
            this.runnable = runnable;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                runnable.init();
            } catch (Exception e) {
                taskLog().error(getName() + ": init failed, the task ends", e);
                return;
            }
            while (running) {
                try {
                    runnable.execute();
                } catch (Exception e) {
                    taskLog().error(getName() + ": execute failed", e);
                }
                synchronized (signal) {
                    if (running) {
                        try {
                            signal.wait(Math.max(1, runnable.getInterval()));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        }

        /** The task's own log, else the manager's. */
        private Log taskLog() {
            return runnable.getLog() != null ? runnable.getLog() : log;
        }

        private void finish() {
            synchronized (signal) {
                running = false;
                signal.notifyAll();
            }
        }
    }
}
