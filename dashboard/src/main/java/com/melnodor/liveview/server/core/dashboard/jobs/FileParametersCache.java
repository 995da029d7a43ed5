/*
 * Stores uploaded job input files as temporary files under random ids, so a job parameter can name
 * an upload by id and later be handed the file or a stream over it. A bounded, recently-used map
 * holds each file's display name, content type and location. When an entry is dropped to keep
 * within JOBS_FILE_PARAM_CACHE_SIZE, or is removed, its file is deleted too, and stop deletes all
 * that remain.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.utils.LRUHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The file parameter for a job cannot be sent to the job directly. Instead, we upload the file and
 * hold on to it so the user can later reference without knowing where this is stored in LV servers
 * 
 */
public class FileParametersCache {

	private LRUHashMap<String, FileDetails> files = new LRUHashMap<String, FileDetails>(LVWebProperties.JOBS_FILE_PARAM_CACHE_SIZE) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, FileDetails> eldest) {
			// an evicted entry's file has no other handle, so it is deleted with it
			boolean evicted = super.removeEldestEntry(eldest);
			if (evicted) {
				eldest.getValue().file.delete();
			}
			return evicted;
		}
	};

	public void start() {

	}

	public String put(String name, String contentType, InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		// deleteOnExit is a fallback, so the temp file is still removed when the JVM exits if no
		// eviction or removal has deleted it first.
		File file = File.createTempFile("lvweb", "file");
		file.deleteOnExit();
		// Copies in 1024-byte chunks until read returns -1; the input stream is not closed here,
		// so closing it stays with the caller. If the copy fails, the partial file is deleted and
		// the error rethrown before any id exists.
		try (FileOutputStream fos = new FileOutputStream(file);) {
			int read = inputStream.read(buffer);
			while (read != -1) {
				fos.write(buffer, 0, read);
				read = inputStream.read(buffer);
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		}

		String guid = UUID.randomUUID().toString();
		files.put(guid, new FileDetails(name, contentType, file));
		return guid;
	}

	public InputStream get(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		// Each call opens a new stream that the caller must close.
		return new FileInputStream(fileDtls.file);
	}
	
	public File getAsFile(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		// Hands out the cached file itself, which is deleted when its entry is removed or evicted.
		return fileDtls.file;

	}

	public boolean remove(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		files.remove(id);
		return fileDtls.file.delete();
	}

	public String getName(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		return fileDtls.name;
	}

	public String getContentType(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		return fileDtls.contentType;
	}

	public long getSize(String id) throws FileNotFoundException {
		FileDetails fileDtls = files.get(id);
		if (fileDtls == null) {
			throw new FileNotFoundException();
		}
		return fileDtls.file.length();
	}

	public void stop() {
		clear();
	}

	public void clear() {
		// Iterates a copy of the keys because remove changes the map. A key that is gone before
		// its turn only makes remove throw, and that is ignored.
		List<String> clone = new LinkedList<String>(files.keySet());
		for (String id : clone) {
			try {
				remove(id);
			} catch (FileNotFoundException e) {
				
			}
		}
	}

	private class FileDetails {
		private String name;
		private String contentType;
		private File file;

		private FileDetails(String name, String contentType, File file) {
			this.name = name;
			this.contentType = contentType;
			this.file = file;
		}

	}
}
