package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.extension.VcExtensionManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Extends package download so that every war file in a package has its plugin.xml transformed and
 * is rebuilt around the result.
 */
public class H5VcFlexPluginManager extends VcExtensionManager {
   private static final Log _logger = LogFactory
         .getLog(H5VcFlexPluginManager.class);

   private static final String PLUGIN = "plugin.xml";

   private static final String SESSION_PACKAGES_REFS =
         "vcFlexPluginPackagesRefs";

   private static final String FLEX_PLUGINS_DISABLED =
         "flexPlugin.disabled";

   public H5VcFlexPluginManager(ExtensionService extensionService,
         ConfigurationService configurationService,
         String extensionType, VcSource source) {
      super(extensionService, extensionType, configurationService,
            source);
   }

   public H5VcFlexPluginManager(ExtensionService extensionService,
         @Nonnull ConfigurationService configurationService,
         @Nonnull String extensionType,
         @Nonnull VcSource source,
         @Nonnull SSLConfigurationProvider sslConfigurationProvider,
         @Nullable VcServiceCompatibilityChecker compatibilityChecker) {
      super(extensionService, extensionType, configurationService,
            source, sslConfigurationProvider, compatibilityChecker);
   }

   /**
    * When flexPlugin.disabled is "true" (trimmed, any case), package handling for the session is
    * skipped entirely. Any other value, or no configuration service, keeps it on.
    */
   @Override
   public void sessionStarted(HttpSessionEvent se, Locale locale)
         throws Exception {
      if (_configurationService != null) {
         String disabled =
               _configurationService.getProperty(FLEX_PLUGINS_DISABLED);

         if (disabled != null &&
               disabled.trim().equalsIgnoreCase("true")) {
            return;
         }
      }
      super.sessionStarted(se, locale);
   }

   /**
    * Processing errors are logged and the downloaded file is still returned.
    */
   @Override
   protected File downloadPackage(VcPackageInfo pkg) {
      File downloadedFile = super.downloadPackage(pkg);

      // We need to process all the extracted plugins to create war files
      try {
         if (downloadedFile != null) {
            processPlugins(downloadedFile, downloadedFile);
         }
      } catch (Exception e) {
         _logger.error("Error in processing plugins.");
      }

      return downloadedFile;
   }

   /**
    * Recursively finds the war files under the folder and transforms the
    * plugin.xml of each one.
    *
    * @param packageFile The file that points to the plugin package.
    * @param folder The location to search for plugins
    * @throws Exception if any exception occurs
    */
   protected void processPlugins(File packageFile, File folder)
         throws Exception {
      // Walks subfolders depth first. An exception from one war ends the walk, so later wars stay
      // untransformed.
      File[] files = folder.listFiles();
      for(File file : files){
         String file_name = file.getName();
         if(file.isDirectory()){
            processPlugins(packageFile, file);
         }else if (file_name.endsWith(".war")) {
            processWarFile(file);
         }
      }
   }

   protected void transform(Document originalDoc, JarFile warFile, File targetFile) {
      try {
         new H5VcFlexPluginTransformer(warFile).processXml(originalDoc, targetFile);
      } catch (Exception e) {
         _logger.error("Error in the flex plugin transformation: "
               + targetFile.toString(), e);
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String getSessionKey() {
      return SESSION_PACKAGES_REFS;
   }

   private void processWarFile(File file) throws Exception {
      /*
       * There are two steps to process the war file:
       *
       * 1. Generate the plugin.xml file and save it in a temp folder whose
       *    name is <war file name> - .war .
       * 2. Generate a zip file using war file format to contain the plugin.xml file.
       */

      JarFile warFile = null;
      // Each opening step closes whatever is already open before rethrowing, because the finally
      // below covers only the later steps.
      try{
         warFile = new JarFile(file);
      } catch (IOException e){
         _logger.error("Error in opening the jar file: " + file.getPath(), e);
         throw e;
      }

      Manifest manifest = null;
      try{
         manifest = warFile.getManifest();
      } catch (IOException e){
         _logger.error("Can not get the manifest of the jar file: " + file.getPath(), e);
         StreamUtil.close(warFile);
         throw e;
      }

      InputStream fin = null;
      FileInputStream fis = null;
      BufferedInputStream bis = null;
      ZipInputStream zip = null;
      try {
         fis = new FileInputStream(file);
      } catch (FileNotFoundException e) {
         _logger.error("Can not find the jar file: " + file.getPath(), e);
         StreamUtil.close(warFile);
         throw e;
      }

      try {
         File containingFolder = null;

         bis = new BufferedInputStream(fis);
         zip = new ZipInputStream(bis);
         ZipEntry ze = null;
         // Entries are scanned only to find one named exactly plugin.xml at the war root, and its
         // content is then read through the JarFile. Only the first such entry counts.
         while ((ze = zip.getNextEntry()) != null) {
            if (ze.getName().equals(PLUGIN)) {
               fin = warFile.getInputStream(ze);
               containingFolder = transformPlugin(fin, warFile, file);
               break;
            }
         }

         // With no plugin.xml, containingFolder is null and the war is left untouched.
         generateUIWarFile(containingFolder, manifest, file);

      } finally {
         StreamUtil.close(zip);
         StreamUtil.close(bis);
         StreamUtil.close(fis);
         StreamUtil.close(warFile);
      }
   }

   /**
    * Parses plugin.xml, writes the transformed copy into a folder beside the war that is named
    * after it, and returns that folder. Parse errors are rethrown.
    */
   private File transformPlugin(InputStream fin,
         JarFile warFile,
         File file) throws Exception {
      Document originalDoc = null;
      try{
         originalDoc = XMLUtil.loadXmlFile(fin);
      } catch (Exception e){
         _logger.error("Error in loading plugin.xml from jar: "
               + file.getPath());
         throw e;
      }

      File containingFolder = null;

      if (originalDoc != null) {
         File targetFile = null;
         String folderName = file.getName();

         // strip off the .war from the name to get the folder name
         folderName = folderName.substring(0, (folderName.length() - 4));

         // "myplugin.war" gives the folder "myplugin" in the same directory. The name always ends
         // with ".war" here, so removing four characters is sound.
         containingFolder = new File(file.getParentFile(), folderName);

         // Delete it if it already exists
         if (containingFolder.exists()) {
            FileUtil.deleteDir(containingFolder);
         }

         containingFolder.mkdir();

         targetFile = new File(containingFolder, "plugin.xml");
         targetFile.createNewFile();
         // Errors are logged and rethrown inside transform, so the folder is not returned when
         // plugin.xml is empty or partial.
         transform(originalDoc, warFile, targetFile);
      }

      return containingFolder;
   }

   /**
    * The rebuilt war takes the original's name and place, holding only what was written to
    * containingFolder plus the original manifest. The original is deleted first because the new
    * one is written to the same path.
    */
   private void generateUIWarFile(File containingFolder, Manifest manifest, File file) {
      if (containingFolder != null) {
         // delete original war file
         file.delete();

         // Now generate the war file using containingFolder as the folder
         String warFileName = file.getName();
         File warFile = new File(containingFolder.getParentFile(), warFileName);
         new AppWarFileGenerator(manifest, containingFolder, warFile).generate();

         // Delete the containing folder
         FileUtil.deleteDir(containingFolder);
      }
   }

}
