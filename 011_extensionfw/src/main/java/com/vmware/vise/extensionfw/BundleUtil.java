package com.vmware.vise.extensionfw;

import flex.messaging.MessageBroker;
import flex.messaging.validators.ClassDeserializationValidator;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for dealing with bundles
 *
 */
public class BundleUtil {

   private static final Log          _logger                       = LogFactory.getLog(BundleUtil.class);

   /**
    * Broker name looked up by both methods; when no broker is registered under it, neither method
    * changes anything.
    */
   private static final String       SPRING_DEFAULT_MESSAGE_BROKER = "_messageBroker";

   private static final String       DS_QUERY_PACKAGE              = "com.vmware.vise.data.query";

   /**
    * Add each package to the allowed package deserializations for BlazeDS, so that
    * objects from these packages can arrive at the server for deserialization. This
    * utility method only adds to the message broker validator the packages that do
    * not start with "com.vmware."
    */
   public static void addAllowClassPatternToDefaultMessageBroker(Set<String> packages) {
      // A null or empty set returns before the broker is looked up.
      if(packages == null || packages.size() == 0) {
         return;
      }

      MessageBroker broker = MessageBroker
            .getMessageBroker(SPRING_DEFAULT_MESSAGE_BROKER);
      if(broker == null) {
         // no default message broker is available
         return;
      }

      ClassDeserializationValidator validator = (ClassDeserializationValidator) broker.getDeserializationValidator();
      for(String pkg : packages) {
         // Packages starting with "com.vmware." are never added here; only other packages get a
         // pattern.
         if(pkg.startsWith("com.vmware.")) {
            continue;
         }
         // Example: "org.example.model" becomes "org.example.model.*".
         String pattern = pkg + ".*";
         _logger.debug("New pattern allowed in endpoints-app message-broker deserialization: " + pattern);
         validator.addAllowClassPattern(pattern);
      }
   }

   /**
    * Update the {@link ClassDeserializationValidator} of the default message
    * broker to allow the classes coming from the packages exported by the
    * given {@code jarfw} bundle if this bundle depends on the DS query package
    * {@link BundleUtil#DS_QUERY_PACKAGE}
    */
   public static void updateDefaultMessageBrokerValidator(BundleInfo jarfw) {
      // check if there is a message broker
      MessageBroker broker = MessageBroker
            .getMessageBroker(SPRING_DEFAULT_MESSAGE_BROKER);
      if(broker == null) {
         // no default message broker is available
         return;
      }

      // check if this bundle depends on the DS query package, if so update
      // the message broker validator to allow all packages exported by this
      // bundle
      BundlePackageInfo bundlePackagesInfo = new BundlePackageInfo(jarfw);
      // Only bundles that import DS_QUERY_PACKAGE have their exported packages allowed; other
      // bundles leave the validator unchanged.
      if(!bundlePackagesInfo.getImportPackages().contains(DS_QUERY_PACKAGE)) {
         // this JAR does not depend on the DS Query API/package
         return;
      }

      // allow client side objects from the exported packages of this bundle
      // to be de-serialized into real Java objects by the message broker
      addAllowClassPatternToDefaultMessageBroker(bundlePackagesInfo
            .getExportPackages());
   }
}
