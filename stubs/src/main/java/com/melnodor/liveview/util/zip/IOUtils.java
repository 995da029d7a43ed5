// Stand-in for the host server's class com.melnodor.liveview.util.zip.IOUtils: deletes files and
// folder trees.
package com.melnodor.liveview.util.zip;

import java.io.File;

public class IOUtils {

    /**
     * Deletes file, or a folder with everything under it. Symbolic links are deleted, not followed.
     * A null or missing file is ignored.
     *
     * @return true if nothing is left at that path
     */
    public static boolean deleteFileOrDirectory(File file) {
        if (file == null) {
            return true;
        }
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrDirectory(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }
}
