/*
 * Extracts zip archives into a directory, and writes single files or whole directory trees into an
 * open ZipOutputStream. Extraction compares each entry's canonical target path with the
 * destination directory and throws for any entry that falls outside it, before anything is written
 * for that entry. Adding recurses between addFileToZip and addFolderToZip, building each entry
 * name from a position prefix plus the file name; the caller supplies the ZipOutputStream and
 * closes it.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

   /**
    * Unzip the given zipped file into a destination directory.
    *
    * @param zippedFile
    *           Zipped file.
    * @param destDir
    *           Destination unzip directory.
    *
    * @throws IOException
    */
   public static void unzip(final ZipFile zippedFile, final File destDir) throws IOException {

      // Canonical paths resolve ".." segments and symbolic links, so an entry named "../x"
      // resolves outside destDirPath and is rejected.
      final String destDirPath = destDir.getCanonicalPath();

      // Extract all directory entries.
      Enumeration<? extends ZipEntry> zipEntries = zippedFile.entries();
      while (zipEntries.hasMoreElements()) {
         final ZipEntry entry = zipEntries.nextElement();

         // Create destination file handle.
         final File entryDestFile = new File(destDir, entry.getName());

         // Reject entries that would land outside the destination directory.
         final String entryDestPath = entryDestFile.getCanonicalPath();
         // The separator suffix stops a sibling such as "/out2/a" from passing as inside "/out".
         // Entries extracted before a rejected entry stay on disk.
         if (!entryDestPath.equals(destDirPath)
               && !entryDestPath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Zip entry outside of destination directory: "
                  + entry.getName());
         }

         if (entry.isDirectory()) {
            // Create intermediate directory structure.
            entryDestFile.mkdirs();

         } else {
            // Create file for the entry in its parent directory.
            // Make sure its parent directory structure exists before
            // extracting the entry file out of the zipped file.
            entryDestFile.getParentFile().mkdirs();

            // The entry stream is closed here, but the ZipFile itself stays open for the caller to
            // close.
            InputStream inputStream = zippedFile.getInputStream(entry);
            try {
               FileUtil.writeFile(inputStream, entryDestFile);
            } finally {
               inputStream.close();
            }
         }

      }

   }

   /**
    * Entry names join position and file name with "/", so position "docs" and file a.txt give
    * "docs/a.txt", and an empty position gives "a.txt". Directories get no entry of their own,
    * only their files do.
    */
   public static void addFileToZip(final String position, final String pathToFile,
         final boolean firstLevel, final ZipOutputStream targetStream) throws Exception {
      final File targetfile = new File(pathToFile);
      if (targetfile.isDirectory()) {
         addFolderToZip(position, pathToFile, firstLevel, targetStream);
      } else {
         byte[] buffer = new byte[1024];
         FileInputStream inputStream = null;
         BufferedInputStream bufferedInputStream = null;
         try {
            inputStream = new FileInputStream(pathToFile);
            bufferedInputStream = new BufferedInputStream(inputStream);

            targetStream
                  .putNextEntry(new ZipEntry(position.equals("") ? targetfile.getName()
                        : position + "/" + targetfile.getName()));
            int bytesRead = 0;
            while ((bytesRead = bufferedInputStream.read(buffer)) > 0) {
               targetStream.write(buffer, 0, bytesRead);
            }
            targetStream.closeEntry();
         } finally {
            StreamUtil.close(bufferedInputStream);
            StreamUtil.close(inputStream);
         }
      }
   }

   /**
    * firstLevel only matters while position is empty. For example, addFileToZip("", "/data/cfg",
    * false, out) stores /data/cfg/a.xml as "cfg/a.xml", while passing true stores it as "a.xml";
    * deeper files then extend the prefix, so cfg/sub/b gives "cfg/sub/b".
    */
   private static void addFolderToZip(final String position, final String pathToFile,
         final boolean firstLevel, final ZipOutputStream targetStream) throws Exception {
      final File targetFolder = new File(pathToFile);
      for (String filePath : targetFolder.list()) {
         if (position.equals("")) {
            if (!firstLevel) {
               addFileToZip(targetFolder.getName(), pathToFile + "/" + filePath, false,
                     targetStream);
            } else {
               addFileToZip("", pathToFile + "/" + filePath, false, targetStream);
            }
         } else {
            addFileToZip(position + "/" + targetFolder.getName(), pathToFile + "/"
                  + filePath, false, targetStream);
         }
      }
   }

}
