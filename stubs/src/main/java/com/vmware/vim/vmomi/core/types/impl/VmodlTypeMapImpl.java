// Stands in for the management server's client binding (outside code): the map of the binding's types.
package com.vmware.vim.vmomi.core.types.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * Describes binding classes by reflection: a managed object's properties are its getters, a data
 * object's are its public fields. A wire name is the class's wsdlName annotation or its simple
 * name; names are looked up in the vim binding, then in the packages loaded into the VmodlContext.
 */
public class VmodlTypeMapImpl implements VmodlTypeMap {
   private static final String VIM_PACKAGE = "com.vmware.vim.binding.vim";
   private final Map<String, VmodlType> _wsdlTypeMap = new ConcurrentHashMap<String, VmodlType>();
   private final Map<Class<?>, VmodlType> _classTypeMap = new ConcurrentHashMap<Class<?>, VmodlType>();

   /** Knows by wire name the managed objects whose classes lie outside the loaded packages. */
   public VmodlTypeMapImpl() {
      getVmodlType(com.vmware.vim.binding.vmodl.query.PropertyCollector.class);
      getVmodlType(com.vmware.vim.binding.vim.option.OptionManager.class);
      getVmodlType(com.vmware.vim.binding.vim.event.EventManager.class);
      getVmodlType(com.vmware.vim.binding.vim.event.EventEx.class);
      getVmodlType(com.vmware.vim.binding.vim.alarm.Alarm.class);
      getVmodlType(com.vmware.vim.binding.vim.host.DatastoreBrowser.class);
   }

   @Override
   public VmodlType getVmodlType(Class<?> typeClass) {
      if (typeClass == null) {
         return null;
      }
      VmodlType type = _classTypeMap.get(typeClass);
      if (type == null) {
         if (typeClass.isArray()) {
            type = new ArrayType(typeClass);
         } else if (ManagedObject.class.isAssignableFrom(typeClass)) {
            type = new MoType(typeClass);
         } else if (typeClass.isPrimitive() || typeClass.getName().startsWith("java.")) {
            type = new BaseType(typeClass);
         } else {
            type = new DoType(typeClass);
         }
         _classTypeMap.put(typeClass, type);
         // A wire name of the vim binding (e.g. ServiceInstance) keeps its vim type.
         VmodlType named = _wsdlTypeMap.get(type.getWsdlName());
         if (!typeClass.isArray() && !typeClass.isPrimitive()
               && (named == null || versionOf(named.getTypeClass()) == null)) {
            _wsdlTypeMap.put(type.getWsdlName(), type);
         }
      }
      return type;
   }

   @Override
   public VmodlType getVmodlType(String wsdlName) {
      if (wsdlName == null) {
         return null;
      }
      VmodlType type = _wsdlTypeMap.get(wsdlName);
      if (type != null) {
         return type;
      }
      // The vim binding's types are known whichever service loaded its packages first.
      List<String> packages = new ArrayList<String>(VmodlContext.loadedPackages());
      packages.remove(VIM_PACKAGE);
      packages.add(0, VIM_PACKAGE);
      for (String pkg : packages) {
         try {
            return getVmodlType(Class.forName(pkg + "." + wsdlName));
         } catch (ClassNotFoundException e) {
            // not in this package
         }
      }
      return null;
   }

   @Override
   public ManagedMethod getManagedMethod(String wsdlName) {
      int dot = wsdlName == null ? -1 : wsdlName.lastIndexOf('.');
      VmodlType type = dot < 0 ? null : getVmodlType(wsdlName.substring(0, dot));
      if (type instanceof ManagedObjectType) {
         for (ManagedMethod m : ((ManagedObjectType) type).getManagedMethods()) {
            if (m.getName().equals(wsdlName.substring(dot + 1))) {
               return m;
            }
         }
      }
      throw new IllegalArgumentException("No managed method " + wsdlName);
   }

   public static String wsdlNameOf(Class<?> c) {
      wsdlName name = c.getAnnotation(wsdlName.class);
      return name != null ? name.value() : c.getSimpleName();
   }

   /** The stable version of the vim binding for its own and the vmodl classes; null for others. */
   static VmodlVersion versionOf(Class<?> c) {
      String name = c.getName();
      return name.startsWith("com.vmware.vim.binding.vim.")
            || name.startsWith("com.vmware.vim.binding.vmodl.")
            || name.startsWith("com.vmware.vim.binding.impl.vmodl.")
            ? new VmodlVersionImpl(versions.VIM_VERSION_STABLE) : null;
   }

   private class BaseType implements VmodlType {
      final Class<?> _class;

      BaseType(Class<?> c) {
         _class = c;
      }

      public Class<?> getTypeClass() {
         return _class;
      }

      public String getWsdlName() {
         return wsdlNameOf(_class);
      }

      public VmodlVersion getVersion() {
         return versionOf(_class);
      }

      public boolean IsVisible(VmodlVersion version) {
         return true;
      }

      public VmodlField[] getProperties() {
         return new VmodlField[0];
      }

      public VmodlField getProperty(String name) {
         for (VmodlField f : getProperties()) {
            if (f.getName().equals(name)) {
               return f;
            }
         }
         return null;
      }

      @Override
      public String toString() {
         return getWsdlName();
      }
   }

   private class ArrayType extends BaseType implements VmodlArrayType {
      ArrayType(Class<?> c) {
         super(c);
      }

      public VmodlType getComponentType() {
         return VmodlTypeMapImpl.this.getVmodlType(_class.getComponentType());
      }

      @Override
      public String getWsdlName() {
         return "ArrayOf" + getComponentType().getWsdlName();
      }
   }

   private class DoType extends BaseType implements DataObjectType {
      DoType(Class<?> c) {
         super(c);
      }

      @Override
      public VmodlField[] getProperties() {
         List<VmodlField> fields = new ArrayList<VmodlField>();
         for (final Field f : _class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
               fields.add(new Prop(f.getName(), f.getType(), null, f.getDeclaringClass()));
            }
         }
         return fields.toArray(new VmodlField[fields.size()]);
      }
   }

   private class MoType extends BaseType implements ManagedObjectType {
      MoType(Class<?> c) {
         super(c);
      }

      public ManagedProperty[] getManagedProperties() {
         List<ManagedProperty> props = new ArrayList<ManagedProperty>();
         for (Method m : _class.getMethods()) {
            String n = m.getName();
            if (n.startsWith("get") && n.length() > 3 && m.getParameterTypes().length == 0
                  && m.getDeclaringClass() != Object.class) {
               props.add(new Prop(Character.toLowerCase(n.charAt(3)) + n.substring(4),
                     m.getReturnType(), m, m.getDeclaringClass()));
            }
         }
         return props.toArray(new ManagedProperty[props.size()]);
      }

      public ManagedProperty getManagedProperty(String name) {
         for (ManagedProperty p : getManagedProperties()) {
            if (p.getName().equals(name)) {
               return p;
            }
         }
         return null;
      }

      @Override
      public VmodlField[] getProperties() {
         return getManagedProperties();
      }

      public ManagedMethod[] getManagedMethods() {
         List<ManagedMethod> methods = new ArrayList<ManagedMethod>();
         for (Method m : _class.getMethods()) {
            if (!m.getName().startsWith("get") && !m.getName().startsWith("_")) {
               methods.add(new ManagedMethod(m));
            }
         }
         return methods.toArray(new ManagedMethod[methods.size()]);
      }
   }

   private class Prop implements ManagedProperty {
      private final String _name;
      private final Class<?> _type;
      private final Method _getter;
      private final Class<?> _owner;

      Prop(String name, Class<?> type, Method getter, Class<?> owner) {
         _name = name;
         _owner = owner;
         _type = type;
         _getter = getter;
      }

      public String getName() {
         return _name;
      }

      public VmodlType getType() {
         return VmodlTypeMapImpl.this.getVmodlType(_type);
      }

      public VmodlType getLinkType() {
         return null;
      }

      public VmodlVersion getVersion() {
         return versionOf(_owner);
      }

      public boolean isLink() {
         return false;
      }

      public CollectionType getCollectionType() {
         return _type.isArray() ? CollectionType.ARRAY : CollectionType.NONE;
      }

      public Method getGetter() {
         return _getter;
      }
   }
}
