// Stands in for the management server's client binding (outside code): the description of a managed object's method.
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Method;

/**
 * A method of a managed object type.
 */
public class ManagedMethod {
   private final Method _method;

   public ManagedMethod(Method method) {
      _method = method;
   }

   public Method getMethod() {
      return _method;
   }

   public String getName() {
      return _method.getName();
   }

   /** The wire name: the type's wire name and the method name, joined by a dot. */
   public String getWsdlName() {
      return com.vmware.vim.vmomi.core.types.impl.VmodlTypeMapImpl.wsdlNameOf(
            _method.getDeclaringClass()) + "." + _method.getName();
   }

   @Override
   public String toString() {
      return _method.getDeclaringClass().getSimpleName() + "." + _method.getName();
   }
}
