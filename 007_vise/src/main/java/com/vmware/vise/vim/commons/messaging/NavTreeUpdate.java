/*
 * Describes one navigation tree change, whose type holds one of the four integer codes below,
 * although neither the constructors nor setType check the value. The one-argument constructor sets
 * isNameUpdate to false.
 */
package com.vmware.vise.vim.commons.messaging;

public class NavTreeUpdate {

   public static final int PROPERTIES_UPDATE = 0;
   public static final int CHILDREN_UPDATE   = 1;
   public static final int PARENT_UPDATE     = 2;
   public static final int DELETE_OBJECT     = 3;

   public int                type;
   /**
    * Stays null until setChildrenProperties is called, because neither constructor assigns it.
    */
   public String[]           childrenProperties;
   public boolean            isNameUpdate;

   public NavTreeUpdate(int type) {
      this(type, false);
   }

   public NavTreeUpdate(int type, boolean isNameUpdate) {
      this.type = type;
      this.isNameUpdate = isNameUpdate;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String[] getChildrenProperties() {
      return childrenProperties;
   }

   public void setChildrenProperties(String[] childrenProperties) {
      this.childrenProperties = childrenProperties;
   }

}
