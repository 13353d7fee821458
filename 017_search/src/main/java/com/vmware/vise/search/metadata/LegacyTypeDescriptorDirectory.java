/*
 * Layers this directory's own type descriptors over a wrapped fallback directory. A lookup tries
 * the local entries first and then the fallback. For a type name neither one knows, it creates a
 * new descriptor with the legacy code flavor instead of returning null. Listing all types merges
 * both directories, and a local entry replaces a fallback entry that has the same type name.
 */
package com.vmware.vise.search.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a wrapper around another type descriptor directory to provide
 * support for legacy code flavor. 
 */
public final class LegacyTypeDescriptorDirectory
extends TypeDescriptorDirectoryBase {

   private final TypeDescriptorDirectoryBase _fallback;

   /**
    * @param legacyTypeDir the directory of which to provide support for
    *    legacy code flavor. 
    */
   public LegacyTypeDescriptorDirectory(
            TypeDescriptorDirectoryBase legacyTypeDir) {
      _fallback = legacyTypeDir;
   }

   @Override
   public List<TypeDescriptor> getAllTypeDescriptors() {
      Map<String, TypeDescriptor> resultByType = 
               new HashMap<String, TypeDescriptor>();

      for (TypeDescriptor entry : 
         _fallback.getAllTypeDescriptors(false)) {
         resultByType.put(entry.getType(), entry);
      }

      // Filled second so local entries overwrite fallback ones. For example, fallback X1 and local
      // X2 for type X yield only X2. The list order follows HashMap iteration, so it is not
      // stable.
      for (TypeDescriptor entry : 
         getAllTypeDescriptors(true)) {
         resultByType.put(entry.getType(), entry);
      }

      return new ArrayList<TypeDescriptor>(resultByType.values());
   }

   @Override 
   public TypeDescriptor getTypeDescriptor(String typeName) {
      TypeDescriptor result = getDescriptorByKey(typeName, true);
      if (result == null) {
         result = _fallback.getDescriptorByKey(typeName, false);
      }

      // Reached only when neither directory has the name, so an unknown type still gets a legacy
      // descriptor.
      if (result == null) {
         result = createNewTypeDescriptor(typeName, CodeFlavor.LEGACY);
      }

      return result;
   }

   @Override 
   public boolean hasDescriptor(String typeName) {
      // Types that getTypeDescriptor would create on demand are not counted, so this can be false
      // for a name that getTypeDescriptor still answers.
      return super.hasDescriptor(typeName) || 
               _fallback.hasDescriptor(typeName);
   }
}
