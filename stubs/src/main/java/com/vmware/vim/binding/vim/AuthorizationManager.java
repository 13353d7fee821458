// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface AuthorizationManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.AuthorizationManager.Privilege[] getPrivilegeList();

   com.vmware.vim.binding.vim.AuthorizationManager.Role[] getRoleList();

   int addRole(String name, String[] privIds);

   void removeRole(int roleId, boolean failIfUsed);

   void updateRole(int roleId, String newName, String[] privIds);

   void removeEntityPermission(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String user, boolean isGroup);

   com.vmware.vim.binding.vim.AuthorizationManager.Permission[] retrieveEntityPermissions(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, boolean inherited);

   com.vmware.vim.binding.vim.AuthorizationManager.Permission[] retrieveRolePermissions(int roleId);

   com.vmware.vim.binding.vim.AuthorizationManager.Permission[] retrieveAllPermissions();

   void setEntityPermissions(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, com.vmware.vim.binding.vim.AuthorizationManager.Permission[] permission);

   boolean[] hasPrivilegeOnEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String sessionId, String[] privId);
   public static class Permission extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) {
         this.entity = entity;
      }

      public String principal;

      public String getPrincipal() {
         return principal;
      }

      public void setPrincipal(String principal) {
         this.principal = principal;
      }

      public boolean group;

      public boolean isGroup() {
         return group;
      }

      public void setGroup(boolean group) {
         this.group = group;
      }

      public int roleId;

      public int getRoleId() {
         return roleId;
      }

      public void setRoleId(int roleId) {
         this.roleId = roleId;
      }

      public boolean propagate;

      public boolean isPropagate() {
         return propagate;
      }

      public void setPropagate(boolean propagate) {
         this.propagate = propagate;
      }
   }
   public static class Privilege extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String privId;

      public String getPrivId() {
         return privId;
      }

      public void setPrivId(String privId) {
         this.privId = privId;
      }

      public boolean onParent;

      public boolean isOnParent() {
         return onParent;
      }

      public void setOnParent(boolean onParent) {
         this.onParent = onParent;
      }

      public String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String privGroupName;

      public String getPrivGroupName() {
         return privGroupName;
      }

      public void setPrivGroupName(String privGroupName) {
         this.privGroupName = privGroupName;
      }
   }
   public static class Role extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int roleId;

      public int getRoleId() {
         return roleId;
      }

      public void setRoleId(int roleId) {
         this.roleId = roleId;
      }

      public boolean system;

      public boolean isSystem() {
         return system;
      }

      public void setSystem(boolean system) {
         this.system = system;
      }

      public String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public com.vmware.vim.binding.vim.Description info;

      public com.vmware.vim.binding.vim.Description getInfo() {
         return info;
      }

      public void setInfo(com.vmware.vim.binding.vim.Description info) {
         this.info = info;
      }

      public String[] privilege;

      public String[] getPrivilege() {
         return privilege;
      }

      public void setPrivilege(String[] privilege) {
         this.privilege = privilege;
      }
   }
}
