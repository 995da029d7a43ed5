/*
 * Gives the storage code one shared handle on an embedded H2 database whose class is found by name
 * at run time. getInstance builds the provider once: it tries the first class name and falls back
 * to the second when that class is absent. The constructor resolves the target's getInstance,
 * getConnection and stop methods by reflection. The public methods invoke these on that instance
 * and wrap any failure in StorageException.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class H2DBProvider {
	static final Logger LOGGER = LoggerFactory.getLogger(H2DBProvider.class);

	private static final String EMBEDDED_H2_DB_10_5_CLASSNAME = "com.melnodor.liveview.server.persistence.ldm.h2.EmbeddedH2DB";
	private static final String EMBEDDED_H2_DB_CLASSNAME = "com.melnodor.liveview.server.core.EmbeddedH2DB";

	private static H2DBProvider provider;

	private String embeddedH2DBClazzName;
	private Class<? extends Object> embeddedH2DBClazz;
	private Object embeddedH2DB;
	private Method getConnectionMethod;
	private Method stopMethod;

	/**
	 * getInstance is invoked with a null target, as a static method. getConnection and stop are
	 * looked up once here and reused on every call.
	 */
	private H2DBProvider(String embeddedH2DBClazzName) throws ClassNotFoundException, Exception {
		this.embeddedH2DBClazzName = embeddedH2DBClazzName;
		this.embeddedH2DBClazz = Class.forName(this.embeddedH2DBClazzName);
		LOGGER.warn("Using {}...", embeddedH2DBClazzName);
		final Method getInstanceMethod = embeddedH2DBClazz.getDeclaredMethod("getInstance");
		this.embeddedH2DB = getInstanceMethod.invoke(null);
		this.getConnectionMethod = embeddedH2DBClazz.getDeclaredMethod("getConnection");
		this.stopMethod = embeddedH2DBClazz.getDeclaredMethod("stop");
	}

	public static synchronized H2DBProvider getInstance() throws StorageException {
		try {
			// The method is synchronized, so concurrent first callers build only one provider. If
			// both class names fail, provider stays null and the next call tries again.
			if (provider == null) {
				try {
					provider = new H2DBProvider(EMBEDDED_H2_DB_CLASSNAME);
				} catch (ClassNotFoundException e) {
					provider = new H2DBProvider(EMBEDDED_H2_DB_10_5_CLASSNAME);
				}
			}
			return provider;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	public Connection getConnection() throws StorageException {
		try {
			// A returned object that is not a Connection makes cast throw ClassCastException,
			// which is wrapped like any other failure.
			return Connection.class.cast(getConnectionMethod.invoke(embeddedH2DB));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	public void stop() throws StorageException {
		try {
			stopMethod.invoke(embeddedH2DB);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

}
