package com.vmware.vise.mvc.lists.util;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.lists.ColumnDataSourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Common utilities for list
 */
public class ListUtil {
   private static final Log _logger = LogFactory.getLog(ListUtil.class);

   /**
    * Fallback returned when the extension cannot be read, or when no column requests any property.
    */
   public static final String[] DEFAULT_PROPERTIES = new String[] {"name", "primaryIconId", "labelIds"};

   /**
    * Obtains which properties of a managed entity type should be fetched,
    * given the registered extensions.
    * @param extensionService The {@link ExtensionService} used to query the registered extensions
    * @param extensionId The extension id
    * @return An array of strings containing the properties to fetch.
    */
   public static String[] getPropertiesToFetch(ExtensionService extensionService, String extensionId) {
      String[] requestedPropertiesArr = null;
      ExtensionInfo info;

      try {
         info = extensionService.getExtensionInfo(extensionId);
      } catch (Exception e) {
         _logger.error("Error when fetching extension info for " + extensionId);
         return DEFAULT_PROPERTIES;
      }

      if (info == null || info.getHostedPointsIds() == null
            || info.getHostedPointsIds().length == 0) {
         return DEFAULT_PROPERTIES;
      }

      String[] hostedPointsIds = info.getHostedPointsIds();

      // Only a single hosted point is accepted. Several are rejected rather than merged.
      if (hostedPointsIds.length > 1) {
         // A list hosted at more than one hosted point is not supported
         throw new IllegalArgumentException("Multiple hosted point ids not supported" +
               ", extension id: " + extensionId);
      }

      String hostedPointId = hostedPointsIds[0];

      List<String> requestedProperties = new ArrayList<>();
      // Find what dynamic properties we may require
      List<ColumnDataSourceInfo> columnDataSourceInfos =
            extensionService.getExtensionObjects(hostedPointId, null, false);

      for (ColumnDataSourceInfo columnDataSourceInfo : columnDataSourceInfos) {
         if (columnDataSourceInfo.requestedProperties == null) {
            continue;
         }

         // Every element is appended. A property requested by two columns therefore appears twice
         // in the result.
         CollectionUtils.mergeArrayIntoCollection(columnDataSourceInfo.requestedProperties,
               requestedProperties);
      }

      // If no column requested a property, or every column had a null array, the defaults are used
      // so that something is still fetched.
      if (requestedProperties.size() == 0) {
         requestedPropertiesArr = DEFAULT_PROPERTIES;
      }
      else {
         requestedPropertiesArr = requestedProperties.toArray(new String[0]);
      }
      return requestedPropertiesArr;
   }
}
