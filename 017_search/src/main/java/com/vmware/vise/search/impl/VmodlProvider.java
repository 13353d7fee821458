package com.vmware.vise.search.impl;

import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.xml.NamespaceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class VmodlProvider implements ObjectModelProvider {

   private static final String DEFAULT_VMODL_TYPE_ID =
         Object.class.getSimpleName();
   private static final String[] NO_SUPER_TYPES = new String[0];

   private final int CACHE_MAX_ENTRIES = 1000;
   private final float CACHE_LOAD_FACTOR = 0.75f;
   private final boolean CACHE_ACCESS_ORDER = true;

   /**
    * WARNING: usage of local inner class makes this object non-serializable!
    */
   private final Map<Class<?>, TypeInfo> _superTypesCache = Collections
         .synchronizedMap(new LinkedHashMap<Class<?>, TypeInfo>(
               CACHE_MAX_ENTRIES, CACHE_LOAD_FACTOR, CACHE_ACCESS_ORDER) {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(
                  Map.Entry<Class<?>, TypeInfo> eldest) {
               return size() > CACHE_MAX_ENTRIES;
            }
         });

   /**
    * @see com.vmware.vise.metadata.ObjectModelProvider#getSuperTypes(String)
    */
   @Override
   public String[] getSuperTypes(String type) {
      TypeInfo tinfo = getSuperTypesFromTypeName(type);
      String[] result;
      if (tinfo == null) {
         // Unknown, null or empty type names yield the shared zero-length array.
         result = NO_SUPER_TYPES;
      } else {
         // Order comes from the LinkedHashSet: each interface in declaration order followed by its
         // ancestors, then the superclass and its ancestors, then the root type.
         result = new String[tinfo.supertypes.size()];
         tinfo.supertypes.toArray(result);
      }
      return result;
   }

   /**
    * @see com.vmware.vise.metadata.ObjectModelProvider#getImmediateSuperType(java.lang.String)
    */
   @Override
   public String getImmediateSuperType(String type) {
      TypeInfo tinfo = getSuperTypesFromTypeName(type);
      String supertype;
      if (tinfo == null) {
         supertype = null;
      } else {
         supertype = tinfo.immediateSupertype;
      }
      return supertype;
   }

   private TypeInfo getSuperTypesFromTypeName(String type) {
      // strip possible namespace prefix
      type = NamespaceUtil.getUnqualifiedTypeName(type);
      Class<?> clazz = wsdlNameToBindingType(type);
      TypeInfo result;
      if (clazz != null) {
         result = getSuperTypesFromClassDef(clazz);
      } else {
         result = null;
      }
      return result;
   }

   private static Class<?> wsdlNameToBindingType(String type) {
      if (Strings.isNullOrEmpty(type)) {
         return null;
      }
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(type);
      if (vmodlType == null) {
         return null;
      }
      return vmodlType.getTypeClass();
   }

   /**
    * Retrieves the super-types for a java class, using a cache.
    *
    * @param clazz Java class for which to retrieve hierarchy
    * @return the super-types and the immediate super-type of the class
    */
   private TypeInfo getSuperTypesFromClassDef(Class<?> clazz) {
      assert clazz != null;

      // Concurrent misses may compute the same hierarchy twice. The result is identical, and the
      // lock is not held during the recursion.
      TypeInfo tinfo = _superTypesCache.get(clazz);
      if (tinfo != null) {
         return tinfo;
      }
      Set<String> types = new LinkedHashSet<String>();
      String immediateSuperTypeName = null;

      Class<?>[] interfaces = clazz.getInterfaces();
      for (Class<?> intf : interfaces) {
         types.add(bindingTypeToWsdlName(intf));
         // Recursion adds ancestors transitively. Interfaces have no superclass, so their chain
         // comes only from the interfaces they extend.
         types.addAll(getSuperTypesFromClassDef(intf).supertypes);
      }
      Class<?> superClass = clazz.getSuperclass();
      if (superClass != null) {
         immediateSuperTypeName = bindingTypeToWsdlName(superClass);
         types.add(immediateSuperTypeName);
         types.addAll(getSuperTypesFromClassDef(superClass).supertypes);
      }

      // An interface gets an immediate supertype only when it extends exactly one interface. With
      // none or several, it stays null.
      if (immediateSuperTypeName == null && interfaces.length == 1) {
         immediateSuperTypeName = bindingTypeToWsdlName(interfaces[0]);
      }

      // add the root type unless the class accepts the Object class object
      // as an instance
      @SuppressWarnings("boxing")
      boolean isObjectInstance = clazz.isInstance(Object.class);
      if (!isObjectInstance) {
         types.add(TypeRefUtils.ROOT_TYPEREF.getName());
      }

      tinfo = new TypeInfo();
      tinfo.supertypes = types;
      tinfo.immediateSupertype = immediateSuperTypeName;
      // The cached set is shared. getSuperTypes copies it into a new array, and callers use
      // addAll.
      _superTypesCache.put(clazz, tinfo);
      return tinfo;
   }

   /**
    * Converts a Java class into a VMODL type id. The id is namespace-qualified
    * unless the type is in the default namespace. If the class is not found
    * in the VMODL type map, the default type id is returned.
    *
    * @param clazz
    */
   private static String bindingTypeToWsdlName(Class<?> clazz) {
      if (clazz == null) {
         return null;
      }
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(clazz);
      if (vmodlType == null) {
         // Classes missing from the type map all map to "Object", so several such ancestors
         // collapse into one set entry.
         return DEFAULT_VMODL_TYPE_ID;
      }
      String namespace = vmodlType.getVersion().getNamespace();
      // do not return namespace-qualified wsdl names for the
      // default namespace
      if (ManagedObjectUtil.isDefaultNamespace(namespace)) {
         return vmodlType.getWsdlName();
      }
      // otherwise return namespace-qualified representation
      return (namespace + ':' + vmodlType.getWsdlName());
   }

   private static final class TypeInfo {
      Set<String> supertypes;
      String immediateSupertype;
   }
}
