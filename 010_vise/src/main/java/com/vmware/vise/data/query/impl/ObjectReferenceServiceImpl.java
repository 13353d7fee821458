/*
 * Resolves object references to their type, server GUID and UID, and resolves UIDs back to
 * references, by delegating to an adapter from the Data Service extension registry. Going from a
 * reference, the adapter is found by the object's class; going from a UID, it is found by the UID
 * string. A missing adapter yields null rather than an error. The boolean overloads wrap the plain
 * calls, encoding the outgoing UID or decoding the incoming one through ObjectIdUtil.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.util.ValidationUtil;

/**
 * Implementation of the Object Reference Service which is
 * responsible for resolving object references.
 */
public final class ObjectReferenceServiceImpl implements ObjectReferenceService {
   private final DataServiceExtensionRegistryInternal _dsExtRegistry;

   /**
    * Constructor
    *
    * @param ds
    *           reference to the Data Service Extension Registry
    */
   public ObjectReferenceServiceImpl(DataServiceExtensionRegistryInternal ds) {
      ValidationUtil.paramsNotNull(ds);
      _dsExtRegistry = ds;
   }

   @Override
   public String getResourceObjectType(Object obj) {
      ResourceObjectReferenceAdapter refTypeAdapter = getRefTypeAdapter(obj);
      if (refTypeAdapter == null) {
         return null;
      }
      return refTypeAdapter.getResourceType(obj);
   }

   @Override
   public String getServerGuid(Object obj) {
      ResourceObjectReferenceAdapter refTypeAdapter = getRefTypeAdapter(obj);
      if (refTypeAdapter == null) {
         return null;
      }
      return refTypeAdapter.getServerGuid(obj);
   }

   @Override
   public String getUid(Object obj) {
      ResourceObjectReferenceAdapter refTypeAdapter = getRefTypeAdapter(obj);
      if (refTypeAdapter == null) {
         return null;
      }
      return refTypeAdapter.getUid(obj);
   }

   @Override
   public Object getReference(String uid) {
      ValidationUtil.paramsNotNull(uid);
      ResourceObjectReferenceAdapter refTypeAdapter =
            _dsExtRegistry.getObjectRefTypeAdapter(uid);
      if (refTypeAdapter == null) {
         return null;
      }
      return refTypeAdapter.getReference(uid);
   }

   @Override
   public String getUid(Object obj, boolean encode) {
      // Encoding runs after the lookup, so a null UID (no adapter found) stays null.
      String objectId = getUid(obj);
      if (encode) {
         objectId = ObjectIdUtil.encodeObjectId(objectId);
      }
      return objectId;
   }

   @Override
   public Object getReference(String uid, boolean decode) {
      if (decode) {
         // Decoding runs before the null check in getReference(String), and a null uid reaches
         // that check unchanged.
         uid = ObjectIdUtil.decodeObjectId(uid);
      }
      return getReference(uid);
   }

   /**
    * Retrieves the ResourceObjectReferenceAdapter for the Class of the
    * provided object
    *
    * @param obj
    *           the object for which the adapter is requested
    * @return the appropriate adapter instance
    */
   private ResourceObjectReferenceAdapter getRefTypeAdapter(Object obj) {
      ValidationUtil.paramsNotNull(obj);
      // The lookup is keyed on the runtime class of obj, not on the declared type at the call
      // site.
      return _dsExtRegistry.getObjectRefTypeAdapter(obj.getClass());
   }
}
