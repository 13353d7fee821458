package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ResourceObjectReferenceAdapter} that obtains:
 *
 * - resource-type from {@link ManagedObjectReference#getType()}
 * - uid from {@link ManagedObjectUtil#morefToString(ManagedObjectReference)}
 * - server-guid from {@link com.vmware.vim.binding.vmodl.ManagedObjectReference#getServerGuid()}
 *
 */
public class MorRefTypeAdapter implements ResourceObjectReferenceAdapter {

   private static final Logger _logger = LoggerFactory.getLogger(MorRefTypeAdapter.class);

   /**
    * Returns the String representation of this {@link ManagedObjectReference}.
    *
    * @param objRef the input ManagedObjectReference
    *
    * @return the String representation of this moref, or <tt>null</tt> if the objRef is not
    * a ManagedObjectReference.
    */
   public String getUid(Object objRef) {
      if (!(objRef instanceof ManagedObjectReference)) {
         return null;
      }

      return ManagedObjectUtil.morefToString((ManagedObjectReference) objRef);
   }

   /**
    * Returns the String value of the server-guid passed in the objRef as a
    * {@link ManagedObjectReference}
    *
    * see {@link ManagedObjectReference#getServerGuid()}
    *
    * @param objRef the input ManagedObjectReference
    *
    * @return the String value of the server-guid in the objRef, or <tt>null</tt> if the objRef
    * is not a ManagedObjectReference, or the server-guid is <tt>null</tt>
    */
   public String getServerGuid(Object objRef) {
      if (!(objRef instanceof ManagedObjectReference)) {
         return null;
      }
      return ((ManagedObjectReference)objRef).getServerGuid();
   }

   /**
    * Return the type of the passed in {@link ManagedObjectReference}
    *
    * @param objRef the input {@link ManagedObjectReference}
    *
    * @return the type in String format, or <tt>null</tt> if the objRef is not a ManagedObjectReference,
    * or the type of this object is <tt>null</tt> or unknown
    *
    * @see ManagedObjectReference#getType()
    */
   public String getResourceType(Object objRef) {
      if (!(objRef instanceof ManagedObjectReference)) {
         return null;
      }
      return getQualifiedType(((ManagedObjectReference) objRef).getType());
   }

   /**
    * Returns the {@link ManagedObjectReference} from managed object uid string.
    *
    * @param uid the managed object uid in String format.
    *
    * @return a ManagedObjectReference representing the managed object
    * reference of the given uid
    */
   public Object getReference(String uid) {
      return ManagedObjectUtil.stringToMoref(uid);
   }

   private static String getQualifiedType(String qualified) {
      if (qualified == null) {
         return null;
      }

      if (qualified.indexOf(':') != -1) {
         // already namespace-qualified
         return qualified;
      }

      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(qualified);
      if (vmodlType == null) {
         // type not found in the global VMODL type map
         _logger.warn("Could not find ManagedObjectReference type in the global VMODL1 type map: '{}'", qualified);
         return null;
      }

      String namespace = vmodlType.getVersion().getNamespace();
      if (!ManagedObjectUtil.isDefaultNamespace(namespace)) {
         // type is from extension version: qualify type with namespace
         qualified =  namespace + ':' + qualified;
      }
      return qualified;
   }
}
