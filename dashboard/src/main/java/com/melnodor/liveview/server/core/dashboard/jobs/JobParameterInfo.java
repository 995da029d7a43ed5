/*
 * Marks a job's setter as a named input parameter; it is read at runtime by reflection to build
 * metadata and to inject request values.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JobParameterInfo {
	public String name();

	public String description();

	public boolean required() default false;
}
