// Stand-in for the host server's class com.melnodor.liveview.util.zip.ZipUtils: adds the files
// under a directory to a zip stream.
package com.melnodor.liveview.util.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Adds every file and folder under dir, recursively, to out. Entry names are the paths relative
     * to dir with '/' separators (folders end in '/'), preceded by prefix when it is not null.
     * When filter is not null, only the files and folders it accepts are added. dir itself is not
     * an entry. The stream is neither finished nor closed.
     */
    public static void addDirectoryToZipOutputStream(File dir, ZipOutputStream out, String prefix, FileFilter filter)
            throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException(dir + " is not a directory");
        }
        add(dir, out, prefix == null ? "" : prefix, filter);
    }

    private static void add(File dir, ZipOutputStream out, String path, FileFilter filter) throws IOException {
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (files == null) {
            throw new IOException("could not list " + dir);
        }
        // Sorted by name, so the same folder gives the same entry order.
        Arrays.sort(files);
        for (File file : files) {
            String name = path + file.getName();
            if (file.isDirectory()) {
                ZipEntry entry = new ZipEntry(name + "/");
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                out.closeEntry();
                add(file, out, name + "/", filter);
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
