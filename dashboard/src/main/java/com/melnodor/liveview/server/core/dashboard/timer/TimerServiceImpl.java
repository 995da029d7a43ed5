/*
 * Schedules ExceptionResistentTimerTask instances on one shared executor, which start creates and
 * stop discards. Each schedule method must be called after start and before stop, or
 * getExecutorService throws IllegalStateException. Each scheduling call hands the returned Future
 * to the task through setFuture, so the task can later take itself off the schedule. start, stop
 * and getExecutorService are synchronized on the same instance, so the executor field is read and
 * swapped under one lock.
 */
package com.melnodor.liveview.server.core.dashboard.timer;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks on a scheduled pool of LVWebProperties.TIMER_THREAD_POOL_THREAD_COUNT daemon
 * threads, created by start and shut down by stop.
 */
public class TimerServiceImpl implements TimerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimerServiceImpl.class);

    private ScheduledExecutorService executorService;

    @Override
    public synchronized void start() {
        // A second start keeps the running pool instead of creating another one.
        if (executorService != null) {
            return;
        }
        // Counts from 1, so threads are named LVWebTimer-1, LVWebTimer-2 and so on.
        final AtomicInteger threadCount = new AtomicInteger();
        executorService = Executors.newScheduledThreadPool(LVWebProperties.TIMER_THREAD_POOL_THREAD_COUNT, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "LVWebTimer-" + threadCount.incrementAndGet());
                // Daemon threads do not keep the JVM alive if stop is never called.
                thread.setDaemon(true);
                return thread;
            }
        });
        LOGGER.debug("Started timer service with {} threads", LVWebProperties.TIMER_THREAD_POOL_THREAD_COUNT);
    }

    @Override
    public void schedule(ExceptionResistentTimerTask task, long delay, TimeUnit unit) {
        task.setFuture(getExecutorService().schedule(task, delay, unit));
    }

    @Override
    public void scheduleAtFixedRate(ExceptionResistentTimerTask task, long initialDelay, long period, TimeUnit unit) {
        task.setFuture(getExecutorService().scheduleAtFixedRate(task, initialDelay, period, unit));
    }

    @Override
    public void scheduleWithFixedDelay(ExceptionResistentTimerTask task, long initialDelay, long delay, TimeUnit unit) {
        task.setFuture(getExecutorService().scheduleWithFixedDelay(task, initialDelay, delay, unit));
    }

    @Override
    public synchronized void stop() {
        if (executorService != null) {
            // shutdownNow interrupts running tasks and drops pending ones. Resetting the field
            // lets a later start build a fresh pool.
            executorService.shutdownNow();
            executorService = null;
            LOGGER.debug("Stopped timer service");
        }
    }

    private synchronized ScheduledExecutorService getExecutorService() {
        if (executorService == null) {
            throw new IllegalStateException("timer service is not started");
        }
        return executorService;
    }
}
