/*
 * Runs a configured list of dynamic-OSGi validation checks over newly deployed plugin packages on
 * an executor, so the deploying caller is not held up. validate wraps both package collections in
 * a task; the task builds one metadata lookup over all deployed packages, skips packages that have
 * no reference, are not deployed or are exempt first-party ones, and runs every check on the rest,
 * sending findings to the shared listener. Progress goes to the main log, while _medicLogger
 * receives per-package start and finish lines tagged through slf4j MDC fields.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.OsgiUsageValidationListener;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

public class OsgiUsageValidationService {

   /**
    * Entry point of the service to be invoked with data on deployment actions.
    * 
    * @param deployPackages packages deployed in the ongoing operation
    * @param allPackages all packages now deployed after the deployment action(s) from {@code deployPackages}
    * @see PackageDeployData
    */
   public void validate(Collection<PackageDeployData> deployPackages, 
         Collection<PackageDeployData> allPackages) {
      try {
         // Returns at once; a rejected submission, as after executor shutdown, is logged and
         // dropped, so no validation runs for that deployment.
         _executor.execute(new OsgiUsageValidationTask(deployPackages, allPackages));
      } catch (RejectedExecutionException e) {
         _logger.error("Couldn't initiate validation of OSGi bad-practices.", e);
      }
   }

   /**
    * Helper class performing the actual work of OSGi validation.
    */
   private class OsgiUsageValidationTask implements Runnable {
      
      private static final String VALIDATION_START_MARKER = "==================================================";
      private static final String PLUGIN_PACKAGE_LOG_FIELD = "pluginPackage";
      private static final String VALIDATION_CHECK_LOG_FIELD = "validationCheck";
      private final Collection<PackageDeployData> _pluginPackagesToValidate;
      private final Collection<PackageDeployData> _deployedPluginPackages;
      
      /**
       * Create a validation task based on details of the ongoing operation.
       * 
       * @param deployPackages packages deployed in the ongoing operation
       * @param allPackages all packages now deployed after the deployment action(s) delivering {@code deployPackages}
       */
      public OsgiUsageValidationTask(Collection<PackageDeployData> deployPackages, 
            Collection<PackageDeployData> allPackages) {
         // Runs inside validate before submission, so the collections are checked in the caller's
         // thread.
         ValidationUtil.paramsNotNull(deployPackages, allPackages);
         _pluginPackagesToValidate = deployPackages;
         _deployedPluginPackages = allPackages;
      }

      public void run() {
         _logger.info("Started validation of OSGi bad practices.");
         
         // MDC values belong to the current thread, so the executor thread's earlier package field
         // is saved here and put back at the end.
         String previousPluginPackageContext = MDC.get(PLUGIN_PACKAGE_LOG_FIELD);
         // Set on the first package that gets validated; it gates both the start marker and the
         // closing marker, so a run that validates nothing writes neither.
         boolean logErrors = false;
         
         // look up metadata on deployed plugins once, for use by all validations
         PluginMetadataLookup metadataLookup = new PluginMetadataLookup(_deployedPluginPackages);

         for (PackageDeployData deploymentData : _pluginPackagesToValidate) {
            IdVersionPair pluginPackageId = deploymentData.getPackageRef();
            // A package with no reference is logged as skipped with null as its id.
            boolean packagePresent = (pluginPackageId != null);
            boolean packageActive = packagePresent && metadataLookup.isPluginDeployed(pluginPackageId);
            if (!packageActive) {
               StringBuilder message = new StringBuilder("OSGi validation skipped for plugin package ")
                                                   .append(pluginPackageId)
                                                   .append(". It is not deployed.");
               _logger.info(message);
               continue;
            }
            
            // Called per package, so the configuration property is read again for each one.
            if (skipFirstPartyPluginValidation(pluginPackageId)) {
               StringBuilder message = new StringBuilder("OSGi validation skipped for plugin package ")
                     .append(pluginPackageId)
                     .append(". It is a first party plugin.");
               _logger.info(message);
               continue;
            }

            try {
               if (!logErrors) {
                  // First validated package: mark the start of the run in the medic log.
                  MDC.put(PLUGIN_PACKAGE_LOG_FIELD, VALIDATION_START_MARKER);
                  MDC.put(VALIDATION_CHECK_LOG_FIELD, "");
                  _medicLogger.info("New validation of plugins started.");
                  logErrors = true;
               }
               
               String pluginNameVendor = metadataLookup.getPluginName(pluginPackageId)
                     + ", " + metadataLookup.getPluginVendor(pluginPackageId);
               // This package's _medicLogger lines carry its id in the package field, and STARTED,
               // then - while checks run, then FINISHED in the check field.
               MDC.put(PLUGIN_PACKAGE_LOG_FIELD, pluginPackageId.toString());
               MDC.put(VALIDATION_CHECK_LOG_FIELD, "STARTED");
               _medicLogger.info(new StringBuilder().append("Validating [").append(pluginNameVendor).append("]"));
               MDC.put(VALIDATION_CHECK_LOG_FIELD, "-");
               _logger.info(new StringBuilder().append("Started validating ").append(pluginPackageId));
               
               // Each check runs in its own try, so a RuntimeException from one is logged and the
               // remaining checks still run on the package; all checks share one lookup and one
               // listener.
               for (OsgiUsageValidationCheck validation : _validations) {
                  String validationInstance = validation.getClass().getSimpleName();
                  try {
                     _logger.info(new StringBuilder().append("Begin ").append(validationInstance)
                           .append(" on ").append(pluginPackageId));
                     validation.validate(pluginPackageId, metadataLookup, _listener);
                     _logger.info(new StringBuilder().append("End ").append(validationInstance)
                           .append(" on ").append(pluginPackageId));
                  } catch (RuntimeException e) {
                     _medicLogger.error(new StringBuilder("Unexpected error while running ")
                     .append(validationInstance)
                     .append(". Check main log for details."));
                     _logger.error(new StringBuilder()
                           .append("Error validating plugin ").append(pluginPackageId.toString())
                           .toString(), e);
                  }
               }
               MDC.put(VALIDATION_CHECK_LOG_FIELD, "FINISHED");
               _medicLogger.info(new StringBuilder().append("Validating [").append(pluginNameVendor).append("]"));
               _logger.info(new StringBuilder().append("Finished validating ").append(pluginPackageId));
            } catch (RuntimeException e) {
               _medicLogger.error("Unexpected error while validating plugin. Check main log for details.");
               _logger.error(new StringBuilder()
                     .append("Error validating plugin ").append(pluginPackageId.toString())
                     .toString(), e);
            }
         }
         
         // Writes the closing marker line and restores the saved package field; the check field is
         // left empty.
         if (logErrors) {
            MDC.put(PLUGIN_PACKAGE_LOG_FIELD, VALIDATION_START_MARKER);
            MDC.put(VALIDATION_CHECK_LOG_FIELD, "");
            _medicLogger.info("Validation of all plugins finished.");
            MDC.put(PLUGIN_PACKAGE_LOG_FIELD, previousPluginPackageContext);
         }
         
         _logger.info("Finished validation of OSGi bad practices.");
      }
   }

   /**
    * Skips a package only when its id, version ignored, is in the first-party set and the property
    * is not exactly true; the comparison is case-sensitive, so TRUE still skips. A failed read
    * counts as unset, which keeps the skip.
    */
   private final boolean skipFirstPartyPluginValidation(IdVersionPair pluginPackageId) {
      // unless the property is set to "true", only validate plugins outside of the list
      String validateFirstPartyPluginsSetting = null;
      try {
         validateFirstPartyPluginsSetting = _configService.getProperty(FIRST_PARTY_VALIDATION_PROPERTY);
      } catch (Exception e) {
         // property could not be read, treated below as not set
         _logger.warn("Could not check " + FIRST_PARTY_VALIDATION_PROPERTY + " property.", e);
      }
      boolean validateAllPlugins = FIRST_PARTY_VALIDATION_ENABLED.equals(validateFirstPartyPluginsSetting);
      return !validateAllPlugins && _firstPartyPlugins.contains(pluginPackageId.getId());
   }

   private static final Log _logger = LogFactory.getLog(OsgiUsageValidationService.class);
   private static final Log _medicLogger = LogFactory.getLog("osgiUsageValidator.Logger");
   private static final String FIRST_PARTY_VALIDATION_PROPERTY = "validateFirstPartyPlugins";
   private static final String FIRST_PARTY_VALIDATION_ENABLED = "true";
   /**
    * Package ids exempt from validation by default; filled once in the static block and afterwards
    * only read.
    */
   private static final Set<String> _firstPartyPlugins = new HashSet<String>();
   static 
   {
      _firstPartyPlugins.add("com.vmware.ds");
      _firstPartyPlugins.add("com.vmware.license.client");
      _firstPartyPlugins.add("com.vmware.opsmgmt.client");
      _firstPartyPlugins.add("com.vmware.vsphere.client.srupload");
      _firstPartyPlugins.add("com.vmware.ssoadminui");
      _firstPartyPlugins.add("com.vmware.vsphere.client.telemetry");
      _firstPartyPlugins.add("com.vmware.vca.marketing.ngc.ui");
      _firstPartyPlugins.add("com.vmware.vco");
      _firstPartyPlugins.add("com.vmware.vsphere.client");
      _firstPartyPlugins.add("com.vmware.vsphere.client.modules");
      _firstPartyPlugins.add("com.vmware.vsphere.client.html");
   }
   
   private final ConfigurationService _configService;
   private final OsgiUsageValidationListener _listener;
   private final ExecutorService _executor;
   /**
    * Checks run in this list's order for every validated package.
    */
   private final List<OsgiUsageValidationCheck> _validations;

   /**
    * Primary constructor allowing injection of dependencies.
    * 
    * @param configService service to read configuration from
    * @param listener listener for problematic uses of OSGi in the deployed plugin packages.
    * @param executor executor handling validations
    * @param validations list of validation checks that will be run by this service
    */
   protected OsgiUsageValidationService(
         ConfigurationService configService, OsgiUsageValidationListener listener, ExecutorService executor,
         List<OsgiUsageValidationCheck> validations) {
      // Protected, so instances come from subclasses or code in the same package.
      ValidationUtil.paramsNotNull(configService, listener, executor, validations);
      _configService = configService;
      _listener = listener;
      _executor = executor;
      _validations = validations;
   }

}
