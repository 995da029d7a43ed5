/*
 * Meets the progress-monitor contract while recording nothing: every task it creates is a NullTask
 * with no name and an indefinite total, and its hooks do nothing, so the base class still enforces
 * the task stack order but no output or progress results.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

public class NullJobProgressMonitor extends JobProgressMonitor {

    /**************************************************************************
     *
     * General
     */
    @Override
    protected Task createTask(String name, int total) {
        return new NullTask();
    }

    @Override
    protected Task createChildTask(String name, int total) {
        return new NullTask();
    }

    /**************************************************************************
     *
     * Internal
     */
    private class NullTask extends Task {

        NullTask() {
            super(null, INDEFINITE);
        }

        @Override
        public void handleWorked(String message, double work) {}

        @Override
        public void handleDone(String message) {}

        @Override
        public void handleErrored(String message, Throwable exception) {}

    }

}
