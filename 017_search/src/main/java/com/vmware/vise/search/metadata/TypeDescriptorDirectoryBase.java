package com.vmware.vise.search.metadata;

import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that implements basic functionality for DescriptorDirectory
 * classes
 */
abstract class TypeDescriptorDirectoryBase implements
                                          TypeDescriptorDirectory,
                                          DescriptorDirectoryStoreAccess<TypeDescriptor> {
   private static final Logger _logger =
         LoggerFactory.getLogger(TypeDescriptorDirectoryBase.class);

   /**
    * Both maps are keyed by type name. addAll fills the predefined map; createNewTypeDescriptor
    * fills the generated map.
    */
   private final ConcurrentMap<String, DescriptorData<TypeDescriptor>> _predefinedTypes;
   private final ConcurrentMap<String, DescriptorData<TypeDescriptor>> _autogenTypes;

   TypeDescriptorDirectoryBase() {
      _predefinedTypes = new ConcurrentHashMap<String, DescriptorData<TypeDescriptor>>();
      _autogenTypes = new ConcurrentHashMap<String, DescriptorData<TypeDescriptor>>();
   }

   @Override
   public List<TypeDescriptor> getAllTypeDescriptors() {
      return getAllTypeDescriptors(true);
   }

   @Override
   public boolean hasDescriptor(String type) {
      // A null type gives false here instead of falling back to the root type as
      // getDescriptorByKey does.
      return (type != null) && (getDescriptorByKey(type, true) != null);
   }

   @Override
   public void addAll(Collection<TypeDescriptor> types, MessageLocalizer localizer) {

      if (null == types) {
         return;
      }

      for (TypeDescriptor type: types) {

         DescriptorData<TypeDescriptor> data;
         if (null == type) {
            _logger.warn("Null TypeDescriptor ignored in the properties list.");

            continue;
         }
         data = new DescriptorData<TypeDescriptor>(type, localizer);

         // A later descriptor with the same type name replaces an earlier one. A descriptor with a
         // null type throws, because ConcurrentHashMap rejects null keys.
         _predefinedTypes.put(type.getType(), data);
      }
   }

   @Override
   public void clearAll() {
      _predefinedTypes.clear();
      _autogenTypes.clear();
   }




   /**
    * <p>
    *   Retrieve list of [TypeDescriptor] instances belong to current
    *   [DescriptorDirectory] instance.
    * </p>
    * <p>
    *   The resulting list of [TypeDescriptor] instances can be optionally
    *   expanded to extend beyond pre-defined (hard coded and loaded from
    *   configuration) [TypeDescriptor] instances.
    * </p>
    *
    * @param expand
    *    flag which determines whether generated instances are included
    * @return
    *    aggregation of all registered [TypeDescriptor] instances, possibly
    *    including those generated on runtime
    */
   protected final List<TypeDescriptor> getAllTypeDescriptors(boolean expand) {
      // Predefined descriptors come first. A name present in both maps appears twice when
      // expanded.
      List<TypeDescriptor> l =
            DescriptorData.extractDescriptors(_predefinedTypes.values());

      if (expand) {
         l.addAll(DescriptorData.extractDescriptors(_autogenTypes.values()));
      }

      return l;
   }

   protected final TypeDescriptor getDescriptorByKey(String type, boolean expand) {
      // Predefined descriptors win over generated ones with the same name.
      if (null == type) {
         // Use ROOT_TYPEREF name if type is null
         type = TypeRefUtils.ROOT_TYPEREF.getName();
      }

      DescriptorData<TypeDescriptor> desc = _predefinedTypes.get(type);

      if (null == desc && expand) {
         desc = _autogenTypes.get(type);
      }

      return (desc != null) ? desc.getDescriptor() : null;
   }

   /**
    * Create new TypeDescriptor entry by given VMODL name.
    * @param pName
    *    Name of VMODL type
    * @param pFlavor
    *    code flavor used for the default query expression
    * @return TypeDescriptor matching created type
    */
   protected final TypeDescriptor createNewTypeDescriptor(String pName,
         CodeFlavor pFlavor) {
      // The descriptor is built before putIfAbsent. If two threads race, the later instance is
      // dropped and every caller gets the one stored first.
      TypeDescriptor tDesc = new TypeDescriptorImpl(pName, pFlavor);

      // Generated descriptors carry no localizer.
      DescriptorData<TypeDescriptor> desc =
            new DescriptorData<TypeDescriptor>(tDesc, null);
      DescriptorData<TypeDescriptor> oldDesc =
            _autogenTypes.putIfAbsent(pName, desc);
      if (null != oldDesc) {
         desc = oldDesc;
      }
      return desc.getDescriptor();
   }
}
