package com.melnodor.liveview.server.core.dashboard.client;

/**
 * Webresource client with all the necessary information to invoke an REST call on the LiveView Webserver
 * 
 */
public interface LiveViewWebResource {

	/**
	 * Set the output format
	 * 
	 * @param format
	 *            json/xml
	 * @return
	 */
	LiveViewWebResource accept(String format);

	/**
	 * Set the query param for the httpMethod
	 * 
	 * @param key
	 *            param key
	 * @param value
	 *            param value
	 * @return
	 */
	LiveViewWebResource queryParam(String key, String value);

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#get()
	 */
	<T> T get(Class<T> responseType);

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#delete()
	 */
	<T> T delete(Class<T> responseType);

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#delete()
	 */
	void delete();

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#post()
	 */
	<T> T post(Object payload, Class<T> responseType);

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#put()
	 */
	<T> T put(Object payload, Class<T> responseType);

	/**
	 * @see javax.ws.rs.client.Invocation.Builder#put()
	 */
	void put(Object payload);

}
