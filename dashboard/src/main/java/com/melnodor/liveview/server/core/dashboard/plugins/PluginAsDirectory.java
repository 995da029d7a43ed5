/*
 * Backs a plugin with a plain directory. Names are resolved under source and must pass a canonical
 * containment check, exist, and be readable. Lookups return a file URL or null, and listings
 * return PluginItem records or an empty iterator.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * directory -backed plugin
 * 
 * 
 */
public class PluginAsDirectory extends Plugin {

	PluginAsDirectory(Logger logger, ContributionFinder contributionFinder, String sourcePath) throws InvalidPluginException, EmptyPluginException, IOException {
		super(logger, contributionFinder, sourcePath);
	}

	@Override
	public boolean isSourceInSyncWithName() {
		// The directory's own name must equal the plugin name exactly, with no suffix.
		return source.getName().equals(getName());
	}

	@Override
	public URL getContentsURL(String name) throws MalformedURLException, IOException {
		File child = new File(source, name);
		// Names such as "../other" canonicalize outside source, so they yield null rather than a
		// file from elsewhere.
		if(!isWithinSource(child)) {
			return null;
		}
		if(!child.exists()) {
			return null;
		}
		if(!child.canRead()) {
			return null;
		}
		return child.toURI().toURL();
	}

	@Override
	public Iterator<PluginItem> getChildren(final String name) throws IOException {
		// A null name lists the source root itself.
		File root =  name == null ? source : new File(source, name);
		if(!isWithinSource(root)) {
			return Collections.emptyIterator();
		}
		if(!root.exists()) {
			return Collections.emptyIterator();
		}
		if(!root.canRead()) {
			return Collections.emptyIterator();
		}
		final File[] files = root.listFiles();
		// not a directory or listing failed
		if(files == null) {
			return Collections.emptyIterator();
		}
		// Attributes are read lazily on each next() call, not when the listing is taken.
		return new Iterator<PluginItem>() {
			Iterator<File> iterator = Arrays.asList(files).iterator();

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public PluginItem next() {
				File next = iterator.next();
				try {
					BasicFileAttributes fileAttributes = Files.readAttributes(next.toPath(), BasicFileAttributes.class);
					return new PluginItem(name, next.getName(),next.isDirectory(), fileAttributes.creationTime().toMillis(), fileAttributes.lastModifiedTime().toMillis());
				} catch(IOException x) {
					// If attributes cannot be read, creation time becomes -1 and File.lastModified
					// supplies the modification time, which is 0 when the file is gone.
					return new PluginItem(name, next.getName(),next.isDirectory(), -1L, next.lastModified());
				}
			}
		};
	}
	private boolean isWithinSource(File file) throws IOException {
		// Path.startsWith compares whole name components, so "/p/ab" is not inside "/p/a".
		// Canonicalizing both sides resolves ".." and symbolic links first.
		return file.getCanonicalFile().toPath().startsWith(source.getCanonicalFile().toPath());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DirectoryPlugin[name=");
		builder.append(getName());
		builder.append("]");
		return builder.toString();
	}

}
