package com.melnodor.liveview.server.core.dashboard.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Utility class to easily perform file IO.
 */
public class FileUtils {

    /**
     * Copies a file. If the destination exists, it is overwritten.
     * In case the source is a directory, this method will create the destination if does not exist,
     * otherwise it will replace its content.
     *
     * @param src source path
     * @param target target path
     * @throws FileNotFoundException if source does not exist
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static void copy(Path src, Path target) throws FileNotFoundException, IOException {
        // A missing source fails before the target is touched.
        if (!Files.exists(src)) {
            throw new FileNotFoundException(src.toAbsolutePath().toString());
        }
        if (!Files.isDirectory(src)) {
            // A file is not copied into an existing directory; the call fails instead.
            if (Files.isDirectory(target)) {
                throw new IOException("cannot copy " + src.toAbsolutePath().toString() +
                        " to " + target.toAbsolutePath().toString());
            } else {
                Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            // A directory cannot replace an existing regular file.
            if (Files.exists(target) && !Files.isDirectory(target)) {
                throw new IOException("cannot copy " + src.toAbsolutePath().toString() +
                        " to " + target.toAbsolutePath().toString());
            }
            if (!Files.exists(target)) {
                Files.createDirectories(target);
            } else {
                // The existing target directory is emptied first, so files not present in src do
                // not remain. The directory itself is kept.
                FileUtils.deleteChildren(target);
            }
            Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Maps each source path under target. For example, src /a and dir /a/b/c give
                    // target/b/c.
                    Path targetChildDir = target.resolve(src.relativize(dir));
                    // The root maps to target, which already exists. Copying a directory creates
                    // only an empty directory; its files arrive through visitFile.
                    if (!Files.exists(targetChildDir)) {
                        Files.copy(dir, targetChildDir);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path targetChildFile = target.resolve(src.relativize(file));
                    Files.copy(file, targetChildFile, StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Reads the entire content of a file as String.
     *
     * @param path path
     * @return the content of the file as String
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static String readAsCharacters(Path path) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Only len chars are appended, because a read may fill the buffer partly.
        char[] cbuf = new char[1024];
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            for (int len = reader.read(cbuf); len != -1; len = reader.read(cbuf)) {
                builder.append(cbuf, 0, len);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the input stream as String.
     *
     * @param stream the input stream to read.
     * @return the content of the input stream as String
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static String readAsCharacters(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] cbuf = new char[1024];

        // Decodes with the platform default charset, whereas Files.newBufferedReader uses UTF-8.
        // The try block closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            for (int len = reader.read(cbuf); len != -1; len = reader.read(cbuf)) {
                builder.append(cbuf, 0, len);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the entire content of a file as byte array.
     *
     * @param path path
     * @return the content of the file as byte array
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static byte[] readAsBinary(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /**
     * Reads the input stream as byte array.
     * <b>NOTE:</b> This method does not close the input stream on exit.
     *
     * @param stream the inout stream to read.
     * @return the content of the input stream as byte array
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static byte[] readAsBinary(InputStream stream) throws IOException {
        // Closing a ByteArrayOutputStream has no effect. The caller's stream is left open.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            for (int n = stream.read(buf); n != -1; n = stream.read(buf)) {
                outputStream.write(buf, 0, n);
            }
            outputStream.flush();
            return outputStream.toByteArray();
        }
    }

    /**
     * Deletes a tree. If the path to delete points to a file, this method delets it.
     * If the path points to a diretory, this method deletes it and all its contents.
     *
     * Notice: Be very carefufull, this can be very dangerous.
     *
     * @param path a path to delete.
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static void deleteTree(Path path) throws IOException {
        // Files are deleted on visit and directories after their contents, so each directory is
        // empty when it is deleted. A plain file path deletes just that file.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes just the children of the path passed as parameter.
     *
     * Notice: Be very carefufull, this can be very dangerous.
     *
     * @param path a path to delete.
     * @throws IOException I/O error occurs such as permission is denied.
     */
    public static void deleteChildren(final Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // The root is kept; everything below it is removed.
                if (!dir.equals(path)) {
                    Files.delete(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
