/*
 * Backs a plugin with a JAR file. Validation proves the file opens as a jar and caches its URL,
 * which later lookups build "jar:" URLs from. Each lookup or listing reopens the jar and closes it
 * before returning, and listings are collected eagerly.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * JAR-backed plugin
 * 
 * 
 */
public class PluginAsJar extends Plugin {

	/**
	 * The jar's external URL, set in validate only after the jar opens, and used by
	 * getContentsURL.
	 */
	private String sourceURL;

	PluginAsJar(Logger logger, ContributionFinder contributionFinder, String sourcePath) throws InvalidPluginException, EmptyPluginException, IOException {
		super(logger, contributionFinder, sourcePath);

	}

	@Override
	public boolean isSourceInSyncWithName() {
		// The file name must be the plugin name plus ".jar", e.g. plugin "charts" needs
		// "charts.jar".
		return source.getName().equals(getName() + ".jar");
	}

	@Override
	protected void validate() throws InvalidPluginException, EmptyPluginException, IOException {
		// Opening the file only tests that it is a readable jar. Any failure becomes
		// InvalidPluginException before super.validate runs.
		try (JarFile sourceAsJar = new JarFile(source)) {
			sourceURL = source.toURI().toURL().toExternalForm();
		} catch (IOException e) {
			throw new InvalidPluginException(String.format("cannot read %s as a jar", getSource()));
		}
		super.validate();
	}

	@Override
	public URL getContentsURL(String name) throws MalformedURLException, IOException {
		try (JarFile sourceAsJar = new JarFile(source);) {
			JarEntry entry = sourceAsJar.getJarEntry(name);
			if (entry == null) {
				return null;
			}

			// Source "/p/a.jar" and name "css/a.css" give "jar:file:/p/a.jar!/css/a.css".
			return new URL(String.format("jar:%s!/%s", sourceURL, name));
		}
	}

	@Override
	public Iterator<PluginItem> getChildren(String name) throws IOException {
		try (JarFile sourceAsJar = new JarFile(source);) {
			// A null name means the root. Since every entry starts with "", only top-level entries
			// survive the filter below.
			name = name == null ? "" : name+"/";
			List<PluginItem> children =  new LinkedList<PluginItem>();
			Enumeration<JarEntry> entries = sourceAsJar.entries();
			while(entries.hasMoreElements()) {
				JarEntry jarEntry = entries.nextElement();
				String entryName = jarEntry.getName();
				// Skips the directory entry for the requested name itself.
				if(entryName.equals(name)) {
					continue;
				}
				if(!entryName.startsWith(name)) {
					continue;
				}
				entryName = entryName.substring(name.length());
				int i = entryName.indexOf("/");
				// With name "css/": "css/a.css" becomes "a.css" and is kept, and "css/img/"
				// becomes "img/" and is kept. "css/img/a.png" becomes "img/a.png" and is skipped
				// because it does not end with "/".
				if(i!=-1 && ( i != entryName.lastIndexOf("/") || !entryName.endsWith("/"))) {
					//it is not the immediate descendent of the requested name
					continue;
				}
				// most jar entries carry no creation time
				FileTime creationTime = jarEntry.getCreationTime();
				// Removing "/" turns a directory entry like "img/" into the child name "img".
				children.add(new PluginItem(name, entryName.replaceAll("/", ""), jarEntry.isDirectory(), creationTime == null ? -1L : creationTime.toMillis(), jarEntry.getLastModifiedTime().toMillis()));
			}
			return children.iterator();
		}
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JARPlugin[name=");
		builder.append(getName());
		builder.append("]");
		return builder.toString();
	}

}
