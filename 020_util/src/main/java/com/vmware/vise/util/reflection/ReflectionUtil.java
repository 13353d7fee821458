package com.vmware.vise.util.reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

   private ReflectionUtil() {
   }

   /**
    * @return the most specific class that all given classes extend (Object
    *    when they share no other), or null when no class is given
    */
   public static Class<?> getCommonSuperclass(Class<?>[] classes) {
      if (classes == null || classes.length == 0) {
         return null;
      }
      Class<?> common = classes[0];
      for (Class<?> type : classes) {
         while (!common.isAssignableFrom(type)) {
            common = common.getSuperclass();
            if (common == null) {
               return Object.class;
            }
         }
      }
      return common;
   }

   /**
    * @return the most specific classes and interfaces that all given classes
    *    are assignable to; a type is left out when a more specific one of
    *    the result already extends it. Empty when no class is given.
    */
   public static List<Class<?>> getCommonSupertypes(Class<?>[] classes) {
      List<Class<?>> result = new ArrayList<Class<?>>();
      if (classes == null || classes.length == 0) {
         return result;
      }
      Set<Class<?>> candidates = new LinkedHashSet<Class<?>>();
      collectSupertypes(classes[0], candidates);
      for (Class<?> candidate : candidates) {
         boolean common = true;
         for (Class<?> type : classes) {
            if (!candidate.isAssignableFrom(type)) {
               common = false;
               break;
            }
         }
         if (common) {
            result.add(candidate);
         }
      }
      // Drop the types that another common type is more specific than.
      List<Class<?>> mostSpecific = new ArrayList<Class<?>>();
      for (Class<?> type : result) {
         boolean hasMoreSpecific = false;
         for (Class<?> other : result) {
            if (other != type && type.isAssignableFrom(other)) {
               hasMoreSpecific = true;
               break;
            }
         }
         if (!hasMoreSpecific) {
            mostSpecific.add(type);
         }
      }
      return mostSpecific;
   }

   private static void collectSupertypes(Class<?> type, Set<Class<?>> types) {
      if (type == null || !types.add(type)) {
         return;
      }
      collectSupertypes(type.getSuperclass(), types);
      for (Class<?> iface : type.getInterfaces()) {
         collectSupertypes(iface, types);
      }
   }

   /**
    * @return the method as <code>DeclaringClass.name(ParamType, ...)</code>,
    *    with simple type names
    */
   public static String getBasicSignatureInfo(Method method) {
      StringBuilder sb = new StringBuilder();
      sb.append(method.getDeclaringClass().getSimpleName()).append('.')
            .append(method.getName()).append('(');
      Class<?>[] params = method.getParameterTypes();
      for (int i = 0; i < params.length; i++) {
         if (i > 0) {
            sb.append(", ");
         }
         sb.append(params[i].getSimpleName());
      }
      return sb.append(')').toString();
   }
}
