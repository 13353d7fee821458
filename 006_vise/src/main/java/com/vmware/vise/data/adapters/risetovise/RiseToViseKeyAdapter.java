/*
 * Converts keys in both directions. toModelKey turns vmodl references, which are
 * ManagedObjectReferences or vAPI-scheme URIs, into core model keys through ReferenceConverter and
 * returns any other key as is. toReference turns a String key that the reference service gives no
 * object type for into a vise resource reference of the given type.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.adapters.core.ReferenceConverter;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;

import java.net.URI;

/**
 * Converts RISE to vISE keys
 */
final class RiseToViseKeyAdapter {
   private final ObjectReferenceService _referenceService;

   public RiseToViseKeyAdapter(ObjectReferenceService referenceService) {
      assert referenceService != null;

      _referenceService = referenceService;
   }

   public Object toModelKey(Object riseKey) {
      assert riseKey != null;

      if (isVmodlReference(riseKey)) {
         return ReferenceConverter.toCoreModelKey(riseKey);
      }
      return riseKey;
   }

   public Object toReference(Object key, String viseType) {
      assert key != null;
      assert viseType != null;

      // Only a String that the reference service gives no type for is wrapped. Keys of any other
      // class, and Strings already resolved to a type, are returned unchanged.
      if (key instanceof String && _referenceService.getResourceObjectType(key) == null) {
         return ReferenceConverter.toViseResourceReference(key, viseType);
      }

      return key;
   }

   /**
    * A URI counts only when it uses the vAPI scheme; other URIs are treated as plain keys.
    */
   private static boolean isVmodlReference(Object ref) {
      return ref instanceof ManagedObjectReference
            || ref instanceof URI && VapiUriSchemeUtil.isVapiUri((URI) ref);
   }
}
