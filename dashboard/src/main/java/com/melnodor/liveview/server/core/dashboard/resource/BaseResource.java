/*
 * Gives REST resources their logger, the metadata service and store factory, and helpers for the
 * current Shiro subject and for error bodies. Both services come from @Resource injection or, when
 * the object is built directly, from the three-argument constructor.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;

public abstract class BaseResource {
	protected Logger logger;

	@Resource
	protected MetaDataService metaDataService;

	@Resource
	protected PersistentStoreFactory storeFactory;

	protected BaseResource(Logger logger) {
		this.logger = logger;
	}

	protected BaseResource(Logger logger, PersistentStoreFactory storeFactory, MetaDataService metaDataService) {
		this.logger = logger;
		this.metaDataService = metaDataService;
		this.storeFactory = storeFactory;
	}

	/**
	 * Generates a {@link Map} containing supplied message and PrintStackTrace on the exception
	 * 
	 * @param message
	 * @param exception
	 * @return
	 */
	protected Map<String, String> toMap(String message, Exception exception) {
		// LinkedHashMap keeps message ahead of exception in the output, and a null argument leaves
		// out its key, so toMap(null, null) gives an empty map.
		LinkedHashMap<String, String> map = new LinkedHashMap<>();

		if (message != null) {
			map.put("message", message);
		}

		if (exception != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			exception.printStackTrace(new PrintStream(outputStream));
			map.put("exception", outputStream.toString());
		}

		return map;
	}

	/**
	 * Returns the subject Shiro binds to the calling thread, so the result depends on the request
	 * being served.
	 */
	protected Subject getSubject() {
		return SecurityUtils.getSubject();
	}

	protected org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		return SecurityUtils.getSecurityManager();
	}

	protected Identity getIdentity() {
		return IdentityFactory.getIdentity(getSubject());
	}

	/**
	 * getSession(false) creates no session, so this needs the subject to have one already.
	 */
	protected Serializable getSessionId() {
		return getSubject().getSession(false).getId();
	}

}
