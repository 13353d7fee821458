package com.vmware.vise.metadata;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Describes a relationship from a source type to a target type.
 */
@data
public class RelationshipDescriptor extends Descriptor {
   /** The display title (may hold message keys). */
   public String title;
   /** The source type. */
   public String sourceType;
   /** The target type. */
   public String targetType;
   /** The property that holds the relationship. */
   public PropertyDescriptor relationship;

   @Override
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      super.copyFieldsTo(target, isDeep);
      if (target instanceof RelationshipDescriptor) {
         RelationshipDescriptor descr = (RelationshipDescriptor) target;
         descr.title = title;
         descr.sourceType = sourceType;
         descr.targetType = targetType;
         if (isDeep && relationship != null) {
            descr.relationship = new PropertyDescriptor();
            relationship.copyFieldsTo(descr.relationship, true);
         } else {
            descr.relationship = relationship;
         }
      }
   }

   @Override
   protected void localize(MessageLocalizer localizer) {
      super.localize(localizer);
      title = localize(title, localizer);
      if (relationship != null) {
         relationship.localize(localizer);
      }
   }
}
