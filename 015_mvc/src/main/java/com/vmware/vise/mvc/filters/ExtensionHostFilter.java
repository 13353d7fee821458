package com.vmware.vise.mvc.filters;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use {@link ExtensionHostFilter} in {@link ExtensionService#getExtensions} to
 * hide extensions that have the metadata {@link #REQUIRES_HOSTED_EXTENSIONS} set
 * to true but have no hosted extensions. For description of hosted extensions
 * see {@link ExtensionService#getExtensionObjects}
 *
 */
public class ExtensionHostFilter implements ExtensionObjectFilter {

   private static final Log _logger = LogFactory
         .getLog(ExtensionHostFilter.class);

   /**
    * Metadata key read from each extension. It is also published through getFilterProperties as a
    * required Boolean property.
    */
   private static final String REQUIRES_HOSTED_EXTENSIONS = "requiresHostedExtensions";

   private final PropertyInfo[] _filterProperties;

   private ExtensionService _extensionService;

   /**
    * Create an instance of {@link ExtensionHostFilter}
    *
    * @param service
    *           the service used to find hosted extensions for a given hostId
    */
   public ExtensionHostFilter(ExtensionService service) {
      _extensionService = service;
      PropertyInfo requiresHostedExtensions = new PropertyInfo();
      requiresHostedExtensions.name = REQUIRES_HOSTED_EXTENSIONS;
      requiresHostedExtensions.type = Boolean.class.getName();
      requiresHostedExtensions.optional = false;
      // Built once and shared, so getFilterProperties returns this same array on every call.
      _filterProperties = new PropertyInfo[] { requiresHostedExtensions };
   }

   @Override
   public boolean returnsInstantly() {
      // hosted extensions are looked up through the extension service
      return false;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      // No context properties are declared. The context map is only passed on to
      // getExtensionObjects.
      return null;
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      return _filterProperties;
   }

   /**
    * Filters out all extensions that have the metadata
    * {@link #REQUIRES_HOSTED_EXTENSIONS} set to true and do not contain any
    * entries in the metadata 'hostedPointsIds' or contain 1 or more
    * 'hostedPointsIds' but no extension has a points id in hostedPointsIds.
    */
   @Override
   public List<ExtensionInfo> apply(List<ExtensionInfo> extensions,
         Map<String, Object> context) {
      List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();

      for (ExtensionInfo ei : extensions) {
         boolean requiresHosts = false;
         // filter metadata will (should) contain the REQUIRES_HOSTED_EXTENSIONS
         // key.
         Boolean requires = (Boolean) ei.getMetadata().get(
               REQUIRES_HOSTED_EXTENSIONS);
         // A missing or null value counts as false, and the extension is then kept without any
         // lookup.
         if (requires != null && requires) {
            requiresHosts = true;
         }
         if (requiresHosts) {
            String[] extensionPointIds = ei.getHostedPointsIds();
            // An extension that requires hosts but lists no hosted points is left out of the
            // result. Only an error is logged; nothing is thrown.
            if (ArrayUtil.isNullOrEmpty(extensionPointIds)) {
               // don't break context menu because of programmer error
               _logger.error("ExtensionHostFilter: Extension with id '"
                     + ei.getId() + "' should specify at least 1 hostedPoint.");
            } else {
               // Points are checked in order, and the loop stops at the first point with objects,
               // so later points cost no service calls.
               for (String pointId : extensionPointIds) {
                  List<?> extensionObjects = _extensionService
                        .getExtensionObjects(pointId, context, false);
                  // A null answer from the service is treated the same as an empty list.
                  if (extensionObjects != null && !extensionObjects.isEmpty()) {
                     // found a hosted extension
                     result.add(ei);
                     // escape loop as to not add duplicates to result list
                     break;
                  }
               }
            }
         } else {
            /*
             * the REQUIRES_HOSTED_EXTENSIONS key is missing or not set to true
             */
            result.add(ei);
         }
      }
      // Kept extensions appear in the same order as in the input list.
      return result;
   }
}
