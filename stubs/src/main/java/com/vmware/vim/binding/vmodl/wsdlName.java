// Stands in for the management server's client binding (outside code): an annotation.
package com.vmware.vim.binding.vmodl;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface wsdlName {
   String value();
}
