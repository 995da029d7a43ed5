/*
 * Tracks a job's progress as a stack of tasks, with the main task at the bottom and nested child
 * tasks above it; subclasses supply the concrete tasks through createTask, createChildTask and the
 * Task handle hooks. The main task must be begun first and only once. Child tasks are pushed on
 * top and must be finished innermost first, because Task.done refuses a task that is not on top.
 * done unwinds the whole stack, while errored pops every task and records that the job failed.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

public abstract class JobProgressMonitor {
    /**
     * Sentinel for an unknown total or amount of work; as an int compared with double totals it
     * widens exactly, so total == INDEFINITE still matches after being stored in Task.
     */
    public static final int INDEFINITE = Integer.MIN_VALUE;

    /**
     * The bottom entry is the main task and the top entry is the task that is currently active.
     */
    private Stack<Task> tasks = new Stack<>();
    private boolean errored;

    public Task beginTask(String name) {
        return beginTask(name, INDEFINITE);
    }

    public Task beginTask(String name, int total) {
        // A second main task is refused while any task is open; once done or errored has emptied
        // the stack, a new main task can begin.
        if (!tasks.isEmpty()) throw new IllegalStateException("Main task already created");
        return tasks.push(createTask(name, total));
    }

    protected abstract Task createTask(String name, int total);

    public Task beginChildTask(String name) {
        return beginChildTask(name, INDEFINITE);
    }

    public Task beginChildTask(String name, int total) {
        if (tasks.isEmpty()) throw new IllegalStateException("Main task not created");
        return tasks.push(createChildTask(name, total));
    }

    protected abstract Task createChildTask(String name, int total);

    public void done(String message) {
        if (!tasks.isEmpty()) {
            // Task.done removes the task from the stack itself
            while (tasks.size() > 1) {
                // Each done(null) pops the top child, so the loop stops when only the main task
                // remains; child tasks get no message and only the main task receives the
                // caller's.
                Task task = tasks.peek();
                task.done(null);
            }
            Task task = tasks.peek();
            task.done(message);
        }
    }

    public void errored(String message) {
        errored = true;
        errored(message, null);
    }

    public boolean hasErrored() {
        return errored;
    }

    public void errored(String message, Throwable ex) {
        errored = true;
        // The innermost task receives the error; all remaining tasks are marked as errored without details
        if (!tasks.isEmpty()) {
            // The task is popped before its handler runs, so it is already off the stack during
            // handleErrored.
            Task task = tasks.pop();
            task.errored(message, ex);
        }
        // Task.errored does not pop, so the monitor pops here; after this loop the stack is empty.
        while (!tasks.isEmpty()) {
            Task task = tasks.pop();
            task.errored(null, null);
        }
    }

    /**
     * Returns a copy of the tasks above the main one, from bottom to top; it needs at least the
     * main task on the stack, because subList(1, 0) throws on an empty stack.
     */
    protected Collection<Task> getChildTasks() {
        return new ArrayList<>(tasks.subList(1, tasks.size()));
    }

    /**************************************************************************
     *
     * Task
     */
    public abstract class Task {

        protected String name;
        protected double total;

        protected Task(String name, double total) {
            this.name = name;
            this.total = total;
        }

        public double getTotal() {
            return total;
        }

        public void worked(String message) {
            handleWorked(message, INDEFINITE);
        }

        public void worked(String message, double work) {
            handleWorked(message, work);
        }

        protected abstract void handleWorked(String message, double work);

        public void done(String message) {
            try {
                // The top check runs before handleDone, so the handler still sees this task on the
                // stack and counts it among the child tasks.
                if (tasks.peek() != this)
                    throw new IllegalStateException();
                handleDone(message);
            } finally {
                // Runs in finally, so the top entry is removed even when handleDone throws; a
                // task that is not on top leaves the stack as it is.
                if (tasks.peek() == this)
                    tasks.pop();
            }
        }

        protected abstract void handleDone(String message);

        public void errored(String message, Throwable ex) {
            handleErrored(message, ex);
        }

        protected abstract void handleErrored(String message, Throwable ex);

    }

}
