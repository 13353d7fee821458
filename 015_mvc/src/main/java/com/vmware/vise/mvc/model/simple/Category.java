/*
 * Holds a category's name, description, cardinality flag and associable entity types, set once in
 * the constructor and read through getters, with no setters.
 */
package com.vmware.vise.mvc.model.simple;

public class Category {

   private String categoryName;
   private String categoryDescription;
   private boolean multipleCardinality;
   private String[] associableEntityTypes;

   public Category(String categoryName, String categoryDescription,
         boolean multipleCardinality, String[] associableEntityTypes) {
      this.categoryName = categoryName;
      this.categoryDescription = categoryDescription;
      this.multipleCardinality = multipleCardinality;
      this.associableEntityTypes = associableEntityTypes;
   }

   public String getCategoryName() {
      return categoryName;
   }

   public boolean isMultipleCardinality() {
      return multipleCardinality;
   }

   public String getCategoryDescription() {
      return categoryDescription;
   }

   /**
    * Returns the constructor's array itself, so changes a caller makes to it are seen by this
    * object.
    */
   public String[] getAssociableEntityTypes() {
      return associableEntityTypes;
   }
}
