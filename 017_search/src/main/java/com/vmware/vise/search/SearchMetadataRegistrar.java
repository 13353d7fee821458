package com.vmware.vise.search;

import com.vmware.vise.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * A self-registrar for metadata source file.
 * The responsibility of this class is to load the specified metadata xml file and register
 * it into a {@code SearchServiceExtensionRegistry} under a sourceId, which is created
 * based on the given xml file location.
 * 
 * This class can be used as a default way of registering metadata for search component.
 * 
 */
public class SearchMetadataRegistrar {
   /**
    * Everything happens in the constructor. No loading error reaches the caller; a failure is only
    * logged.
    */
   private static final Logger _logger = LoggerFactory.getLogger(SearchMetadataRegistrar.class);

   public SearchMetadataRegistrar(SearchServiceExtensionRegistry searchRegistry, String filePath) {
      // Leaves both sourceId and classLoader null, so the context class loader is used.
      this(searchRegistry, filePath, null);
   }
   
   public SearchMetadataRegistrar(SearchServiceExtensionRegistry searchRegistry, String filePath,
         String sourceId) {
      this(searchRegistry, filePath, sourceId, null);
   }

   /**
    * Creates a new metadata registrar in order to register the specified metadata file
    * into the specified {@code SearchServiceExtensionRegistry}.
    * 
    * @param searchRegistry the {@code SearchServiceExtensionRegistry} into which the given
    * metadata will be registered.
    * @param filePath the xml file location relative to the project classpath.
    * @param sourceId optional sourceID which to be used to identify the source of
    * the metadata. if the parameter value is not provided, the sourceId will be derived
    * from the specified xml metadata file name.
    * @param classLoader can be not specified and in this case the current thread context classloader
    * will be used
    */
   public SearchMetadataRegistrar(
         SearchServiceExtensionRegistry searchRegistry,
         String filePath,
         String sourceId, ClassLoader classLoader) {
      
      // The registrar keeps no state. Constructing it is the whole registration.
      registerSearchMetadata(searchRegistry, filePath, sourceId, classLoader);
   }

   
   /** REGISTERING the metadata at the object in the registry
    * Load xml file from the given file path
    * Get a document object that will then be used for registering the metadata to the SearchService object 
    */
   private void registerSearchMetadata(SearchServiceExtensionRegistry searchRegistry,
         String filePath,
         String sourceId,
         ClassLoader classLoader) {
      Document doc = null;
      
      /*in one of the flows which uses EXTENSION REGISTRY; the registrar does not know which is the classLoader
       * and hence the thread context classloader should be used - the provided classloader is optional, 
       * hence if not provided here default to the context one
       */
      if (classLoader == null) {
         // The context class loader is the fallback when none is given.
         classLoader = Thread.currentThread().getContextClassLoader();
      }
      
      try {
         // Any exception while loading is logged and swallowed, so the caller cannot tell that
         // registration did not happen.
         doc = XMLUtil.loadXmlFile(classLoader.getResourceAsStream(filePath));
      } catch (Exception ex) {
         //we do not propagate any exception, we just write it to the log
         _logger.error("Error loading xml file from location: " + filePath, ex);
      }
      
      // Nothing is registered when the document could not be loaded.
      if (doc == null) { // Failed to load xml file
         return;
      }
      
      // Register the source document into the registry
      _logger.info("Start registering metadata from file: {}", filePath);
      // The first argument is always the id derived from the file name. The given sourceId is
      // passed separately and may be null.
      searchRegistry.registerMetadata(getSourceId(filePath), doc, classLoader, sourceId);
      _logger.info("Metadata have been registered from file: {}", filePath);
   }
   
   /** The source id extraction will consist of getting the simple filename (without the path in front of it)
    * @param filePath
    */
   private String getSourceId(String filePath) {
      // For "search/vm-metadata.xml" the id is "vm-metadata". With no slash, lastIndexOf returns
      // -1, so the id starts at index 0.
      int srcIdStart = filePath.lastIndexOf("/") + 1;
      int srcIdEnd = filePath.lastIndexOf(".");
      
      //in case there is no last "." in the file name (even though not very likely 
      // to happen assume that all the rest of the filePath is the source id
      if (srcIdEnd < srcIdStart) {
         // With no dot, the id runs to the end, so "meta" gives "meta".
         srcIdEnd = filePath.length();
      }
      
      String sourceId = filePath.substring(srcIdStart, srcIdEnd);
      return sourceId;
   }
}
