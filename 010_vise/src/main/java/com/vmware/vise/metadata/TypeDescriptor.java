package com.vmware.vise.metadata;

import java.util.HashMap;
import java.util.Map;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Describes a type: its title, description and supertype.
 */
@data
public class TypeDescriptor extends Descriptor {
   /** The display title (may hold message keys). */
   public String title;
   /** The description (may hold message keys). */
   public String description;
   /** The supertype, or null for a root type. */
   public String supertype;
   /** Whether objects of the type cannot be changed. */
   public boolean immutable;
   /** The arguments its mutations take. */
   public String[] mutationArguments;

   public TypeDescriptor() {
   }

   /**
    * The tags are copied into a new map.
    */
   public TypeDescriptor(String name, String title, String description, String supertype,
         Map<String, String> tags, boolean immutable, String[] mutationArguments) {
      this.name = name;
      this.title = title;
      this.description = description;
      this.supertype = supertype;
      this.tags = tags == null ? null : new HashMap<String, String>(tags);
      this.immutable = immutable;
      this.mutationArguments = mutationArguments;
   }

   @Override
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      super.copyFieldsTo(target, isDeep);
      if (target instanceof TypeDescriptor) {
         TypeDescriptor descr = (TypeDescriptor) target;
         descr.title = title;
         descr.description = description;
         descr.supertype = supertype;
         descr.immutable = immutable;
         descr.mutationArguments = (isDeep && mutationArguments != null)
               ? mutationArguments.clone() : mutationArguments;
      }
   }

   @Override
   protected void localize(MessageLocalizer localizer) {
      super.localize(localizer);
      title = localize(title, localizer);
      description = localize(description, localizer);
   }
}
