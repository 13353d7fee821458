// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.vm;

public class ConfigInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Integer maxMksConnections;

   public Integer getMaxMksConnections() {
      return maxMksConnections;
   }

   public void setMaxMksConnections(Integer maxMksConnections) {
      this.maxMksConnections = maxMksConnections;
   }

   public boolean template;

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean template) {
      this.template = template;
   }
}
