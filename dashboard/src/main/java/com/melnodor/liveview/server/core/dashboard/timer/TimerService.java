/*
 * Declares a scheduler with start and stop for ExceptionResistentTimerTask jobs: one run after a
 * delay, or repeated at a fixed rate or with a fixed delay, each with its own TimeUnit.
 */
package com.melnodor.liveview.server.core.dashboard.timer;

import java.util.concurrent.TimeUnit;

public interface TimerService {

    void start();

    void schedule(ExceptionResistentTimerTask task, long delay, TimeUnit unit);

    void scheduleAtFixedRate(ExceptionResistentTimerTask task, long
            initialDelay, long period, TimeUnit unit);

    void scheduleWithFixedDelay(ExceptionResistentTimerTask task, long
            initialDelay, long delay, TimeUnit unit);

    void stop();
}
