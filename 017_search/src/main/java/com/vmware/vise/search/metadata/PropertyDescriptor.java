package com.vmware.vise.search.metadata;

import com.vmware.vise.metadata.Units;
import com.vmware.vise.search.PropertyInfo;

import java.util.List;
import java.util.Set;

/**
 * MetadataUtil.isSupported rejects a property descriptor whose status is "unsupported" or whose
 * name contains any of its unsupported keys; other descriptor kinds are judged by status alone.
 * getNamespace reads type, name and provider through the PropertyInfo view. getTargetType uses
 * getType() and falls back to the inverse relation when it is null.
 */
public interface PropertyDescriptor extends Descriptor, PropertyInfo {

   /**
    * Get the aliases for the provider associated with the property.
    *
    * @return A unique aliase for the provider for the property, or {@code null}
    * if there is no aliase.
    */
   String[] getAliases();

   /**
    * Get the title for the property.
    *
    * @return The title for the property, or {@code null} if there is no title
    * associated with this property.
    */
   String getTitle();

   /**
    * Get the units for the property.
    *
    * @return The units metadata for the property, or {@code null} if there
    * are no units metadata associated with this property.
    */
   Units getUnit();

   /**
    * Get the display form for the property.
    *
    * @return The display form for the property, or {@code null} if there are
    * no display form metadata associated with this property.
    */
   Units getDisplayForm();

   /**
    * Checks if this property is computed.
    * @return true, if this property is computed, otherwise false.
    */
   boolean isComputed();

   /**
    * Checks if this property is support the special sort function.
    *
    * @return True if this property support the special sort function.
    */
   boolean isUnsupportedPropertySortable();


   /**
    * Gets the resource model names on which this property relies.
    *
    * @return A set of provider names of referenced resource models.
    */
   Set<String> getDependencyResourceModels();

   /**
    * Return restriction of this property
    *
    * @return A List of Restriction.
    */
   List<Restriction> getValueSpace();

   /**
    * Gets the operator keys.
    *
    * @return A string of operator keys.
    */
   String getInapplicableOperators();

   /**
    * Get the path for the property.
    *
    * @return The path for the property, or {@code null} if there is no path
    * associated with this property.
    */
   @Deprecated
   String getPath();
}
