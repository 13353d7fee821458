/*
 * Finds the plugin's input files under the project directory and reads them. The constructor walks
 * the directory tree once per file name to resolve plugin.xml, plugin-package.xml and MANIFEST.MF,
 * skipping build and dependency folders. plugin.xml and MANIFEST.MF must exist or construction
 * fails, while plugin-package.xml may be absent. When a name matches more than one file, the user
 * picks one on standard input. The getters then return the resolved files, and getManifest and
 * getPluginPackage parse them into models.
 */
package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginPackage;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Reader to read input files. Paths of the files can get updated if the file
 * is present in some sub directories inside the project dir.
 * 
 */
public class PluginConfigFileReader {

   /**
    * Resolved once in the constructor. The plugin.xml and MANIFEST.MF paths are never null after
    * construction, because getPath throws instead of returning null.
    */
   private Path pluginXmlFilePath;
   private Path pluginPkgFilePath;
   private Path manifestFilePath;
   private Configuration configuration;

   /**
    * Directory names are matched exactly at any depth, including the project directory itself,
    * whose whole subtree would then be skipped.
    */
   private static final List<String> EXCLUDE_FOLDERS_LIST = Arrays
      .asList("target", "dist", "node_modules");

   public PluginConfigFileReader(Configuration configuration)
      throws Exception {
      this.configuration = configuration;
      initializePaths();
   }

   public File getPluginXmlFile() {
      return pluginXmlFilePath.toFile();
   }

   /**
    * Returns null when no plugin-package.xml was found.
    */
   public File getPluginPackageXmlFile() {
      File pluginPkgXmlFile = null;
      if (pluginPkgFilePath != null) {
         pluginPkgXmlFile = pluginPkgFilePath.toFile();
      }

      return pluginPkgXmlFile;
   }

   public File getManifestFile() {
      return manifestFilePath.toFile();
   }

   /**
    * Reads the manifest line by line and keeps only two keys; other lines, and lines without a
    * colon, are ignored. On a read error the message goes to the console, and the manifest is
    * returned with whatever fields were set before the error.
    */
   public Manifest getManifest() {
      BufferedReader br = null;
   
      Manifest manifest = new Manifest();
      try {
         File manifestFile = getManifestFile();
         br = new BufferedReader(new FileReader(manifestFile));
         String line = br.readLine();

         while (line != null) {
            // Example: "Manifest-Version: 1.0" splits into "Manifest-Version" and " 1.0", and
            // "1.0" is stored. Keys must match exactly with no leading spaces, and for a value
            // that contains a colon only the text up to that colon is kept.
            String contents[] = line.split(":");
            if (contents != null && contents.length > 1) {
               switch (contents[0]) {
               case "Manifest-Version":
                  manifest.setManifestVersion(contents[1].trim());
                  break;
               case "Web-ContextPath":
                  manifest.setWebContextPath(contents[1].trim());
                  break;
               default:
                  // do nothing
               }
            }

            line = br.readLine();
         }

      } catch (IOException ex) {
         System.out.println(String.format(
            "Error reading MANIFEST.MF file %s", ex.getMessage()));
      } finally {
         try {
            if (br != null) {
               br.close();
            }
         } catch (IOException ex) {
            System.out.println(String.format(
               "Error closing reader %s", ex.getMessage()));
         }
      }

      return manifest;
   }

   /**
    * Without a plugin-package.xml an empty PluginPackage is returned. Otherwise the root's name
    * attribute and the version attribute of the pluginPackage element under dependencies are
    * copied.
    */
   public PluginPackage getPluginPackage() throws Exception {
      PluginPackage pluginPackage = new PluginPackage();

      File pluginPackageFile = getPluginPackageXmlFile();

      if (pluginPackageFile != null) {
         Document document = XmlUtils
            .getDocumentForFile(pluginPackageFile);

         Element rootElement = document.getDocumentElement();

         pluginPackage.setPluginPackageName(XmlUtils
            .getAttributeValue(rootElement, "name"));

         Element pluginPackageElement = XmlUtils
            .getLastChildElementNode(rootElement,
               "dependencies", "pluginPackage");

         // The version stays unset when no pluginPackage element is found under dependencies.
         if (pluginPackageElement != null) {
            pluginPackage.setVsphereClientVersion(
               XmlUtils.getAttributeValue(pluginPackageElement,
                  "version"));
         }

      }

      return pluginPackage;
   }

   /**
    * The plugin.xml and MANIFEST.MF lookups let FileNotFoundException escape to the constructor;
    * only the package file lookup absorbs it.
    */
   private void initializePaths() throws IOException {
      Path path = Paths.get(configuration.getProjectDir());
      this.pluginXmlFilePath = getPath(path, "plugin.xml");
      this.pluginPkgFilePath = getPluginPackageXmlFilePath(path);
      this.manifestFilePath = getPath(path, "MANIFEST.MF");
   }

   private Path getPluginPackageXmlFilePath(final Path path) {
      Path pluginPackageXmlFilePath = null;
      try {
         pluginPackageXmlFilePath = getPath(path,
            "plugin-package.xml");
      } catch (IOException e) {
         // plugin-package.xml is optional, a missing file yields null
      }

      return pluginPackageXmlFilePath;
   }

   /**
    * Collects every file named fileName beneath rootPath, outside the excluded folders.
    */
   private Path getPath(final Path rootPath, final String fileName)
      throws IOException {
      final List<Path> paths = new ArrayList<>();
      Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
         @Override
         public FileVisitResult preVisitDirectory(final Path path,
            BasicFileAttributes attrs) throws IOException {
            if (EXCLUDE_FOLDERS_LIST
               .contains(path.getFileName().toString())) {
               return FileVisitResult.SKIP_SUBTREE;
            }

            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult visitFile(final Path path,
            BasicFileAttributes attrs) throws IOException {
            String pathFileName = path.getFileName().toString();
            if (fileName.equals(pathFileName)) {
               paths.add(path);
            }

            return FileVisitResult.CONTINUE;
         }
      });

      // Having no match is an error: the package lookup catches it, and the other lookups
      // propagate it.
      if (paths.isEmpty()) {
         throw new FileNotFoundException(String
            .format("Not able to find file - %s", fileName));
      }

      // With several matches, the list is printed numbered from 1 and the user types a number.
      if (paths.size() > 1) {
         System.out.println(String.format(
            "There are more than one file found with file name %s.",
            fileName));

         for (int i = 0; i < paths.size(); i++) {
            System.out.println(String.format(
               "%d. File path - %s", i + 1, paths.get(i).toString()));
         }
         System.out.println(
            "Choose one of the options listed above by pressing either 1 or 2 etc.");

         Scanner scanner = new Scanner(System.in);
         int option = scanner.nextInt();

         boolean validOption = option >= 1 && option <= paths.size() ? true : false;

         // Out-of-range numbers are read again until a valid one arrives. Example: with 3 matches,
         // typing 4 is ignored, and typing 2 returns the second listed path (index 1).
         while (!validOption) {
            option = scanner.nextInt();
            validOption = option >= 1 && option <= paths.size() ? true : false;
         }

         Path pathOption = paths.get(option - 1);
         
         System.out.println(String.format("Selected file path for the option %d is %s",
            option, pathOption.toString()));
         
         return pathOption;
      }

      // Exactly one match was found.
      return paths.get(0);
   }
}
