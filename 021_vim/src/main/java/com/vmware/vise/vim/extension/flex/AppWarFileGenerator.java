/*
 * Writes the contents of a target folder, through ZipUtil, into a jar-format archive at the given
 * war path using the supplied manifest.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.ZipUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class AppWarFileGenerator {
   private static final Log _logger = LogFactory
         .getLog(AppWarFileGenerator.class);

   private final Manifest _manifest;
   private final File _targetFolder;
   private final File _warFile;

   AppWarFileGenerator(Manifest manifest, File targetFolder, File warFile) {
      _manifest = manifest;
      _targetFolder = targetFolder;
      _warFile = warFile;
   }

   /**
    * Failures are logged, not thrown, so a caller cannot tell a failed archive from a written one.
    * Closing fos after jos also releases the file when the JarOutputStream constructor itself
    * fails.
    */
   void generate() {
      FileOutputStream fos = null;
      JarOutputStream jos = null;

      try {
         fos = new FileOutputStream(_warFile);
         jos = new JarOutputStream(fos, _manifest);

         ZipUtil.addFileToZip("", _targetFolder.toString(), true, jos);
      } catch (Exception e) {
         _logger.error("Error in generating war file", e);
      } finally {
         StreamUtil.close(jos);
         StreamUtil.close(fos);
      }
   }
}
