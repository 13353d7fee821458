// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vmodl.query;

public interface PropertyCollector extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getFilter();

   com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult retrievePropertiesEx(com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec[] specSet, com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions options);

   com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult continueRetrievePropertiesEx(String token);

   com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent[] retrieveContents(com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec[] specSet);
   public static class PropertySpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.TypeName type;

      public com.vmware.vim.binding.vmodl.TypeName getType() {
         return type;
      }

      public void setType(com.vmware.vim.binding.vmodl.TypeName type) {
         this.type = type;
      }

      public boolean all;

      public boolean isAll() {
         return all;
      }

      public void setAll(boolean all) {
         this.all = all;
      }

      public String[] pathSet;

      public String[] getPathSet() {
         return pathSet;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }
   public static class FilterSpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec[] propSet;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec[] getPropSet() {
         return propSet;
      }

      public void setPropSet(com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec[] propSet) {
         this.propSet = propSet;
      }

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec[] objectSet;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec[] objectSet) {
         this.objectSet = objectSet;
      }

      public Boolean reportMissingObjectsInResults;

      public Boolean getReportMissingObjectsInResults() {
         return reportMissingObjectsInResults;
      }

      public void setReportMissingObjectsInResults(Boolean reportMissingObjectsInResults) {
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }
   }
   public static class SelectionSpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
   public static class TraversalSpec extends com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.TypeName type;

      public com.vmware.vim.binding.vmodl.TypeName getType() {
         return type;
      }

      public void setType(com.vmware.vim.binding.vmodl.TypeName type) {
         this.type = type;
      }

      public String path;

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public Boolean skip;

      public Boolean getSkip() {
         return skip;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] selectSet;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }
   public static class ObjectSpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference obj;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(com.vmware.vim.binding.vmodl.ManagedObjectReference obj) {
         this.obj = obj;
      }

      public Boolean skip;

      public Boolean getSkip() {
         return skip;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] selectSet;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }
   public static class ObjectContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference obj;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(com.vmware.vim.binding.vmodl.ManagedObjectReference obj) {
         this.obj = obj;
      }

      public com.vmware.vim.binding.vmodl.DynamicProperty[] propSet;

      public com.vmware.vim.binding.vmodl.DynamicProperty[] getPropSet() {
         return propSet;
      }

      public void setPropSet(com.vmware.vim.binding.vmodl.DynamicProperty[] propSet) {
         this.propSet = propSet;
      }

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty[] missingSet;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty[] getMissingSet() {
         return missingSet;
      }

      public void setMissingSet(com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty[] missingSet) {
         this.missingSet = missingSet;
      }
   }
   public static class MissingProperty extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String path;

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public com.vmware.vim.binding.vmodl.MethodFault fault;

      public com.vmware.vim.binding.vmodl.MethodFault getFault() {
         return fault;
      }

      public void setFault(com.vmware.vim.binding.vmodl.MethodFault fault) {
         this.fault = fault;
      }
   }
   public static class RetrieveOptions extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxObjects;

      public Integer getMaxObjects() {
         return maxObjects;
      }

      public void setMaxObjects(Integer maxObjects) {
         this.maxObjects = maxObjects;
      }
   }
   public static class RetrieveResult extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String token;

      public String getToken() {
         return token;
      }

      public void setToken(String token) {
         this.token = token;
      }

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent[] objects;

      public com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent[] getObjects() {
         return objects;
      }

      public void setObjects(com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent[] objects) {
         this.objects = objects;
      }
   }
}
