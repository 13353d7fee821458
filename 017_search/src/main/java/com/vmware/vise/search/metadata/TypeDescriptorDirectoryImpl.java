/*
 * Maps type names to descriptor data that pairs a TypeDescriptor with the MessageLocalizer it was
 * registered with. Registered descriptors come in through add, which overwrites any entry for the
 * same type. A lookup of an unknown type instead creates and stores a LEGACY descriptor with no
 * localizer, so later hasDescriptor calls for that name return true. A null name reads as the root
 * type for lookups and as absent for hasDescriptor.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage a collection of {@link TypeDescriptor}s.
 */
final class TypeDescriptorDirectoryImpl implements TypeDescriptorDirectory {
   private static final Log _logger =
      LogFactory.getLog(TypeDescriptorDirectoryImpl.class);
   private final ConcurrentMap<String, DescriptorData<TypeDescriptor>>
      _typeDescriptors = new ConcurrentHashMap<>();
   private final TypeRefDirectory _typeRefDirectory;

   TypeDescriptorDirectoryImpl(TypeRefDirectory typeRefDirectory) {
      ValidationUtil.paramsNotNull(typeRefDirectory);
      _typeRefDirectory = typeRefDirectory;
   }

   @Override
   public TypeDescriptor getTypeDescriptor(String type) {
      if (type == null) {
         type = TypeRefUtils.ROOT_TYPEREF.getName();
      }

      DescriptorData<TypeDescriptor> descData = _typeDescriptors.get(type);
      if (descData == null) {
         // putIfAbsent makes concurrent first lookups of one name settle on a single stored entry:
         // a thread that loses the race drops its own placeholder and uses the stored one.
         descData = new DescriptorData<>(new TypeDescriptorImpl(type, CodeFlavor.LEGACY), null);
         DescriptorData<TypeDescriptor> existingDescPair =
            _typeDescriptors.putIfAbsent(type, descData);
         if (existingDescPair != null) {
            descData = existingDescPair;
         }
      }
      return descData.getDescriptor();
   }

   @Override
   public List<TypeDescriptor> getAllTypeDescriptors() {
      List<TypeDescriptor> descriptors =
         DescriptorData.extractDescriptors(_typeDescriptors.values());
      return descriptors;
   }

   @Override
   public boolean hasDescriptor(String type) {
      if (type == null) {
         return false;
      }

      boolean hasType = _typeDescriptors.containsKey(type);
      return hasType;
   }

   void add(List<TypeDescriptor> types, MessageLocalizer msgLoc) {
      if (types == null) {
         return;
      }
      for (TypeDescriptor typeDescriptor : types) {
         if (typeDescriptor == null) {
            _logger.warn(
               "Null TypeDescriptor ignored in the properties list."); //$NON-NLS-1$
            continue;
         }
         DescriptorData<TypeDescriptor> descData =
            new DescriptorData<>(typeDescriptor, msgLoc);
         // Keyed by the descriptor's own type, this replaces any earlier entry, including a
         // placeholder made by getTypeDescriptor.
         _typeDescriptors.put(typeDescriptor.getType(), descData);
      }
   }
}
