/* Stand-in for the hub engine's scheduled task: init once, then execute every interval. */
package com.initiatesystems.hub.engine.threads;

import org.apache.commons.logging.Log;

public abstract class AbstractRunnable {

    private final Log runnableLog;
    private final String name;
    private final long interval;

    public AbstractRunnable(Log log, String name, long interval) {
        this.runnableLog = log;
        this.name = name;
        this.interval = interval;
    }

    public Log getLog() {
        return runnableLog;
    }

    public String getName() {
        return name;
    }

    /** Milliseconds between the end of one execute and the start of the next. */
    public long getInterval() {
        return interval;
    }

    /** Called once on the task's thread before the first execute. */
    public abstract void init();

    /** Called every interval until the task is stopped. */
    public abstract void execute();
}
