/*
 * Drops an extension whose id ends with "related" when the RelatedItemsManager returns an empty
 * summary for the single context object under that id. Every other extension is kept, and with
 * zero or several context objects the input list is returned unchanged. A manager exception is
 * logged and also drops that extension, since it is added only after a non-empty result. The
 * filter declares a context property but no filter properties, so it depends on extension ids, not
 * metadata.
 */
package com.vmware.vise.mvc.filters;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.mvc.relateditems.RelatedItemsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use RelatedItemsExtensionFilter in ExtensionService.getExtensions to filter
 * against related objects. Only extensions whose id ends with "related" are
 * filtered, and only when there is exactly one context object.
 *
 */
public class RelatedItemsExtensionFilter implements ExtensionObjectFilter {

   private static final String CONTEXT_OBJECTS = "contextObjects";

   /**
    * The match is case-sensitive and at the very end: "vm.related" is checked, "relatedVms" is
    * kept unchecked.
    */
   private static final String RELATED_OBJECTS_VIEWID_SUFFIX = "related";

   private final PropertyInfo[] _contextProperties;

   private final RelatedItemsManager _relatedItemsManager;

   private static final Log _logger = LogFactory
         .getLog(RelatedItemsExtensionFilter.class);

   public RelatedItemsExtensionFilter(RelatedItemsManager relatedItemsManager) {
      _relatedItemsManager = relatedItemsManager;

      PropertyInfo objects = new PropertyInfo();
      objects.name = CONTEXT_OBJECTS;
      objects.type = Object[].class.getName();
      objects.optional = false;
      _contextProperties = new PropertyInfo[] { objects };
   }

   @Override
   public boolean returnsInstantly() {
      // apply may call the related items manager once per matching extension.
      return false;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      return _contextProperties;
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      // Selection is by extension id only, so no metadata entry is required.
      return null;
   }

   @Override
   public List<ExtensionInfo> apply(List<ExtensionInfo> extensionInfos,
         Map<String, Object> context) {

      // A missing key yields a one-element array holding null, which passes the size check and is
      // handed to the manager.
      Object[] contextObjects = getContextObjects(context);

      // only a single context object is handled, otherwise return full list.
      if (contextObjects.length != 1) {
         return extensionInfos;
      }
      Object contextObject = contextObjects[0];

      List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();
      for (ExtensionInfo ei : extensionInfos) {
         if (!ei.getId().endsWith(RELATED_OBJECTS_VIEWID_SUFFIX)) {
            result.add(ei);
            continue;
         }

         try {
            // The extension id is passed as the view id, and the extension survives only when the
            // returned summary array has at least one entry.
            if (_relatedItemsManager.getRelatedItemsSummary(contextObject,
                  null, false, false, ei.getId()).length > 0) {
               result.add(ei);
            }
         } catch (Exception e) {
            // The extension is not added, so a lookup failure hides it instead of showing it
            // unchecked.
            _logger.error(
                  "Error while retrieving RelationSpecs for viewId: "
                        + ei.getId(),
                  e);
         }
      }

      return result;
   }

   /**
    * An array value is used as is; any other value, null included, is wrapped in a one-element
    * array.
    */
   private Object[] getContextObjects(Map<String, Object> context) {
      Object[] contextObjects;

      Object contextObjectsObj = context.get(CONTEXT_OBJECTS);
      if (contextObjectsObj instanceof Object[]) {
         contextObjects = (Object[]) contextObjectsObj;
      } else {
         contextObjects = new Object[] { contextObjectsObj };
      }
      return contextObjects;
   }
}
