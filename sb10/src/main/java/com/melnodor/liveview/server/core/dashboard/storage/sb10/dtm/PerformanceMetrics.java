/*
 * Counts completed measurements and adds up their elapsed wall-clock milliseconds under a name. A
 * caller gets a Measurement, calls start and then stop; stop adds one to the count and the
 * duration to the total. Both counters are atomic, so measurements on different threads can report
 * to one instance. Each measurement keeps its own start time.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import java.util.concurrent.atomic.AtomicLong;

class PerformanceMetrics {
    private String name;
    private AtomicLong count;
    private AtomicLong cumulativeTime;

    PerformanceMetrics(String name) {
        this.name = name;
        this.count = new AtomicLong(0);
        this.cumulativeTime = new AtomicLong(0);
    }

    Measurement createMeasurement() {
        return new Measurement() {
            private long startTime;

            @Override
            public void start() {
                this.startTime = System.currentTimeMillis();
            }

            @Override
            public void stop() {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                count.incrementAndGet();
                cumulativeTime.addAndGet(duration);
            }
        };
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count.get();
    }

    public Double getAverage() {
        // A zero total returns 0.0, which avoids 0/0 before anything is recorded. Example:
        // durations of 10, 20 and 30 ms give 60 / 3 = 20.0.
        if (this.cumulativeTime.get() == 0) {
            return 0.0;
        }

        return this.cumulativeTime.doubleValue() / this.count.get();
    }

    interface Measurement {
        void start();

        void stop();
    }
}
