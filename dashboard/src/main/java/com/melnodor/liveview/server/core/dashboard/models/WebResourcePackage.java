/*
 * Holds two arrays of strings, core and addons, as a JSON bean whose null arrays are left out of
 * the output; the arrays are stored and returned by reference, without copying.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WebResourcePackage {
	private String[] core;
	private String[] addons;
	
	public final String[] getCore() {
		return core;
	}
	public final void setCore(String[] core) {
		this.core = core;
	}
	public final String[] getAddons() {
		return addons;
	}
	public final void setAddons(String[] addons) {
		this.addons = addons;
	}
	
}
