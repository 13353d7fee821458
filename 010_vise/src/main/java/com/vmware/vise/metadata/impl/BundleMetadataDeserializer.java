package com.vmware.vise.metadata.impl;

import com.vmware.vise.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;

/**
 * Helper class which provides deserialized instance of BundleMetadata
 * from an instance of osgi.framework.Bundle
 * 
 */
public class BundleMetadataDeserializer {

   private static final Log _logger = LogFactory
         .getLog(BundleMetadataDeserializer.class);
   
   private static final String METADATA_FILE_NAME = "resource-info.xml";

   /**
    * This holder class is used to enable lazy initialization of the 
    * JAXBContext used for the unmarshalling of the BundleMetadata
    */
   private static class JAXBContextHolder {
      public static final JAXBContext INSTANCE;
      
      static {
         // Runs once, on first access to INSTANCE, under the JVM class-init lock, so concurrent
         // callers share one context. If creation fails, later accesses throw
         // NoClassDefFoundError.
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
    * Returns an instance of BundleMetadata class, which holds the information
    * found in the resource-info.xml file. <br>
    * resource-info.xml is looked up at the root of the given bundle.
    * 
    * @param bundle - instance of the OSGI framework bundle
    * @return 
    *       an instance of the BundleMetadata class
    *       if a metadata is found in the given bundle, null otherwise.
    */
   public static BundleMetadata getBundleMetadata(Bundle bundle) {

      // Null is returned only when the bundle root has no resource-info.xml. A JAXB or I/O failure
      // is logged and this empty instance is returned, so callers cannot tell a broken file from
      // an empty one.
      BundleMetadata bundleMetadata = new BundleMetadata();
      try {
            //Try to find a metadata URL pointing to an existing resource
            URL metaDataURL = bundle.getEntry(METADATA_FILE_NAME);

            if (metaDataURL == null) {
               return null;
            }

            // A new Unmarshaller per call: JAXBContext may be shared across threads, Unmarshaller
            // may not.
            Unmarshaller unmarshaller =
                  JAXBContextHolder.INSTANCE.createUnmarshaller();
            unmarshaller.setEventHandler(
                  new LoggingJaxbValidationEventHandler(bundle));
            
            //Unmarshal the xml file into an instance of the metadata bundle
            InputStream metaDataStream = metaDataURL.openStream();
            try {
               bundleMetadata = (BundleMetadata) unmarshaller
                     .unmarshal(metaDataStream);
            } finally {
               metaDataStream.close();
            }
      } catch (JAXBException ex) {
         _logger.error(ex);
      } catch (IOException ex) {
         _logger.error(ex);
      }
      return bundleMetadata;
   }

   static class LoggingJaxbValidationEventHandler
         implements ValidationEventHandler {

      private static final Log _logger =
            LogFactory.getLog(LoggingJaxbValidationEventHandler.class);
      
      private final Bundle _bundle;

      public LoggingJaxbValidationEventHandler(Bundle bundle) {
         super();
         // Required because every message names the bundle's symbolic name.
         if (bundle == null) {
            throw new IllegalArgumentException(
                  "The bundle shouldn't be null");
         }
         _bundle = bundle;
      }

      @Override
      public boolean handleEvent(ValidationEvent event) {

         int severity = event.getSeverity();
         String msg = buildMessage(event);

         if (severity == ValidationEvent.WARNING) {
            _logger.warn(msg);
         } else {
            _logger.error(msg);
         }
         // Returning true asks the unmarshaller to continue, so problems are logged rather than
         // ending the read.
         return true;
      }

      private String buildMessage(ValidationEvent event) {

         StringBuilder result = new StringBuilder(200);

         ValidationEventLocator locator = event.getLocator();
         // A negative line or column means unknown and is left out. Example output: "Line 3,
         // Column 7: Problem while parsing the metadata in bundle b from URL u: msg".
         if (locator.getLineNumber() >= 0) {
            result.append("Line ").append(locator.getLineNumber());
         }
         if (locator.getColumnNumber() >= 0) {
            if (result.length() > 0) {
               result.append(", ");
            }
            result.append("Column ").append(locator.getColumnNumber());
         }
         if (result.length() > 0) {
            result.append(": ");
         }
         result.append(
               "Problem while parsing the metadata in bundle ")
               .append(_bundle.getSymbolicName());
         URL url = locator.getURL();
         if (url != null) {
            result.append(" from URL ").append(url);
         }
         result.append(": ").append(event.getMessage());

         Throwable linkedException = event.getLinkedException();
         if (linkedException != null) {
            // The full stack trace is appended, so one log entry carries the cause.
            String excWithStack = ExceptionUtil.
                  getStackTrace(linkedException);
            result.append("\nLinked exception: ").append(excWithStack);
         }
         return result.toString();
      }
   }
}
