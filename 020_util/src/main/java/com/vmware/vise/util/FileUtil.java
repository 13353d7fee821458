package com.vmware.vise.util;

import com.google.common.base.Preconditions;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.WillClose;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Contains utility methods for writing to/readiing from files on disk
 *
 */
public class FileUtil {

   /**
    * 16 * 1024 = 16384 bytes for both read and write buffers.
    */
   private static final int COPY_BUFFER_SIZE = 16*1024;

   private static final Log _logger = LogFactory.getLog(FileUtil.class);

   /**
    * Checks whether the provided URI points to a file URI
    * 
    * @param uri
    *           the URI to check for validity; can be {@code null}
    * @return {@code true} if the provided {@code uri} parameter is a valid file
    *         URI; {@code false} in all other cases, including {@code null}
    *         parameter
    */
   public static boolean isValidFileUri(URI uri) {
      if (uri == null) {
         return false;
      }

      // must be absolute and the path must begin with a slash
      if (!uri.isAbsolute()
            || !uri.getSchemeSpecificPart().startsWith("/")) {
         return false;
      }

      // must have "file" scheme and non-empty path
      if (!"file".equals(uri.getScheme()) || 
            StringUtil.isNullOrEmpty(uri.getPath())) {
         return false;
      }

      // no authority, query or fragment
      if (uri.getAuthority() == null
            && uri.getQuery() == null
            && uri.getFragment() == null) {
         return true;
      }

      return false;
   }

   /**
    * Writes the contents of the specified InputStream to a File on disk.
    * If the parent directory of the file is not present, a directory with the name
    * of the parent directory is created.
    *
    * @param inputStream InputStream providing the content to be written to file; the provided stream
    *                    is closed after reading
    * @param file target file
    */
   public static void writeFile(@WillClose InputStream inputStream, File file) throws IOException {
      writeFile(inputStream, file, true);
   }

   /**
    * Writes the contents of the specified InputStream to a File on disk.
    *
    * @param inputStream InputStream providing the content to be written to file; the provided stream
    *                    is closed after reading
    * @param file target file
    * @param createDirs specify whether parent directories should be created if they do not exist. 
    */   
   public static void writeFile(@WillClose InputStream inputStream, File file, boolean createDirs) throws IOException {
      BufferedInputStream bis = null;
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      try {
         File parent = file.getParentFile();
         if (createDirs && parent != null && !parent.exists()) {
            // The mkdirs result is ignored; a failure shows up when the FileOutputStream is
            // opened.
            parent.mkdirs();
         }
         
         bis = new BufferedInputStream(inputStream, COPY_BUFFER_SIZE);
         fos = new FileOutputStream(file);
         bos = new BufferedOutputStream(fos, COPY_BUFFER_SIZE);
         
         int b;
         // Copies byte by byte, but both sides are buffered, so the underlying streams are read
         // and written in 16 KiB chunks.
         while ((b = bis.read()) >= 0) {
            bos.write(b);
         }
         
      }
      finally {
         // The caller's stream is closed even if wrapping it failed. bos is closed before fos so
         // buffered bytes are flushed into the file first.
         StreamUtil.close(inputStream);
         StreamUtil.close(bis);
         StreamUtil.close(bos);
         StreamUtil.close(fos);
      }      
   }

   /**
    * Make sure any parent directories exist for a file. If a directory needs
    * to be created but cannot then IOException. If the parent directory exists
    * or the creation succeeds then there is no work to be done. If the parent
    * directory does not exist then it is created.
    * 
    * @throws IOException 
    */
   private static void createParentDirsIfNecessary(@Nonnull File file) throws IOException {
      // The assert runs only when assertions are enabled.
      assert file != null;
      File fileParent = file.getParentFile();
      if (fileParent == null || fileParent.exists()) {
         return;
      }
      // A missing parent that cannot be created is an error, unlike in writeFile(InputStream,
      // File, boolean).
      if (!fileParent.mkdirs()) {
         throw new IOException(
               "Could not create the parent directories for file: " +
                     file.getAbsolutePath());
      }
   }

   /**
    * Copies a file to another location. If the target file already exists then
    * it will be overwritten. If the parent directory of the target doesn't
    * exist then it will be created.
    * 
    * @param file The path to the file to be copied.
    * @param target The path to the output file.
    * @return whether the target is a regular file after copying
    * @throws IOException
    * @throws IllegalArgumentException
    *            - if the <tt>file</tt> is not a file
    */
   public static boolean copyFile(File file, File target) throws IOException {
      // Directories and missing sources are rejected before any directory is created.
      if (!file.isFile()) {
         throw new IllegalArgumentException(
               "Can't copy file. Source is not a file: " + file.getAbsolutePath());
      }
      createParentDirsIfNecessary(target);
      Path fromPath = file.toPath();
      Path toPath = target.toPath();
      // The target is overwritten, and file attributes are not copied.
      Files.copy(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);
      return Files.isRegularFile(toPath);
   }

   /**
    * Copies a file into a temporary location and then moves it to the required
    * directory. Prevents partial copying in the case of an error. If the target
    * file already exists then it will be overwritten. If the temporary
    * directory doesn't exist then it will be created.<br>
    * 
    * @param file The path to the file to be copied.
    * @param target The path to the output file.
    * @param tempDir A temporary directory where the copy will be placed and
    *           moved to the final location from.
    * @return whether both the copy and the move succeeded
    * @throws IOException
    */
   public static boolean copyFileUsingTempDir(File file, File target, File tempDir) 
         throws IOException  {
      // The temp copy takes the source's name inside tempDir, replacing any file there with that
      // name. copyFile creates tempDir if it is missing.
      File targetTemp = new File(tempDir, file.getName());
      boolean copyOK = copyFile(file, targetTemp);
      if (!copyOK) {
         return false;
      }
      // renameTo signals failure by returning false, and the temp copy is then left in tempDir.
      return targetTemp.renameTo(target);
   }

   /**
    * Writes a byte array to the target file.
    * @param content - the content to write as an array of <b>byte</b> primitives
    * @param file - the target file 
    * @throws IOException 
    */
   public static void writeFile(byte[] content, File file) throws IOException {
      createParentDirsIfNecessary(file);
      Path p = file.toPath();
      // TRUNCATE_EXISTING makes shorter content fully replace an existing file.
      Files.write(p, content, StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
   }

   /**
    * Reads the content provided by a given URL and writes the content into a specified target file.
    *
    * @param url resource URL providing the content to be written to file
    * @param file target file
    * @throws IOException
    */
   public static void writeFile(URL url, File file) throws IOException {
      // The opened stream is closed by writeFile.
      writeFile(url.openStream(), file);
   }

   /**
    * Writes textual content to a file.
    *
    * @param file target file
    * @param content textual content
    * @throws IOException
    */
   public static void writeTextFile(File file, String content) throws IOException {
      // Encodes with the platform default charset, the same one readTextFile decodes with.
      writeFile(content.getBytes(), file);
   }


   /**
    * Removes a directory and its contents from the file system by first removing all 
    * files and directories recursively and then the directory itself. 
    */
   public static boolean deleteDir(File dir) {
      // Remove children
      File[] content = dir.listFiles();
      // listFiles returns null when dir is not a readable directory. The method then returns true
      // without deleting dir.
      if (content == null) {
         // exit, no children
         return true;
      } else {
         // remove all child files/dirs
         for (File file : content) {
            boolean success1 = file.isDirectory() ?
                  deleteDir(file) : file.delete();
            // abort removing if file failed to be deleted
            if (!success1) {
               // Stops at the first failure, leaving the remaining entries and dir in place.
               return false;
            }
         }
      }
      // remove parent
      return dir.delete();
   }

   /**
    * Cleans into the provided folders removing all sub folders and files.
    * 
    * @param folders
    *           folders to be cleaned.
    */
   public static boolean cleanupDirs(File... folders) {
      boolean result = true;
      for (File folder : folders) {
         // The non-short-circuit &= still cleans every folder after one fails.
         result &= cleanupDir(folder);
      }
      return result;
   }

   /**
    * Cleans into the provided folder removing all sub folders and files.
    * 
    * @param folder
    *           folder to be cleaned.
    */
   public static boolean cleanupDir(File folder) {
      if (folder == null) {
         _logger.warn("param folder is null");
         return false;
      }
      // Only the folder's contents are removed; the folder itself stays.
      if (!folder.isDirectory()) {
         _logger.warn("param folder is not a directory: " + folder);
         return false;
      }
      File[] children = folder.listFiles();
      if (children == null) {
         // exit, no children
         return true;
      }
      boolean result = true;
      // A failure on one child does not stop the rest; it only makes the result false.
      for (File file : children) {
         try {
            if (file.isDirectory()) {
               if (!FileSystemUtils.deleteRecursively(file)) {
                  result = false;
                  _logger.warn(String.format("Unable to delete folder: %s", file));
               }
            } else if (!file.delete()) {
               result = false;
               _logger.warn(String.format("Unable to delete file: %s", file));
            }
         } catch (Exception e) {
            _logger.error("Could not delete file: " + file, e);
            result = false;
         }
      }
      return result;
   }

   /**
    * Reads all the content of a given file.
    *
    * @param file the file to read
    * @return the bytes read from the file
    * @throws IOException if an I/O error occurs reading from the file
    * @throws NullPointerException if {@code file} is {@code null}
    */
   public static byte[] readFile(File file) throws IOException {
      Preconditions.checkNotNull(file, "file is null");
      Path path = file.toPath();
      try {
         return Files.readAllBytes(path);
      } catch(Exception e) {
         throw new IOException("Failed to read from file: " + file.getAbsolutePath(), e);
      }
   }

   /**
    * Returns the content of a text file
    * @param file file to read from
    * @return textual content
    * @throws IOException
    */
   public static String readTextFile(File file) throws IOException {
      byte[] bytes = readFile(file);
      // Decodes with the platform default charset.
      return new String(bytes);
   }

   /**
    * Loads a properties file.
    * 
    * @param filepath
    *           The path of the properties file. Should not be {@code null} or
    *           empty.
    * @return the loaded properties file.
    * @throws IllegalArgumentException
    *            if the {@code filepath} is null or empty.
    * @throws IOException
    *            if unable to load the file.
    */
   public static Properties loadProperties(String filepath)
         throws IOException {
      if (StringUtil.isNullOrEmpty(filepath)) {
         throw new IllegalArgumentException(
               "The properties file path shouldn't be null or empty");
      }

      File propsFile = new File(filepath);
      if (!propsFile.exists()) {
         throw new IOException("The properties file does not exist: "
               + propsFile.getAbsolutePath());
      }
      if (!propsFile.isFile()) {
         throw new IOException("The properties file path doesn't point to a file: "
               + propsFile.getAbsolutePath());
      }
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(propsFile);
         // The callee closes fis as well; closing a FileInputStream twice is harmless.
         return loadProperties(fis);
      }
      finally {
         StreamUtil.close(fis);
      }
   }

   /**
    * Loads a properties file from an input stream.
    * Closes the provided is stream.
    * 
    * @param is
    *           The input stream holding the props file data.
    * @return the loaded properties file.
    * @throws IOException
    *            if unable to load the file.
    */
   public static Properties loadProperties(InputStream is)
         throws IOException {
      BufferedInputStream bis = null;
      try {
         // Closing bis also closes the caller's stream.
         bis = new BufferedInputStream(is);
         Properties props = new Properties();
         props.load(bis);
         return props;
      }
      finally {
         StreamUtil.close(bis);
      }
   }

   /**
    * Locates a directory on the provided path, if it exists.
    * 
    * @param dirPath
    *           Path to the directory.
    * @return The directory File, or {@code null} if no directory on the
    *         provided path could be found.
    */
   public static File locateDirectory(String dirPath) {
      // A null or empty path is logged and treated as not found, never thrown.
      if (StringUtil.isNullOrEmpty(dirPath)) {
         String msg = String.format(
               "Could not locate the directory at the given path: %s", dirPath);
         _logger.warn(msg);
         return null;
      }
      File dir = new File(dirPath);
      if (!dir.isDirectory()) {
         String msg = String.format(
               "Could not locate the directory at the given path: %s", dirPath);
         _logger.warn(msg);
         return null;
      }
      return dir;
   }
   
   /**
    * Checks whether the given path points to an existent directory.
    * @param dirPath provided path
    * @return true if it points to an existent directory
    */
   public static boolean isDirectory(String dirPath) {
      return locateDirectory(dirPath) != null;
   }
}
