package com.melnodor.liveview.server.core.dashboard.timer;

import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * A task for the TimerService. An exception thrown by a run is logged and the task stays
 * scheduled for its next runs. Once cancelled, the task does not run again.
 */
public abstract class ExceptionResistentTimerTask implements Runnable {

    private final String name;
    private final Logger logger;
    /**
     * When set, the start and the end of every run are logged at debug level.
     */
    private final boolean verbose;
    private volatile boolean cancelled;
    /**
     * Handed over by the TimerService when the task is scheduled, so cancel can take it off the
     * schedule.
     */
    private volatile Future<?> future;

    protected ExceptionResistentTimerTask(String name, Logger logger, boolean verbose) {
        this.name = name;
        this.logger = logger;
        this.verbose = verbose;
    }

    protected abstract void doRun();

    @Override
    public final void run() {
        if (cancelled) {
            return;
        }
        if (verbose) {
            logger.debug("Running {}", name);
        }
        try {
            doRun();
        } catch (Exception e) {
            logger.error(String.format("%s failed: %s", name, e.getMessage()), e);
        }
        if (verbose) {
            logger.debug("Ran {}", name);
        }
    }

    /**
     * Returns true if the task was not cancelled before.
     */
    public boolean cancel() {
        boolean wasScheduled = !cancelled;
        cancelled = true;
        Future<?> scheduledFuture = future;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        return wasScheduled;
    }

    void setFuture(Future<?> future) {
        this.future = future;
        // a cancel that came in while the task was being scheduled
        if (cancelled) {
            future.cancel(false);
        }
    }
}
