/*
 * Stores each record as a JSON file named "<name>.json" inside one directory, baseDirName, of a
 * zip archive, opened through the JDK zip file system provider. Reads and writes go through the
 * inherited read and save helpers, so entries hold Jackson JSON of storedClass. saveRecord and
 * deleteRecord set lastModifiedDate, and each iterator from scan compares that value with its own
 * snapshot, so any change made through this persistor ends every scan that is still open. close
 * clears the listeners and then closes the zip file system, which is when the zip provider writes
 * changes back to the archive file.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Zip persistor implementation for Storage.
 *
 */
public class StorageRecordZipFilePersistor
    extends StorageRecordPersistor
{
  /**
   * Used both to build entry names and, as a regex suffix, to strip them in scan, so the two
   * always agree on the ending.
   */
  private static String EXTENSION = "json";
  /**
   * Kept only for error messages; the archive itself is reached through zipFileSystem.
   */
  private File file;
  private FileSystem zipFileSystem;
  private ZipEntry currentZipEntry;
  private String baseDirName;
  /**
   * Starts at 0 and is set to the wall-clock time after each successful save or delete; scan
   * iterators treat any change of this value as a concurrent modification.
   */
  private long lastModifiedDate;

  /**
   * storedClass goes to the superclass and is the type that read() turns every entry back into.
   */
  public StorageRecordZipFilePersistor(File file,
                                       String baseDirName,
                                       Class<?> storedClass)
      throws StorageException
  {
    super(storedClass);
    try
    {
      this.file = file;
      this.baseDirName = baseDirName;
      Map<String, String> zipFSProperties = new HashMap<>();
      // "create" makes the provider create the archive if the file does not exist yet; "encoding"
      // sets the charset used for entry names.
      zipFSProperties.put("create", "true");
      zipFSProperties.put("encoding", "UTF-8");
      Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
      // The "jar:" URI wraps the file URI of the absolute path. The provider allows one open file
      // system per URI, so a second persistor on the same archive throws
      // FileSystemAlreadyExistsException until the first is closed.
      this.zipFileSystem = FileSystems.newFileSystem(URI.create("jar:" + path.toUri()), zipFSProperties);
    }
    catch (IOException e)
    {
      throw new StorageException(e);
    }
  }

  @Override
  public boolean exists(String name) throws StorageException
  {
    // Only compares the name with baseDirName; neither the archive nor its entries are checked.
    return this.baseDirName.equals(name);
  }

  @Override
  public void rename(String name) throws StorageException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<StorageRecord> scan() throws StorageException
  {
    return new Iterator<StorageRecord>()
    {
      // Set when scan() builds the iterator, so only changes made after that call cause a
      // ConcurrentModificationException.
      private long lastModifiedDateSnapShot = lastModifiedDate;
      private Iterator<Path> iterator;

      @Override
      public boolean hasNext()
      {
        // hasNext checks the snapshot before anything else, so even a finished scan throws once a
        // save or delete has happened.
        if (lastModifiedDate != this.lastModifiedDateSnapShot)
        {// any changes made to the zip after the scan started are not allowed
          throw new ConcurrentModificationException();
        }
        try
        {
          // The directory listing is opened lazily here, on the first hasNext() or next(). A
          // missing base directory gives an empty scan.
          if (this.iterator == null)
          {
            Path path = zipFileSystem.getPath(baseDirName);
            if (Files.exists(path))
            {
              try (Stream<Path> entries = Files.list(path))
              {
                // The listing is copied into a list so that the stream can be closed at once;
                // later changes to the directory do not show up in this iterator.
                this.iterator = entries.collect(Collectors.toList()).iterator();
              }
            }
            else
            {
              this.iterator = Collections.emptyIterator();
            }
          }
          return this.iterator.hasNext();
        }
        catch (IOException e)
        {
          // Iterator methods cannot throw checked exceptions, so the IOException is wrapped in an
          // unchecked one.
          throw new RuntimeException("could not read " + file.getName(), e);
        }
      }

      @Override
      public StorageRecord next()
      {
        if (lastModifiedDate != this.lastModifiedDateSnapShot)
        {// any changes made to the zip after the scan started are not allowed
          throw new ConcurrentModificationException();
        }
        if (this.iterator == null)
        {
          // Lets next() work without an earlier hasNext(); on an empty listing the following
          // iterator.next() throws NoSuchElementException.
          hasNext();
        }
        Path path = this.iterator.next();
        try
        {
          // The stream is closed inside read(), because closing its InputStreamReader also closes
          // the stream it wraps.
          InputStream in = Files.newInputStream(path, StandardOpenOption.READ);
          // The record name is the file name without its ".json" ending. For example, "3.json"
          // gives "3", and "a.json.json" gives "a.json".
          return new StorageRecord(path.getFileName().toString().replaceAll("\\." + EXTENSION + "$", ""),
              read(in),
              Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS)
                   .toMillis());
        }
        catch (IOException e)
        {
          throw new RuntimeException("could not read zip entry named " + path, e);
        }
      }
    };
  }

  @Override
  public StorageRecord loadRecord(String name) throws StorageException
  {
    try
    {
      // The entry path is baseDirName/name.json; for example, name "3" in directory "d" gives
      // "d/3.json".
      Path path = this.zipFileSystem.getPath(this.baseDirName, name + "." + EXTENSION);
      if (path == null)
      {
        return null;
      }
      InputStream in = Files.newInputStream(path, StandardOpenOption.READ);
      return new StorageRecord(name,
          read(in),
          Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS)
               .toMillis());
    }
    catch (IOException e)
    {
      throw new StorageException("could not load " + name, e);
    }
  }

  @Override
  public StorageRecord saveRecord(StorageRecord record) throws StorageException
  {
    try
    {
      // The base directory is created on the first save, so a new archive needs no setup before
      // records are written.
      if (!Files.exists(this.zipFileSystem.getPath(this.baseDirName)))
      {
        Files.createDirectories(this.zipFileSystem.getPath(this.baseDirName));
      }
      Path path = this.zipFileSystem.getPath(this.baseDirName, record.getName() + "." + EXTENSION);
      // newOutputStream is opened with WRITE only and no CREATE option, so the entry has to exist
      // first.
      if (!Files.exists(path))
      {
        Files.createFile(path);
      }
      OutputStream out = Files.newOutputStream(path, StandardOpenOption.WRITE);
      // save() closes the output stream through its writer, which finishes the entry.
      save(out, record.getData());
      // Set only after the write succeeds, so a failed save does not end open scans.
      this.lastModifiedDate = System.currentTimeMillis();
      // The returned record holds the same data object and takes the entry's own modification
      // time, not the time set on the line above.
      return new StorageRecord(record.getName(),
          record.getData(),
          Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS)
               .toMillis());
    }
    catch (IOException e)
    {
      throw new StorageException("could not save " + record.getName(), e);
    }
  }

  @Override
  public boolean deleteRecord(String name) throws StorageException
  {
    try
    {
      Path path = this.zipFileSystem.getPath(this.baseDirName, name + "." + EXTENSION);
      if (path == null)
      {
        return false;
      }
      // A missing entry gives false and leaves lastModifiedDate as it is, so open scans keep
      // working.
      boolean deleted = Files.deleteIfExists(path);
      if (deleted)
      {
        this.lastModifiedDate = System.currentTimeMillis();
      }
      return deleted;
    }
    catch (IOException e)
    {
      throw new StorageException("could not load " + name, e);
    }
  }

  @Override
  public void delete() throws StorageException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close()
  {
    // Listeners are cleared first; an IOException from closing the zip file system becomes
    // unchecked, since close() declares no exceptions.
    super.close();
    try
    {
      this.zipFileSystem.close();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  public ZipEntry getLastZipEntryRead()
  {
    return this.currentZipEntry;
  }

  /**
   * Exercise routine: prints whether fixed paths exist and can be written, scans every persistable
   * type's directory, copies one directory's records into a second archive, then deletes record
   * "3" and scans again.
   */
  public static void main(String[] args)
  {
    String[] testPaths =
    {
        "P:/git-repo/lvweb/dist/lvw-db.zip",
        "P:/git-repo/lvweb/dist/lvw-db1.zip",
        "C:/Development/StreamBase/git-repo/lvweb/dist/lvw-db.zip",
        "C:/Development/StreamBase/git-repo/lvweb/dist/lvw-db1.zip" };
    FileSystem defaultFS = FileSystems.getDefault();
    for (String path : testPaths)
    {
      Path pathObj = defaultFS.getPath(path);
      System.out.print(path + "::exists->"
          + Files.exists(pathObj));
      System.out.println("::writable->"
          + Files.isWritable(pathObj));
    }
    try
    {
      for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE))
      {
        // Permission records are read as BulkPermissions and not as the class the resource type
        // gives.
        Class<?> clazz = (rType.compareTo(ResourceType.PERMISSION) == 0) ? BulkPermissions.class : rType.getClazz();
        StorageRecordZipFilePersistor p = new StorageRecordZipFilePersistor(new File("C:/Development/StreamBase/git-repo/lvweb/dist/lvw-db.zip"),
            StorageSchemaProvider.getSchema(rType)
                                 .getStorageName()
                                 .toLowerCase(),
            clazz);
        Iterator<StorageRecord> iterator = p.scan();
        while (iterator.hasNext())
        {
          StorageRecord storageRecord = iterator.next();
          System.out.println(storageRecord);
        }
        // Each persistor is closed before the next loop pass opens the same archive again, which
        // the one-file-system-per-URI rule requires.
        p.close();
      }

      System.out.println("---------------------------");
      StorageRecordZipFilePersistor p = new StorageRecordZipFilePersistor(new File("C:/Development/StreamBase/git-repo/lvweb/dist/lvw-db.zip"),
          "dbcards", Card.class);
      p.saveRecord(new StorageRecord("3", new Card(), System.currentTimeMillis()));
      StorageRecordZipFilePersistor p2 = new StorageRecordZipFilePersistor(new File("C:/Development/StreamBase/git-repo/lvweb/dist/lvw-db_2.zip"),
          "dbcards", Card.class);
      Iterator<StorageRecord> iterator = p.scan();
      while (iterator.hasNext())
      {
        StorageRecord storageRecord = iterator.next();
        System.out.println(storageRecord);
        p2.saveRecord(storageRecord);
      }
      p2.close();

      System.out.println("---------------------------");
      p.deleteRecord("3");
      iterator = p.scan();
      while (iterator.hasNext())
      {
        StorageRecord storageRecord = iterator.next();
        System.out.println(storageRecord);
      }
      p.close();
    }
    catch (StorageException e)
    {
      e.printStackTrace();
    }
  }
}
