package com.vmware.vise.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class's responsibility is to ensure that the Java system-defined
 * temporary-file directory (the directory which java.io.File#createTempFile()
 * writes temporary files to by default), as given by the Java system
 * property "java.io.tmpdir", exists.
 */
public class TempDirChecker
{
   /**
    * Create a new instance of TempDirChecker which ensures that the temp-dir
    * exists on disk.
    */
   public TempDirChecker()
   {
      String tempDirPath= System.getProperty("java.io.tmpdir") ;
      File tempDir = new File(tempDirPath) ;
      // Acts only when the directory is missing. A failure is logged, not thrown, so construction
      // always succeeds.
      if (!tempDir.exists())
      {
         if (tempDir.mkdirs())
         {
            _logger.debug("Created temporary-file directory " + tempDirPath) ;
         }
         else
         {
            _logger.error("Temporary-file directory " + tempDirPath +
               " could not be created!") ;
         }
      }
   }

   private static final Log _logger =
      LogFactory.getLog(TempDirChecker.class) ;
}
