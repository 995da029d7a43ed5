package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.core.MediaType;

/**
 * Kept at runtime and placed on Job classes, where JobFactory finds them by a classpath scan.
 * produces lists the media types the job's JobOutput can be read as; jobs that leave it out
 * return their result as an object to be read as JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobInfo {
	public String name();

	public String displayName();

	public String description();

	public String[] produces() default { MediaType.APPLICATION_JSON };
}
