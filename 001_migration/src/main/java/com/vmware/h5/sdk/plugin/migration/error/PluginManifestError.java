/*
 * Catalog of error codes for extensions that cannot be migrated. Each constant pairs a code string
 * with a message template from the nested ErrorMessage holder. Callers read both through the
 * getters and fill the templates' %s placeholders themselves.
 */
package com.vmware.h5.sdk.plugin.migration.error;

import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;

public enum PluginManifestError {

   /**
    * Codes run from ERR_1001 to ERR_1006, one per constant.
    */
   GENERAL_UNSUPPORTED_ERR("ERR_1001", ErrorMessage.GENERAL_UNSUPPORTED_MSG),

   GLOBAL_VIEWS_UNSUPPORTED_ERR("ERR_1002", ErrorMessage.GLOBAL_VIEWS_UNSUPPORTED_MSG),

   ACTION_SPECS_UNSUPPORTED_ERR("ERR_1003", ErrorMessage.ACTION_SPECS_UNSUPPORTED_MSG),

   CONSTRAINTS_UNSUPPORTED_ERR("ERR_1004", ErrorMessage.CONSTRAINTS_UNSUPPORTED_MSG),

   EXTENSIONS_UNSUPPORTED_ERR("ERR_1005", ErrorMessage.EXTENSIONS_UNSUPPORTED_MSG),

   OBJECT_EXTENSIONS_UNSUPPORTED_ERR("ERR_1006", ErrorMessage.OBJECT_EXTENSIONS_UNSUPPORTED_MSG);

   private final String errorCode;
   private final String message;

   PluginManifestError(final String errorCode, final String message) {
      this.errorCode = errorCode;
      this.message = message;
   }

   public String getErrorCode() {
      return errorCode;
   }

   public String getMessage() {
      return message;
   }

   /**
    * Holds the templates apart from the enum constants so the constants can refer to them by name.
    * Placeholder counts are as follows: GENERAL, GLOBAL_VIEWS and OBJECT_EXTENSIONS take one,
    * ACTION_SPECS takes three (extension type, object type, class name), and CONSTRAINTS and
    * EXTENSIONS take none.
    */
   private static class ErrorMessage {

      private static final String GENERAL_UNSUPPORTED_MSG =
            "The following extensions are not supported in the plugin manifest version " +
                  ManifestVersion.VERSION_1_0_0.getVersion() + " for the extension type - %s.";

      /**
       * Starts with the general template, so it inherits that template's single %s for the
       * extension type.
       */
      private static final String GLOBAL_VIEWS_UNSUPPORTED_MSG =
            GENERAL_UNSUPPORTED_MSG + " Reason: since the current plugin manifest version " +
                  ManifestVersion.VERSION_1_0_0.getVersion() + " supports only one global extension " +
                  "Also, multiple global UI screens should be implemented in the plugin UI and " +
                  "nested into the single global view.";

      private static final String ACTION_SPECS_UNSUPPORTED_MSG =
            "The following extensions are not supported for the extension type - %s and " +
                  "object type - %s. Reason: Unsupported action spec with class name %s";

      private static final String CONSTRAINTS_UNSUPPORTED_MSG =
            "The following extension contains property conditions or privilege constraints " +
                  "in the metadata which are not supported in the plugin manifest version " +
                  ManifestVersion.VERSION_1_0_0.getVersion();

      private static final String EXTENSIONS_UNSUPPORTED_MSG =
            "The following extensions are not supported in the plugin manifest version " +
                  ManifestVersion.VERSION_1_0_0.getVersion();

      private static final String OBJECT_EXTENSIONS_UNSUPPORTED_MSG =
            "The following extensions are not supported for the object type %s";
   }
}
