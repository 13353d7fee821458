package com.vmware.vise.extensionfw;

import java.util.List;
import java.util.Map;

/**
 * Filters extensions based on some logic - e.g. execute remote call to
 * retrieve just some of the actions. Filtering of extension objects can happen
 * separately for two distinct set of context properties.<br/>
 * <i>Context</i> properties are found in the request and are used to provide
 * context to the filter logic. <br>
 * <br/>
 * <i>Filter</i> properties are the properties used to actually filter the
 * objects provided.
 *
 */
public interface ExtensionObjectFilter {
   /**
    * Whether filtering is expected to return instantly or may have long delays
    * as part of batch filters.
    */
   boolean returnsInstantly();

   /**
    * Context properties that the filter needs to arrive on the request
    */
   public PropertyInfo[] getContextProperties();

   /**
    * Filter properties that the filter needs to arrive on the request
    */
   public PropertyInfo[] getFilterProperties();

   /**
    * Filter the passed collection of extension infos directly (or by sending
    * some across the wire) based on some logic.
    *
    * @param extensions
    *           the collection of extension infos to filter
    * @param context
    *           the objects that will be passed to the filter itself
    */
   List<ExtensionInfo> apply(List<ExtensionInfo> extensions,
         Map<String, Object> context);
}
