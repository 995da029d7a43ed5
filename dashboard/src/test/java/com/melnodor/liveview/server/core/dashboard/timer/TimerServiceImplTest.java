/*
 * Checks that a task that throws on its first run is logged and keeps its fixed-delay schedule,
 * and that cancelling it stops further runs. Standard error is redirected into a buffer for the
 * log check. It is restored, and the timer stopped, in finally.
 */
package com.melnodor.liveview.server.core.dashboard.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TimerServiceImplTest {

    @Test
    void aFailedRunIsLoggedAndTheScheduleGoesOnUntilCancelled() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Auto-flush makes written text reach the buffer at once, so the message check below can
        // read it.
        System.setErr(new PrintStream(log, true));
        TimerServiceImpl timer = new TimerServiceImpl();
        timer.start();
        try {
            AtomicInteger runs = new AtomicInteger();
            ExceptionResistentTimerTask task = new ExceptionResistentTimerTask("counter", LoggerFactory.getLogger("test"), false) {
                @Override
                protected void doRun() {
                    // Only the first run throws; later runs just count.
                    if (runs.incrementAndGet() == 1) throw new IllegalStateException("boom");
                }
            };
            timer.scheduleWithFixedDelay(task, 0, 10, TimeUnit.MILLISECONDS);
            // Polls at most 100 times, every 10 ms, about one second, until three runs are seen.
            for (int i = 0; i < 100 && runs.get() < 3; i++) Thread.sleep(10);
            assertTrue(runs.get() >= 3);
            // The expected text joins the task name with the exception message.
            assertTrue(log.toString().contains("counter failed: boom"), log.toString());

            task.cancel();
            // The pause lets a run already under way finish before sampling; the next 100 ms, ten
            // delay periods, must add no run.
            Thread.sleep(30);
            int cancelledAt = runs.get();
            Thread.sleep(100);
            assertEquals(cancelledAt, runs.get());
        } finally {
            timer.stop();
            System.setErr(err);
        }
    }
}
