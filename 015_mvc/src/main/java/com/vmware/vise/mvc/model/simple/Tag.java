/*
 * Holds a tag's name, description, category name and resource ManagedObjectReference, all fixed at
 * construction and exposed through getters only.
 */
package com.vmware.vise.mvc.model.simple;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Tag {
   private String name;
   private String description;
   /**
    * Links the tag to a Category by name rather than by object reference.
    */
   private String categoryName;
   private ManagedObjectReference resourceObject;

   public Tag(String name, String description, String categoryName,
         ManagedObjectReference resourceObject) {
      this.name = name;
      this.description = description;
      this.categoryName = categoryName;
      this.resourceObject = resourceObject;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getCategoryName() {
      return categoryName;
   }

   public ManagedObjectReference getResourceObject() {
      return resourceObject;
   }

}
