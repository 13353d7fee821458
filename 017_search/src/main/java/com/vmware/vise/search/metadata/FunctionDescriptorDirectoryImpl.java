/*
 * Keeps function descriptors in a concurrent map keyed by function name, so lookups can run while
 * batches are being added. Descriptors arrive through addAll, where the first descriptor stored
 * under a name is kept and any later one with the same name is dropped with only a debug message.
 * clearAll empties the map so the directory can be filled again from scratch.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 *    A representation of the local functions declared in all {@link DescriptorSource} 
 *    passed to {@link MetadataDirectory}.
 * </p>
 * @see {@link FunctionDescriptorDirectory}
 */
final class FunctionDescriptorDirectoryImpl implements 
                         FunctionDescriptorDirectory,
                         DescriptorDirectoryStoreAccess<FunctionDescriptor> {
                      
   private static final Log _logger = LogFactory.getLog(
            FunctionDescriptorDirectoryImpl.class);   
   
   private final ConcurrentMap<String, FunctionDescriptor> _localFunctions =
            new ConcurrentHashMap<String, FunctionDescriptor>();
   
   @Override
   public FunctionDescriptor getFunctionDescriptor(String name) {
      // Returns null for a name that was never added, or after clearAll has run.
      return _localFunctions.get(name);
   }
   
   @Override
   public void addAll(Collection<FunctionDescriptor> descriptors, MessageLocalizer msgLocalizer) {
      for (FunctionDescriptor desc : descriptors) {
         // putIfAbsent checks and inserts in one atomic step; a non-null result means an earlier
         // descriptor already holds the name. For example, two batches that both define f leave
         // the first batch's f in place.
         FunctionDescriptor oldValue = _localFunctions.putIfAbsent(desc.getName(), desc);
         if (oldValue != null) {
            if (_logger.isDebugEnabled()) {
               String msg = "FunctionDescriptor not added. Previous descriptor found: " 
                        + desc.getName();
               _logger.debug(msg);
            }
         }
      }
   }
   
   @Override
   public void clearAll() {
      _localFunctions.clear();
   }

}
