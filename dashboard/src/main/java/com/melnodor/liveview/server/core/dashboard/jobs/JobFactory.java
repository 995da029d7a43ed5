/*
 * Discovers job classes at startup and turns a request's string parameters into a ready job
 * instance. start scans this package and its subpackages for JobInfo-annotated Job subclasses,
 * recording each class and its metadata under the annotation's name. createJob then instantiates
 * the named class and, for each parameter in that metadata, converts the supplied string to the
 * setter's type and calls the setter. File parameters are resolved through FileParametersCache
 * from an upload id. start must run before any lookup, since both maps are empty until then.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.models.JobMetaInfo;
import com.melnodor.liveview.server.core.dashboard.models.JobParameterMetaInfo;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

@Component
public class JobFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobFactory.class);

	@Resource
	private FileParametersCache fileParametersCache;
	private Map<String, Class<? extends Job>> jobs = new HashMap<String, Class<? extends Job>>();
	/**
	 * Sorted by name, so getJobMetaInfos lists jobs alphabetically; a second class with the same
	 * name replaces the first in both maps.
	 */
	private Map<String, JobMetaInfo> jobsMetaInfo = new TreeMap<String, JobMetaInfo>();

	// To modify the file parameter to input stream
	public void setFileParametersCache(FileParametersCache fileParametersCache) {
		this.fileParametersCache = fileParametersCache;
	}

	public void start() {
		// false turns off the default component filters, so only the JobInfo filter below decides
		// which classes are candidates.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(
		        false);

		scanner.addIncludeFilter(new AnnotationTypeFilter(JobInfo.class));

		Set<BeanDefinition> candidateJobs = scanner.findCandidateComponents(getClass().getPackage().getName());

		for (BeanDefinition candidateJob : candidateJobs) {
			try {
				Class<?> clazz = Class.forName(candidateJob.getBeanClassName());
				// Annotated classes that do not extend Job are skipped; a class that fails to load
				// or introspect is logged and left out.
				if (Job.class.isAssignableFrom(clazz)) {
					Class<? extends Job> jobClazz = clazz.asSubclass(Job.class);
					JobInfo annotation = jobClazz.getAnnotation(JobInfo.class);
					String name = annotation.name();
					jobs.put(name, jobClazz);
					jobsMetaInfo.put(name, generateMetaInfo(jobClazz));
				}
			} catch (ClassNotFoundException | IntrospectionException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public Job createJob(String name, String remoteHost, Map<String, String> jobParameters) throws IllegalArgumentException {
		Class<? extends Job> jobClass = jobs.get(name);
		if (jobClass == null) {
			throw new IllegalArgumentException("Unknown Job");
		}
		try {
			// newInstance needs an accessible no-argument constructor; its failure is rethrown as
			// IllegalArgumentException.
			Job job = jobClass.newInstance();
			job.setRemoteHost(remoteHost);

			JobMetaInfo jobMetaInfo = getJobMetaInfo(name);

			// Stopping at Object keeps getClass out of the properties.
			BeanInfo beanInfo = Introspector.getBeanInfo(job.getClass(), Object.class, Introspector.USE_ALL_BEANINFO);

			for (JobParameterMetaInfo jobParameter : jobMetaInfo.getParameters().values()) {
				String value = getValue(jobParameters, jobParameter.getName(), jobParameter.isRequired());
				// Null means an optional parameter was not supplied, so its setter is not called
				// and the property keeps whatever the constructor set. A blank optional value is
				// not null and still goes to parse.
				if (value == null) {
					continue;
				}

				PropertyDescriptor descriptor = getDescriptor(beanInfo, jobParameter.getName());

				if (descriptor == null) {
					throw new IllegalArgumentException("Missing " + jobParameter.getName() + " as a property in " + job.getClass());
				}

				if (descriptor.getWriteMethod() == null) {
					throw new IllegalArgumentException("Missing setter for " + jobParameter.getName() + " in " + job.getClass());
				}

				descriptor.getWriteMethod().invoke(job, parse(jobParameter.getName(), descriptor.getPropertyType(), value));
			}

			return job;
		} catch (InstantiationException | IllegalAccessException | IntrospectionException e) {
			throw new IllegalArgumentException("could not create job", e);
		} catch (InvocationTargetException e) {
			// When a setter rejects its value with IllegalArgumentException, that exception is
			// passed on unwrapped, so its own message reaches the caller.
			if (e.getTargetException() instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) e.getTargetException();
			} else {
				throw new IllegalArgumentException("could not create job", e);
			}
		}
	}

	/**
	 * Matches by the JobParameterInfo name on the setter, not by the property name, and returns
	 * the first match.
	 */
	private PropertyDescriptor getDescriptor(BeanInfo beanInfo, String jobParameterName) throws IntrospectionException {

		for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {

			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod != null) {
				JobParameterInfo jobParameterAnnotation = writeMethod.getAnnotation(JobParameterInfo.class);
				if (jobParameterAnnotation != null && jobParameterAnnotation.name().equals(jobParameterName)) {
					return propertyDescriptor;
				}
			}
		}

		return null;
	}

	/**
	 * Only the listed primitive types, String, InputStream and File are accepted; a wrapper such
	 * as Integer falls through to the unknown-type error. Numeric parse failures throw
	 * NumberFormatException, itself an IllegalArgumentException, e.g. "12a" for an int.
	 */
	Object parse(String name, Class<?> type, String value) throws IllegalArgumentException {

		if (type.equals(boolean.class)) {
			// Any text other than "true" in any letter case gives false, so "yes" becomes false.
			return Boolean.parseBoolean(value);
		}

		if (type.equals(long.class)) {
			return Long.parseLong(value);
		}

		if (type.equals(float.class)) {
			return Float.parseFloat(value);
		}

		if (type.equals(int.class)) {
			return Integer.parseInt(value);
		}

		if (type.equals(double.class)) {
			return Double.parseDouble(value);
		}

		if (type.equals(String.class)) {
			return value;
		}

		if (type.equals(InputStream.class)) {
			try {
				// The value is an id returned by FileParametersCache.put; an unknown id becomes an
				// IllegalArgumentException naming the parameter.
				return fileParametersCache.get(value);
			} catch (FileNotFoundException e) {
				throw new IllegalArgumentException("No file uploaded for " + name);
			}
		}
		
		if (type.equals(File.class)) {
			try {
				return fileParametersCache.getAsFile(value);
			} catch (FileNotFoundException e) {
				throw new IllegalArgumentException("No file uploaded for " + name);
			}
		}

		throw new IllegalArgumentException("unknown type [" + type.getTypeName() + "]");
	}

	public String getValue(Map<String, String> parameters, String name, boolean required) throws IllegalArgumentException {

		String value = parameters.get(name);

		// Only required parameters are checked: null gives Missing and whitespace-only gives
		// Invalid. An optional one comes back as is, even when null or blank.
		if (required) {
			if (value == null) {
				throw new IllegalArgumentException("Missing [" + name + "]");
			}

			if (value.trim().length() == 0) {
				throw new IllegalArgumentException("Invalid [" + name + "]");
			}
		}

		return value;
	}

	public JobMetaInfo getJobMetaInfo(String name) {
		return jobsMetaInfo.get(name);
	}

	public Collection<JobMetaInfo> getJobMetaInfos(String nameOrPattern) {
		List<JobMetaInfo> requestedInfo = new LinkedList<>();

		if (nameOrPattern == null || nameOrPattern.trim().length() == 0) {
			requestedInfo.addAll(jobsMetaInfo.values());
		} else {
			// The text is a case-insensitive regular expression that must match the whole name, so
			// "report" matches "Report" but not "DailyReport"; an invalid expression throws
			// PatternSyntaxException.
			Pattern pattern = Pattern.compile(nameOrPattern, Pattern.CASE_INSENSITIVE);
			for (JobMetaInfo jobMetaInfo : jobsMetaInfo.values()) {
				if (pattern.matcher(jobMetaInfo.getName()).matches()) {
					requestedInfo.add(jobMetaInfo);
				}
			}
		}

		return requestedInfo;
	}

	private JobMetaInfo generateMetaInfo(Class<? extends Job> job) throws IntrospectionException {
		JobInfo jobInfoAnnotation = job.getAnnotation(JobInfo.class);
		MediaType[] outputMediaTypes = new MediaType[jobInfoAnnotation.produces().length];
		int i = 0;
		for (String supportMediaType : jobInfoAnnotation.produces()) {
			// Each produces entry is parsed as a media type string such as application/json.
			outputMediaTypes[i++] = MediaType.valueOf(supportMediaType);
		}

		JobMetaInfo jobMetaInfo = new JobMetaInfo(jobInfoAnnotation.name(), jobInfoAnnotation.displayName(), jobInfoAnnotation.description(),
		        outputMediaTypes);

		BeanInfo jobBeanInfo = Introspector.getBeanInfo(job, Object.class, Introspector.USE_ALL_BEANINFO);

		PropertyDescriptor[] propertyDescriptors = jobBeanInfo.getPropertyDescriptors();

		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {

			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod == null) {
				continue;
			}

			JobParameterInfo jobParameterAnnotation = writeMethod.getAnnotation(JobParameterInfo.class);
			// Only setters carrying JobParameterInfo become parameters; the type is recorded by
			// class name, e.g. "int" or "java.io.InputStream".
			if (jobParameterAnnotation != null) {
				jobMetaInfo.addParameter(new JobParameterMetaInfo(jobParameterAnnotation.name(), jobParameterAnnotation.description(), propertyDescriptor
				        .getPropertyType().getName(), jobParameterAnnotation.required()));
			}
		}

		return jobMetaInfo;
	}

	public void stop() {

	}
}
