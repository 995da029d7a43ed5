/*
 * Test job with two modes chosen by its parameters. It can echo a message a set number of times
 * with a pause between copies, or sleep and then throw an exception named by class. run uses the
 * echo mode when both message and repeat are set, and the exception mode when only exception is
 * set. Any other combination is rejected with an IllegalArgumentException naming what is missing.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.SimpleJobOutput;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(name = "echo",
         displayName = "Echo",
         description = "Echoes the message for a configured number of times with a configured delay" +
                       " between each echo")
public class EchoJob extends Job {
    private String message, exception;
    /**
     * Boxed so that null means the parameter was not supplied; run relies on this to pick a mode.
     */
    private Integer repeat;
    private Long delay;

    @JobParameterInfo(name = "message",
                      description = "Message to be echoed back")
    public void setMessage(String message) {
        this.message = message;
    }

    @JobParameterInfo(name = "repeat",
                      description = "How many times to repeat the message?")
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    @JobParameterInfo(name = "delay",
                      description = "Delay between each repeat",
                      required = true)
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @JobParameterInfo(name = "exception",
                      description = "Exception to be thrown")
    public void setException(String exception) {
        this.exception = exception;
    }

    @Override
    protected JobOutput run(Subject subject)
            throws IllegalArgumentException, UnauthorizedException, JobException {
        if ((this.message != null) && (this.repeat != null)) {
            try {
                List<String> messages = new ArrayList<>(this.repeat);
                int count = 1;
                JobProgressMonitor.Task task = progressMonitor.beginTask("Echo", this.repeat);
                // Produces repeat copies with repeat - 1 sleeps. For repeat 3 and delay 100,
                // messages are added at count 1, 2 and 3, and sleeps follow only the first two,
                // about 200 ms in all. A repeat of 0 or less skips the loop and returns an empty
                // list.
                while (count <= this.repeat) {
                    // The regex \$user matches the literal text $user, which is replaced by the
                    // caller's principal in both the returned message and the progress message.
                    messages.add(this.message.replaceAll("\\$user",
                                                         subject.getPrincipal().toString()));
                    task.worked(this.message.replaceAll("\\$user",
                                                         subject.getPrincipal().toString()), 1);
                    count++;
                    if (count <= this.repeat) {
                        // Reported with 0 units of work, so only echoed messages advance the
                        // task's total of repeat units.
                        task.worked("Sleeping for " + this.delay + " msec(s)...", 0);
                        Thread.sleep(this.delay);
                    }
                }
                return new SimpleJobOutput("Echo", messages);
            } catch (InterruptedException e) {
                throw new JobException(e);
            }
        } else if (this.exception != null) {
            try {
                // The delay comes before the exception, so it also sets how long this mode runs
                // before failing.
                Thread.sleep(this.delay);
                Class<?> exClazz = Class.forName(this.exception);
                // Order matters: IllegalArgumentException and UnauthorizedException both extend
                // RuntimeException, so they are checked before the generic RuntimeException
                // branch. For these matches a new instance of the checked base type is thrown, not
                // the named subclass.
                if (IllegalArgumentException.class.isAssignableFrom(exClazz)) {
                    throw new IllegalArgumentException();
                } else if (UnauthorizedException.class.isAssignableFrom(exClazz)) {
                    throw new UnauthorizedException();
                } else if (JobException.class.isAssignableFrom(exClazz)) {
                    throw new JobException();
                } else if (RuntimeException.class.isAssignableFrom(exClazz)) {
                    // Any other runtime exception is created through its no-argument constructor
                    // and thrown as is.
                    throw (RuntimeException) exClazz.newInstance();
                } else {
                    // Any other class is created the same way and wrapped, since run declares only
                    // JobException among checked exceptions.
                    throw new JobException((Throwable) exClazz.newInstance());
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                    InterruptedException e) {
                // An unknown class name, a class that cannot be instantiated, or an interrupted
                // sleep becomes a JobException.
                throw new JobException(e);
            }
        } else {
            // Reached when message and repeat are not both set and exception is null.
            if (this.message != null && this.repeat == null) {
                throw new IllegalArgumentException("Missing repeat");
            } else if (this.message == null && this.repeat != null) {
                throw new IllegalArgumentException("Missing message");
            } else {
                // Holds because the branch above takes every non-null exception.
                assert this.exception == null;
                throw new IllegalArgumentException("Missing exception");
            }
        }

    }
}
