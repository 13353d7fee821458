package com.vmware.vise.vim.data.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.util.VmodlUtil;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main implementation of VimObjectReferenceService. Delegates the
 * ObjectReferenceService methods to the wrapped service and uses the
 * VmodlUtil and DefaultUriSchemeUtil classes to build references.
 */
public class VimObjectReferenceServiceImpl implements VimObjectReferenceService {
   private static final Log _logger = LogFactory.getLog(VimObjectReferenceServiceImpl.class);
   private final ObjectReferenceService _dsObjRefSvc;

   /**
    * The delegate is checked before it is stored, so a null service never reaches the field and
    * every delegated call has a target.
    */
   public VimObjectReferenceServiceImpl(ObjectReferenceService dsObjRefSvc){
      validateUsability(dsObjRefSvc);
      this._dsObjRefSvc = dsObjRefSvc;
   }

   /*-------------
    *
    * Implementation of ObjectReferenceService, since VimObjectReferenceService
    * extends it.
    *
    *-------------*/

   @Override
   public String getResourceObjectType(Object objectRef) {
      return _dsObjRefSvc.getResourceObjectType(objectRef);
   }

   @Override
   public String getServerGuid(Object objectRef) {
      return _dsObjRefSvc.getServerGuid(objectRef);
   }

   @Override
   public String getUid(Object objectRef) {
      return _dsObjRefSvc.getUid(objectRef);
   }

   @Override
   public Object getReference(String resourceUri) {
      return _dsObjRefSvc.getReference(resourceUri);
   }

   @Override
   public Object getReference(String resourceObjectType, String resourceId,
         String serverGuid) {
      // Types that VmodlUtil knows become a MoRef string, which is then resolved through the
      // delegate. Any other type becomes a default-scheme URI directly, without calling the
      // delegate.
      if (VmodlUtil.getClassFromTypeName(resourceObjectType) != null) {
         // if this is VIM class and thus, we can create a MoRef
         String moRef = VmodlUtil.morefToString(resourceObjectType, resourceId,
               serverGuid);
         return getReference(moRef);
      }else{
         // For other types the uid and the server guid are concatenated
         // in Uid:ServerGuid notation.
         String moId = resourceId;
         // A null or empty server guid leaves the id unchanged. For example, id "res-1" with guid
         // "g1" gives "res-1:g1", and with guid "" gives "res-1".
         if(!StringUtils.isEmpty(serverGuid)){
            moId = moId + ":" + serverGuid;
         }
         return DefaultUriSchemeUtil.createUri(resourceObjectType, moId);
      }
   }

   /*-------------
    *
    * Implementation of VimObjectReferenceService own methods.
    *
    *-------------*/

   @Override
   public String getValue(Object morefOrUri) {
      ValidationUtil.paramsNotNull(morefOrUri);
      // A MoRef carries its value directly. Anything else is treated as a URI, and its uid comes
      // from the delegate.
      if(morefOrUri instanceof ManagedObjectReference){
         return ((ManagedObjectReference)morefOrUri).getValue();
      }else{
         return getUid(morefOrUri);
      }
   }

   /*-------------
    *
    * Private utility methods
    *
    *-------------*/

   private void validateUsability(ObjectReferenceService dsObjRefSvc){
      ValidationUtil.paramsNotNull(dsObjRefSvc);

      // Warn when an instance of this class is passed in as the delegate.
      if (VimObjectReferenceServiceImpl.class.equals(dsObjRefSvc.getClass())){
         String msg = "ObjectReferenceService instance passed into this class " +
            "is of VimReferenceServiceImpl type therefore will not be usable.";
         assert false : msg;
         _logger.warn(msg);
      }
   }

   public String getUid(Object objectRef, boolean isOldScheme) {
      return getUid(objectRef);
   }

   public Object getReference(String resourceUri, boolean isOldScheme) {
      return getReference(resourceUri);
   }
}
