package com.vmware.vise.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Describes a property of a type (providerName): its title, value type, units and
 * value space.
 */
@data
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyDescriptor extends DataElementDescriptor {
   /** The display title (may hold message keys). */
   public String title;
   /** The description (may hold message keys). */
   public String description;
   /** Other names of the property. */
   public String[] aliases;
   /** The name of the value type. */
   public String valueTypeName;
   /** The unit of the value. */
   public Units unit;
   /** The unit the value is displayed in. */
   public Units displayForm;
   /** The allowed values, as XML schema facets. */
   public XSFacet[] staticValueSpace;
   /** Whether results can be sorted by the property. */
   public boolean sortable = true;
   /** The comparators that do not apply to the property. */
   public String inapplicableOperators;

   public PropertyDescriptor() {
   }

   @Override
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      super.copyFieldsTo(target, isDeep);
      if (target instanceof PropertyDescriptor) {
         PropertyDescriptor descr = (PropertyDescriptor) target;
         descr.title = title;
         descr.description = description;
         descr.aliases = (isDeep && aliases != null) ? aliases.clone() : aliases;
         descr.valueTypeName = valueTypeName;
         descr.unit = unit;
         descr.displayForm = displayForm;
         descr.staticValueSpace = (isDeep && staticValueSpace != null)
               ? staticValueSpace.clone() : staticValueSpace;
         descr.sortable = sortable;
         descr.inapplicableOperators = inapplicableOperators;
      }
   }

   @Override
   protected void localize(MessageLocalizer localizer) {
      super.localize(localizer);
      title = localize(title, localizer);
      description = localize(description, localizer);
   }
}
