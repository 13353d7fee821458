/*
 * Keeps only the extensions whose "feature" metadata expression evaluates as enabled through the
 * injected FeatureStateService, and logs at info level each one it drops. The constructor declares
 * that single required String filter property. No context properties are declared, and apply never
 * reads the context map. apply walks the input once and keeps the survivors in their original
 * order.
 */
package com.vmware.vise.mvc.filters;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.FeatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An ExtensionObjectFilter that returns extensions with features evaluated as enabled.
 */
public class FeatureStateFilter implements ExtensionObjectFilter {
   private static final Log _logger = LogFactory
         .getLog(FeatureStateFilter.class);

   /**
    * Metadata key read from every extension in apply, and also advertised as the one required
    * filter property.
    */
   private static final String FEATURE_METADATA_TAG = "feature";

   private final PropertyInfo[] _filterProperties;
   private final FeatureStateService _featureStateService;

   @Autowired
   public FeatureStateFilter(FeatureStateService featureStateService) {

      _featureStateService = featureStateService;
      
      // Describes the metadata entry this filter needs: a non-optional String holding the feature
      // expression.
      PropertyInfo featureProperty = new PropertyInfo();
      featureProperty.name = FEATURE_METADATA_TAG;
      featureProperty.type = String.class.getName();
      featureProperty.optional = false;
      _filterProperties = new PropertyInfo[] { featureProperty };
   }

   @Override
   public boolean returnsInstantly() {
      // apply only consults the feature state service and each extension's own metadata, never the
      // context objects.
      return true;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      // No context entries are declared, matching apply, which ignores its context argument.
      return null;
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      return _filterProperties;
   }

   public List<ExtensionInfo> apply(List<ExtensionInfo> extensions,
         Map<String, Object> context) {

      List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();
      String feature = null;
      for (ExtensionInfo info : extensions) {
         // The metadata value must be a String or null, otherwise the cast throws
         // ClassCastException; a missing key yields null, which is handed unchanged to the
         // evaluator.
         feature = (String) info.getMetadata().get(FEATURE_METADATA_TAG);
         boolean filterOutExtension = !FeatureUtil
               .evaluateFeatureExpression(_featureStateService, feature);
         if (filterOutExtension) {
            // The log line cannot tell a disabled feature from an unknown one, because both come
            // back from the evaluator as the same false result.
            _logger.info(info.getId()
                  + " has been filtered out. "
                  + "Either feature is disabled or feature does not exist. "
                  + "Feature Expression: " + feature);
         } else {
            result.add(info);
         }
      }

      return result;
   }
}
