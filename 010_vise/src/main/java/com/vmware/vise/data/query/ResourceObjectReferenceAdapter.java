package com.vmware.vise.data.query;

/**
 * Handles one kind of object reference.
 */
public interface ResourceObjectReferenceAdapter {
   /** The reference of the UID. */
   Object getReference(String uid);

   /** The GUID of the server the object lives on. */
   String getServerGuid(Object reference);

   /** The type of the referenced object. */
   String getResourceType(Object reference);

   /** The UID of the reference. */
   String getUid(Object reference);
}
