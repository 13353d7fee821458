package com.vmware.vise.data.provider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceRegistry;

/**
 * Forwards calls by method name to the services registered under an interface: the
 * first service with a public method of that name whose parameters accept the arguments
 * is called (of several such overloads, the most specific).
 */
public class DelegatingServiceBase {
   private final String _serviceName;
   private final ServiceRegistry _serviceRegistry;

   /**
    * @param providerInterface the interface the providers are registered under
    * @param serviceRegistry where they are registered
    */
   public DelegatingServiceBase(Class<?> providerInterface, ServiceRegistry serviceRegistry) {
      ValidationUtil.paramsNotNull(providerInterface, serviceRegistry);
      _serviceName = providerInterface.getName();
      _serviceRegistry = serviceRegistry;
   }

   /**
    * Calls the method on the first provider that has it.
    *
    * @throws ProviderMethodNotFoundException when no provider has such a method
    * @throws Exception what the provider method threw
    */
   public Object delegate(String methodName, Object... args) throws Exception {
      if (args == null) {
         args = new Object[0];
      }
      List<Object> providers = _serviceRegistry.getServices(_serviceName);
      if (providers != null) {
         for (Object provider : providers) {
            Method method = findMethod(provider.getClass(), methodName, args);
            if (method == null) {
               continue;
            }
            try {
               return method.invoke(provider, args);
            } catch (InvocationTargetException e) {
               Throwable cause = e.getCause();
               if (cause instanceof Exception) {
                  throw (Exception) cause;
               }
               throw e;
            }
         }
      }
      throw new ProviderMethodNotFoundException("No " + _serviceName + " has a method "
            + methodName + " for " + args.length + " argument(s)");
   }

   private static Method findMethod(Class<?> clazz, String name, Object[] args) {
      Method found = null;
      for (Method method : clazz.getMethods()) {
         if (!method.getName().equals(name)
               || method.getParameterTypes().length != args.length) {
            continue;
         }
         if (accepts(method.getParameterTypes(), args) && (found == null || ClassUtils
               .isAssignable(method.getParameterTypes(), found.getParameterTypes(), true))) {
            if (!Modifier.isPublic(clazz.getModifiers())) {
               method.setAccessible(true);
            }
            found = method;
         }
      }
      return found;
   }

   private static boolean accepts(Class<?>[] types, Object[] args) {
      for (int i = 0; i < types.length; i++) {
         if (args[i] == null) {
            if (types[i].isPrimitive()) {
               return false;
            }
         } else if (!ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
            return false;
         }
      }
      return true;
   }
}
