/*
 * Resolves VIM object references by delegating to a wrapped ObjectReferenceService, and adds
 * handling for type/value/server-guid triples and managed object references. The constructor
 * checks the wrapped service once and stores it. Each single-argument lookup passes straight
 * through to that service. getReference(type, value, serverGuid) and getValue choose between the
 * wrapped service and local handling based on the type or the reference class.
 */
package com.vmware.vise.vim.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of VimObjectReferenceService that can be used in the VIM
 * scenario. This implementation wraps another ObjectReferenceService
 * implementation.
 */
public class VimObjectReferenceServiceImpl
         implements VimObjectReferenceService {

   private static final Log _logger = LogFactory.getLog(VimObjectReferenceServiceImpl.class);

   /**
    * The wrapped service that answers every lookup this class does not handle itself; it is set
    * once and never replaced.
    */
   private final ObjectReferenceService _dsObjRefSvc;

   public VimObjectReferenceServiceImpl(ObjectReferenceService dsObjRefSvc){
      validateUsability(dsObjRefSvc);
      _dsObjRefSvc = dsObjRefSvc;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.data.query.
    * ObjectReferenceService#getResourceObjectType(java.lang.Object)
    */
   @Override
   public String getResourceObjectType(Object objectRef) {
      return _dsObjRefSvc.getResourceObjectType(objectRef);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.data.query.
    * ObjectReferenceService#getServerGuid(java.lang.Object)
    */
   @Override
   public String getServerGuid(Object objectRef) {
      return _dsObjRefSvc.getServerGuid(objectRef);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.data.query.
    * ObjectReferenceService#getUid(java.lang.Object)
    */
   @Override
   public String getUid(Object objectRef) {
      return _dsObjRefSvc.getUid(objectRef);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.data.query.
    * ObjectReferenceService#getReference(java.lang.String)
    */
   @Override
   public Object getReference(String uid) {
      return _dsObjRefSvc.getReference(uid);
   }

   @Override
   public Object getReference(
            String type,
            String value,
            String serverGuid) {

      // Types that QueryDataUtil maps to a class become a moref string, which is then resolved
      // through the wrapped service's getReference(uid).
      if (QueryDataUtil.getClassFromTypeName(type) != null) {
         String moref = ManagedObjectUtil.morefToString(type, value, serverGuid);
         return getReference(moref);
      }

      // Other types get a default-scheme URI. Its uid is the value, with ":" and the guid appended
      // when a guid is given: value "abc" with guid "g1" gives "abc:g1", while a null or empty
      // guid leaves "abc".
      String uid = value;
      if (!StringUtils.isEmpty(serverGuid)) {
         uid += ":" + serverGuid;
      }
      return DefaultUriSchemeUtil.createUri(type, uid);
   }

   @Override
   public String getValue(Object reference) {
      ValidationUtil.paramsNotNull(reference);
      // A ManagedObjectReference yields its raw value without the wrapped service; any other
      // reference yields the wrapped service's uid.
      if (reference instanceof ManagedObjectReference) {
         return ((ManagedObjectReference) reference).getValue();
      }
      return getUid(reference);
   }

   private void validateUsability(
            ObjectReferenceService objRefSvc) {
      ValidationUtil.paramsNotNull(objRefSvc);
      // An instance of this class wrapping another instance of this class
      // will not be usable. Protect against mis-use.
      if (VimObjectReferenceServiceImpl.class.equals(objRefSvc.getClass())) {
         // Only an exact instance of this class matches; subclasses pass the check. With
         // assertions enabled this throws AssertionError, otherwise it only logs and construction
         // continues.
         final String errorStr = "ObjectReferenceService instance passed into this " +
                  "class is of VimReferenceServiceImpl type therefore " +
                  "will not be usable.";
         assert false : errorStr;
         _logger.warn(errorStr);
      }
   }

   /**
    * The singleSession flag is ignored; both overloads behave like their one-argument forms.
    */
   public String getUid(Object objectRef, boolean singleSession) {
      return getUid(objectRef);
   }

   public Object getReference(String uid, boolean singleSession) {
      return getReference(uid);
   }
}
