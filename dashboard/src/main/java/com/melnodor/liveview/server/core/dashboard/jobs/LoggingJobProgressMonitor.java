/*
 * Turns task progress into a list of JobLog entries, optional SLF4J log lines and an overall
 * completion fraction for the job. Each TaskImpl appends to the shared log list and, when its
 * total is known, accumulates completed work. A child task's work is also scaled into the main
 * task's completed work, and updateJobProgress derives the job fraction from the main task alone.
 * Once a task with an indefinite total is created, progress becomes null and job-level progress is
 * no longer computed for this monitor.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.models.JobLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class LoggingJobProgressMonitor extends JobProgressMonitor {

    private List<JobLog> logs = new LinkedList<>();
    /**
     * Completed fraction of the main task; null means progress is unknown because some task had no
     * total, and nothing shown sets it back from null.
     */
    private Double progress = 0d;
    /**
     * Set by createTask; child task arithmetic writes into it, which relies on the base class
     * having created the main task first.
     */
    private TaskImpl mainTask;
    private Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public List<JobLog> getLogs() {
        // Returns a copy, so callers can iterate over it while tasks keep appending.
        return new LinkedList<>(logs);
    }

    public Double getProgress() {
        return progress;
    }

    /**************************************************************************
     *
     * General
     */
    @Override
    protected Task createTask(String name, int total) {
        if (total == INDEFINITE)
            progress = null;
        return mainTask = new TaskImpl(name, total);
    }

    @Override
    protected Task createChildTask(String name, int total) {
        if (total == INDEFINITE)
            progress = null;
        return new TaskImpl(name, total);
    }

    protected void updateJobProgress() {
        if (progress != null) {
            // Example: main total 100 with 20 units completed gives 0.2, which is logged as 20.0%.
            progress = mainTask.completedWork / mainTask.total;
            if (logger != null)
                logger.info("[" + mainTask.name + "][" + mainTask.completedWork + "/" + mainTask.total + "]" + progress * 100 + "%");
        }
    }

    /**************************************************************************
     *
     * Internal
     */
    private class TaskImpl extends Task {

        private double completedWork = 0;
        /**
         * Per-task fraction used only for this task's log output; it shadows the monitor's
         * job-level progress field.
         */
        private double progress;

        TaskImpl(String name, double total) {
            super(name, total);
            if (this.name != null) {
                // Every named task starts with an entry that has an empty message, marking where
                // its log lines begin.
                logs.add(new JobLog(this.name, ""));
            }
        }

        @Override
        public void handleWorked(String message, double work) {

            StringBuilder progressOutput = new StringBuilder("--/--(--%)");
            // Work is counted only when both the task total and the amount are known;
            // worked(message) with no amount passes INDEFINITE, so it only logs.
            if (total == INDEFINITE || work == INDEFINITE) {
                //cannot increase progress
            } else {
                computeProgress(work);
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }

            if (message != null) {
                // Only messages go into the JobLog list; calls that report progress alone reach
                // just the logger.
                logs.add(new JobLog(name, message));
                if (logger != null)
                    logger.info("[{}][{}] {}", name, progressOutput, message);
            } else {
                if (logger != null)
                    logger.info("[{}][{}]", name, progressOutput);
            }
        }

        private void computeProgress(double work) {
            this.completedWork += work;
            this.progress = completedWork / total;

            // A child's work is scaled into the main task by that child's share of all open child
            // totals.
            if (this != mainTask) {
                double totalChildWork = 0;
                for (Task task : getChildTasks())
                    totalChildWork += task.getTotal();
                // Example: main total 100 and open child totals 50 and 150; 30 units on the 150
                // child give contribution 150/200 = 0.75 and add 30/150*100*0.75 = 15 to the main
                // task's completed work.
                double contribution = total / totalChildWork;

                mainTask.completedWork += work / total * 100 * contribution;
            }
            // Runs for the main task and for child tasks, so the job fraction is refreshed after
            // every counted step.
            updateJobProgress();
        }

        @Override
        public void handleDone(String message) {
            StringBuilder progressOutput = new StringBuilder("--/--(--%)");
            // Finishing credits whatever work is left, so a task with 40 of 50 done gets 10 more
            // units and ends at 100%; an indefinite or already complete task adds nothing.
            if (total == INDEFINITE || total == completedWork) {
                //cannot increase progress
            } else {
                computeProgress(total - completedWork);
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }

            if (message != null) {
                logs.add(new JobLog(name, message));
                if (logger != null)
                    logger.info("[{}][{}] {}", name, progressOutput, message);
            } else {
                if (logger != null)
                    logger.info("[{}][{}]", name, progressOutput);
            }
        }

        @Override
        public void handleErrored(String message, Throwable exception) {
            StringBuilder progressOutput = new StringBuilder("\u221E/\u221E](NaN%)");
            // An errored task is also credited with its remaining work before the failure is
            // recorded.
            if (total == INDEFINITE || total == completedWork) {
                //cannot increase progress
            } else {
                computeProgress(total - completedWork);
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }

            String details = null;
            if (exception != null) {
                // The stack trace is captured as text through a PrintStream into memory, so it can
                // be stored in the JobLog and passed to the logger.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                exception.printStackTrace(new PrintStream(outputStream));
                details = outputStream.toString();
            }

            // An ERROR entry is added even when both the message and the exception are null.
            logs.add(new JobLog(name, JobLog.TYPE.ERROR, message, details));
            if (logger != null)
                if (message == null)
                    logger.info("[{}][{}] {}", name, progressOutput, details);
                else
                    logger.info("[{}][{}] {} {}", name, progressOutput, message, details);
        }

    }

}
