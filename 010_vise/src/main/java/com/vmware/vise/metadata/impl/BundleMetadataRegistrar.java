package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.ResourceUtilMessageLocalizer;
import com.vmware.vise.metadata.TypeDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides way to deserialize an instance of BundleMetadata class from the
 * xml file content and to register it into the MetadataServiceRegistry.
 * 
 */
public class BundleMetadataRegistrar {

   private static final Log _logger =
         LogFactory.getLog(BundleMetadataRegistrar.class);

   /**
    * Must be set before any instance is created, because the constructor registers at once.
    */
   public static MetadataServiceRegistryInternal metadataRegistry;

   private final String _resourceInfoFilename;
   private final String _resourceInfoMessagesFilename;

   /**
    * This holder class is used to enable lazy initialization of the
    * JAXBContext used for the unmarshaling of the BundleMetadata
    */
   private static class JAXBContextHolder {
      public static final JAXBContext INSTANCE;

      static {
         JAXBContext jaxbContext = null;
         try {
            jaxbContext = JAXBContext.newInstance(BundleMetadata.class);
         } catch (JAXBException e) {
            throw new ExceptionInInitializerError(e);
         }
         INSTANCE = jaxbContext;
      }
   }

   /**
    * Deserialize and register the metadata from the given location. 
    * 
    * @param resourceInfoXMLFilename - location of the metadata to be deserialized.
    */
   public BundleMetadataRegistrar(String resourceInfoXMLFilename) {
      this(resourceInfoXMLFilename, null);
   }
   
   /**
    * Deserialize and register the metadata from the given location. 
    * 
    * @param resourceInfoXMLFilename - location of the metadata to be deserialized.
    * @param resourceInfoMessagesFilename - base name of the resource bundle
    *        used for localization, or null for the default one.
    */
   public BundleMetadataRegistrar(String resourceInfoXMLFilename,
         String resourceInfoMessagesFilename) {
      this._resourceInfoFilename = resourceInfoXMLFilename;
      this._resourceInfoMessagesFilename = resourceInfoMessagesFilename;
      // All work happens here: constructing an instance is what registers the metadata.
      registerMetadata();
   }

   /** Register the metadata into the MetadataServiceRegistry */
   private void registerMetadata() {

      BundleMetadata deserializedMetadata = getBundleMetadata();

      if (deserializedMetadata == null) {
         return;
      }

      _logger.info(
            "Metadata Service is registering the metadata found in file '"
                  + _resourceInfoFilename + "'");

      // The context class loader of the constructing thread must see the message bundle as well as
      // the XML file.
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      ResourceUtilMessageLocalizer messageLocalizer = new
            ResourceUtilMessageLocalizer(classLoader,
                  _resourceInfoMessagesFilename);

      if (deserializedMetadata.typeInfo != null) {
         // Tags are set before registration so the registry receives them.
         processTypeInfo(deserializedMetadata.typeInfo);
         metadataRegistry.registerTypeMetadata(deserializedMetadata.typeInfo,
               messageLocalizer);
      }
      // Property metadata is registered even when no type metadata is present.
      if (deserializedMetadata.propertyInfo != null) {
         metadataRegistry.registerPropertyMetadata(deserializedMetadata.propertyInfo,
               messageLocalizer);
      }

   }

   private void processTypeInfo(TypeDescriptorEx[] typeDescrArry) {
      for (TypeDescriptorEx typeInfo : typeDescrArry) {
         TypeDescriptor typeDescriptor = typeInfo.getTypeDescriptor();
         // Creates the tag map when the XML gave none. Any "userSearchable" value from the XML is
         // then overwritten with "false".
         if (typeDescriptor.tags == null) {
            typeDescriptor.tags = new HashMap<>();
         }
         //till we discover some safe search mechanisms for this types
         //we will put the value of the userSearchable to false
         typeDescriptor.tags.put("userSearchable", "false");
      }
   }

   /** 
    * Returns an instance of BundleMetadata class, which holds the information
    * found in the resource-info file. <br>
    * The file is loaded through the context class loader of the current
    * thread.
    * 
    * @return 
    *       an instance of the BundleMetadata class
    *       if a metadata is found.
    *       empty instance of  BundleMetadata object otherwise .
    */
   private BundleMetadata getBundleMetadata() {
      
      // Returned as is when unmarshalling throws: the error is logged and the caller gets an empty
      // BundleMetadata.
      BundleMetadata bundleMetadata = new BundleMetadata();
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      try (InputStream resourceStream = classLoader
                  .getResourceAsStream(_resourceInfoFilename)) {
            if (resourceStream == null) {
               return bundleMetadata;
            }

            if (_logger.isDebugEnabled()) {
               _logger.debug(
                     "Found metadata stream for: " + _resourceInfoFilename);
            }

            // A new Unmarshaller per call, since only the JAXBContext is shared.
            Unmarshaller unmarshaller =
                  JAXBContextHolder.INSTANCE.createUnmarshaller();
            /** Unmarshal the xml file into an instance of the metadata bundle*/
            bundleMetadata = (BundleMetadata) unmarshaller
                  .unmarshal(resourceStream);
      } catch (JAXBException | IOException ex) {
         _logger.error("Error while reading the resource metadata." + ex);
      }
      return bundleMetadata;
   }
}
