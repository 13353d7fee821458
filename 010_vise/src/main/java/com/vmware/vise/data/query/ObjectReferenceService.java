package com.vmware.vise.data.query;

import com.vmware.vise.core.model.service;

/**
 * Turns object references into UIDs and back, through the registered reference adapters.
 */
@service
public interface ObjectReferenceService {
   /** The type of the referenced object. */
   String getResourceObjectType(Object reference);

   /** The GUID of the server the object lives on. */
   String getServerGuid(Object reference);

   /** The UID of the reference. */
   String getUid(Object reference);

   /** The reference of the UID. */
   Object getReference(String uid);

   /** The UID of the reference, '/' encoded when encode is true. */
   String getUid(Object reference, boolean encode);

   /** The reference of the UID, decoded first when decode is true. */
   Object getReference(String uid, boolean decode);
}
