package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.reflection.ClassDirectory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * An {@link ObjectModelProvider} implementation that looks up and cache
 * jaxb-binded classes from a ClassDirectory, and derives super types
 * from their java class hierarchy.
 *
 */
public final class ReflectionObjectModelProvider
   implements ObjectModelProvider {
   /**
    * Shared empty result for a null or unknown type name.
    */
   private static final String[] EMPTY_ARRAY = new String[0];
   private final ClassDirectory _packageBindingsDirectory;
   
   //TODO: add to a factory, setter or optional constructor arg
   private static final int PACKAGE_BINDINGS_CACHE_SIZE = 100;
   
   /**
    * Will look up type information in the classes of the given packages,
    * loaded with the given class loader
    */
   public ReflectionObjectModelProvider(Collection<String> packages, ClassLoader loader) {
      ValidationUtil.paramsNotNull(packages, loader);
      // Classes are found by name in the given packages. The directory caches up to
      // PACKAGE_BINDINGS_CACHE_SIZE lookups.
      _packageBindingsDirectory = new ClassDirectory(packages, loader, PACKAGE_BINDINGS_CACHE_SIZE);
   }

   @Override
   public String[] getSuperTypes(final String typeName) {
      if (typeName == null) {
         return EMPTY_ARRAY;
      }
      
      final Class<?> type = _packageBindingsDirectory.getClass(typeName);
      final List<Class<?>> superTypes = getSuperTypesFromClassDef(type);
      final String superTypeNames[] = new String[superTypes.size()];
      for (int i = 0; i < superTypes.size(); i++) {
         superTypeNames[i] = superTypes.get(i).getSimpleName();
      }
      
      return superTypeNames;
   }
   
   @Override
   public String getImmediateSuperType(final String typeName) {
      if (typeName == null) {
         return null;
      }
      
      final Class<?> type = _packageBindingsDirectory.getClass(typeName);
      // Null for an unknown type, for Object itself or for an interface, which have no super class.
      if (type == null || type.getSuperclass() == null) {
         return null;
      } else {
         return type.getSuperclass().getSimpleName();
      }
   }
   
   /**
    * Inspects the inheritance hierarchy of an Object-implementation, including java.lang.Object,
    * and returns a List of all super classes in hierarchical order.
    * 
    * @param cls Object-implementation to inspect
    */
   private static List<Class<?>> getSuperTypesFromClassDef(Class<?> cls) {
      // For C extends B extends A, the result is [B, A, Object]. It always ends with Object when
      // a class is found, and is empty for null or an interface.
      if (cls == null) {
         return Collections.emptyList();
      }
      
      final List<Class<?>> superClasses = new LinkedList<Class<?>>();
      
      //walk up the superclass chain
      Class<?> tmp = cls;
      while (tmp.getSuperclass() != null) {
         final Class<?> superCls = tmp.getSuperclass();
          
         //add the superclass to the result List
         superClasses.add(superCls);
         tmp = superCls;
      }
      
      return superClasses;
   }
}
