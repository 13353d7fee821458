/*
 * `processResources` is the entry point and runs two steps in a fixed order. First,
 * `processPropertiesFiles` extracts the jar's `locales` properties files, builds the resources XML
 * and records every file it wrote in a list. Next, `processImagesAndCss` extracts the `assets`
 * entries and passes each recorded file to `processCssFile`. That method rewrites the file in
 * place and writes a matching CSS file whose URI becomes a dependency. Because the CSS step reads
 * the list, it would find nothing to convert if it ran first. Every extracted path is checked with
 * `isWithin` before it is written.
 */
package com.vmware.vise.vim.extension.flex;

import com.vmware.vise.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unpacks a bundle jar's locales and assets beside plugin.xml. It turns Embed image entries in
 * properties files into CSS classes and returns the resources and dependencies XML.
 */
class ResourcesTransformer {
   private static final Log _logger = LogFactory.getLog(ResourcesTransformer.class);
   
   /**
    * The postfixes for the supported locales.
    */
   private static final String[] supportedLocales = {
         "-en_US",
         "-en",
         "-fr_FR",
         "-fr",
         "-de_DE", 
         "-de", 
         "-es_ES",
         "-es",
         "-ja_JP",
         "-ja",
         "-ko_KR",
         "-ko",
         "-zh_CN",
         "-zh",
         "_en_US",
         "_en",
         "_fr_FR",
         "_fr",
         "_de_DE", 
         "_de", 
         "_es_ES",
         "_es",
         "_ja_JP",
         "_ja",
         "_ko_KR",
         "_ko",
         "_zh_CN",
         "_zh",
   };
   
   /**
    * Matches a whole value of the form `Embed("path")`, with no whitespace inside the path; group
    * 1 is the path.
    */
   private final static Pattern IMAGE_REG_EX = Pattern.compile("Embed\\(\"(\\S*)\"\\)");
   
   /**
    * Used with `find`, so the first key=value pair anywhere in a line matches. For example, `vm =
    * Embed("images/vm.png")` gives key `vm` and value `Embed("images/vm.png")`. Either group may
    * be empty.
    */
   private final static Pattern PROPERTY_ENTRY_EX = Pattern.compile("(\\S*)\\s*=\\s*(\\S*)");
   
   /**
    * The class reads entries from this jar but never closes it; closing it is left to the caller.
    */
   private final JarFile _theBundle;
   
   ResourcesTransformer(JarFile jarFile){
      _theBundle = jarFile;
   }
      
   /**
    * The plugin file's parent folder is where locales and assets are written. The `dependencies`
    * wrapper is added only when at least one CSS file was produced.
    */
   String processResources(File pluginFile, String pluginId){
      StringBuffer buffer = new StringBuffer();
      File bundleFolder = pluginFile.getParentFile();
      
      List<File> propertiesFileList = new ArrayList<File>();
      String resources = this.processPropertiesFiles(bundleFolder, propertiesFileList);
      buffer.append(resources);
      
      String dependencies = this.processImagesAndCss(pluginFile, propertiesFileList);
      if(!dependencies.isEmpty()){
         buffer.append("<dependencies>");
         buffer.append(dependencies);
         buffer.append("</dependencies>");
      }
      return buffer.toString();
   }
   
   private String processImagesAndCss(File pluginFile, List<File> list){
      Map<String, InputStream> contentMap = new LinkedHashMap<String, InputStream>();
      
      //read assets data
      Enumeration<JarEntry> entries;
      try {
         entries = _theBundle.entries();
         while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // Any entry whose name starts with `assets` is kept. Directory entries, which end in
            // '/', are stored with a null stream.
            if(entryName.startsWith("assets")){
               InputStream stream = null;
               if(!entryName.endsWith("/")){
                  try{
                     // If a stream cannot be opened it stays null, and the file is later created
                     // empty.
                     stream = _theBundle.getInputStream(entry);
                  }catch(Exception e){
                     
                  }
               }
               contentMap.put(entryName, stream);
            }
         }
      } catch (Exception e) {
         _logger.error("Error in processing assets", e);
      }
      
      // Without assets no CSS is produced, even if properties files contain `Embed` entries.
      if(contentMap.isEmpty()){
         _logger.info("No assets folder is fould at the bundle: " + _theBundle.getName());
         return "";
      }
   
      //create assets folder and contents
      File bundleFolder = pluginFile.getParentFile();
      try {
         entries_loop:
         for(Map.Entry<String, InputStream> entry: contentMap.entrySet()){
            // The trailing '/' is cut off and `mkdir` creates one level only. The LinkedHashMap
            // keeps jar order, so a parent directory listed earlier already exists when its
            // children are created.
            if(entry.getKey().endsWith("/")){
               int index = entry.getKey().lastIndexOf("/");
               File folder = new File(bundleFolder, entry.getKey().substring(0, index));
               // Canonical paths resolve `..`, so an entry such as `assets/../../x` that lands
               // outside the bundle folder is skipped instead of written.
               if(!isWithin(bundleFolder, folder)){
                  _logger.error("Skipping asset entry outside of the bundle folder: " + entry.getKey());
                  continue entries_loop;
               }
               folder.mkdir();
               continue entries_loop;
            }
            File file = new File(bundleFolder, entry.getKey());
            if(!isWithin(bundleFolder, file)){
               _logger.error("Skipping asset entry outside of the bundle folder: " + entry.getKey());
               continue entries_loop;
            }
            // `createNewFile` leaves an existing file in place, and the stream contents are then
            // written into it. Any exception aborts the whole loop and returns an empty string, so
            // no CSS dependencies are produced.
            file.createNewFile();
            InputStream inputStream = entry.getValue();
            if(inputStream != null){
               FileUtil.writeFile(inputStream, file);
            }
         }
      } catch (Exception e) {
         _logger.error("Error in creating assets folder in bundle: " + _theBundle.getName(), e);
         return "";
      }
   
      //create assets/css and content
      if(list == null || list.isEmpty()){
         _logger.info("No properties files are found in the bundle: " + _theBundle.getName());
         return "";
      }
      // The `assets` and `css` folders are created here if no jar entry produced them.
      File assetsFolder = new File(pluginFile.getParentFile(), "assets");
      if(!assetsFolder.exists()){
         assetsFolder.mkdir();
      }

      File cssDir = new File(assetsFolder, "css");
      if(!cssDir.exists()){
         cssDir.mkdir();
      }
      
      StringBuffer buffer = new StringBuffer();
      for(File file: list){
         // Each properties file yields at most one CSS file. Its URI is `/<bundle folder
         // name>/assets/css/<css file>`.
         String cssFile = this.processCssFile(file, cssDir, bundleFolder.getName());
         if(cssFile != null){
            buffer.append("<dependency type='css' uri='");
            buffer.append("/").append(bundleFolder.getName());
            buffer.append("/assets/css/");
            buffer.append(cssFile);
            buffer.append("'/>");
         }
      }
      
      return buffer.toString();
   }
   
   /**
    * A line `vm=Embed("images/vm.png")` in bundle folder `p` becomes the CSS rule
    * `.icon-vm{background-image: url(/p/assets/images/vm.png);}`. The property line is rewritten
    * as `vm=/p/assets/images/vm.png`. All other lines, including comments, are copied unchanged.
    */
   private String processCssFile(File propertiesFile, File cssDir, String bundleFolderName){
      try{
         String bundleUrl = "/" + bundleFolderName;
         StringBuffer buffer = new StringBuffer();
         StringBuffer propsBuffer = new StringBuffer();
         BufferedReader reader = new BufferedReader(new FileReader(propertiesFile));
         String line = null;
         while((line = reader.readLine()) != null){
            Matcher matcher = PROPERTY_ENTRY_EX.matcher(line);
            boolean found = matcher.find();
            if(!found){
               propsBuffer.append(line).append("\n");
               continue;
            }
            String key = matcher.group(1);
            String value = matcher.group(2);
            Matcher imageMatcher = IMAGE_REG_EX.matcher(value);
            boolean matched = imageMatcher.matches();
            if(!matched){
               propsBuffer.append(line).append("\n");
               continue;
            }
            String url = imageMatcher.group(1);
            // Only the file name is kept, so the URL always points into `assets/images` whatever
            // folder the `Embed` path named.
            String fileName = url.substring(url.lastIndexOf("/")+1);
            StringBuffer imageUrl = new StringBuffer();
            imageUrl.append(bundleUrl).append("/assets/images/");
            imageUrl.append(fileName);

            buffer.append(".icon-").append(key).append("{");
            buffer.append("background-image: ").append("url(").append(imageUrl).append(")").append(";");
            buffer.append("}").append("\n");
            propsBuffer.append(key).append("=").append(imageUrl).append("\n");
         }
         reader.close();
         String content = buffer.toString();
         // When no line held an `Embed` value, the properties file is left untouched and null is
         // returned, so no dependency is emitted.
         if(content.isEmpty()){
            return null;
         }
         
         //write properties
         BufferedWriter writer = new BufferedWriter(new FileWriter(propertiesFile));
         writer.write(propsBuffer.toString());
         writer.close();
         
         //create related css file
         String propertiesName = propertiesFile.getName();
         // Every file passed in was extracted because its name ends with `.properties`, so
         // `indexOf` does not return -1 here.
         int i = propertiesName.indexOf(".properties");
         String cssFileName = propertiesName.substring(0, i) + ".css";
         File cssFile = new File(cssDir, cssFileName);
         if(!cssFile.exists()){
            cssFile.createNewFile();
         }
         // `FileWriter` truncates the file, so an earlier CSS file of the same name is replaced.
         FileWriter fWriter = new FileWriter(cssFile);
         fWriter.append(content);
         fWriter.close();
         return cssFile.getName();
      }catch(Exception e){
         // Any failure is logged and gives null, so this file contributes no dependency and the
         // other files still get processed.
         _logger.error("Unable to emit css file from the properties file: " + propertiesFile, e);
         return null;
      }
   }

   /**
    * Process properties files in given bundle
    * - create locales sub-folder and add the properties files in it
    */
   private String processPropertiesFiles(File bundleFolder, List<File> outList) {
      File localesFolder = new File(bundleFolder, "locales");
      if(localesFolder.exists()){
         // `File.delete` removes the folder only when it is empty. Otherwise the folder and its
         // files stay, and `mkdir` leaves it as it is.
         localesFolder.delete();
      }
      localesFolder.mkdir();

      String fileName = null;
      Set<String> set = new HashSet<String>();
      try {
         
         Enumeration<JarEntry> entries = _theBundle.entries();
         while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if(entryName.startsWith("locales/") && entryName.endsWith(".properties")){
               // The `locales/` prefix is removed, so subfolder names remain in the path.
               // `replace` also removes any later `locales/` occurrence in the name.
               fileName = entry.getName().replace("locales/", "");
               
               //normalize fileName
               fileName = fileName.replace('-', '_');
               File file = new File(localesFolder, fileName);
               if(!isWithin(localesFolder, file)){
                  _logger.error("Skipping properties entry outside of the locales folder: " + entryName);
                  continue;
               }
               // The resource name is taken from the original entry name, which is why both hyphen
               // and underscore suffixes are listed. The set removes duplicates, so
               // `strings_en_US` and `strings_fr_FR` both give a single `strings` resource.
               this.addPropertiesFileName(set, entryName.replace("locales/", "").replace(".properties", ""));
               file.createNewFile();
               // The file is listed for the CSS step only after it has been written successfully.
               FileUtil.writeFile(_theBundle.getInputStream(entry), file);
               
               outList.add(file);
            }
         }
      } catch (Exception e) {
         // An exception stops the remaining entries from being read; files written before it stay
         // extracted and listed.
         _logger.error("Error in processing properties file: " + fileName, e);
      }
      
      if(set.isEmpty()){
         return "";
      }
      
      StringBuffer buffer = new StringBuffer();
      buffer.append("<resources baseUrl='").append("locales/").append("'>");
      // HashSet iteration order is unspecified, so the `resource` elements can come out in any
      // order.
      for(String propsName : set){
         buffer.append("<resource>").append(propsName).append("</resource>");
      }
      buffer.append("</resources>");
      return buffer.toString();
   }
   
   private static boolean isWithin(File base, File file) throws IOException {
      String basePath = base.getCanonicalPath();
      String path = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      // Adding the separator to the prefix stops a sibling such as `/a/bundle2` from passing as
      // inside `/a/bundle`. The base path itself counts as within.
      return path.equals(basePath) || path.startsWith(prefix);
   }
   
   private void addPropertiesFileName(Set<String> set, String file){
      for(String locale : supportedLocales){
         file = file.replace(locale, "");
      }
      set.add(file);
   }
}
