package com.vmware.vise.reporting.service;

import com.vmware.vise.reporting.service.data.Uri;

import java.io.Serializable;

/**
 * This service is meant to allow persisting objects along with the capability
 * of associating meta-data with them.
 *
 */
public interface PersistencyService {

   /**
    * The Persistable interface.
    */
   interface Persistable extends Serializable {
      Uri getUri();
   }

   /**
    * Persist Persistable
    * 
    * @param obj
    *           {@code Persistable}
    * @throws ServiceException
    */
   void persist(Persistable obj) throws ServiceException;

   /**
    * Remove an entry for an object identified by its URI
    * 
    * @param reportingObjUri
    *           The URI of the object to remove
    * @throws ServiceException
    */
   void delete(Uri reportingObjUri) throws ServiceException;

   /**
    * Get an object by its URI
    * 
    * @param reportingObjUri
    *           The URI of the object
    * @return The object, or {@code null} if none is found
    */
   Object getObject(Uri reportingObjUri);
}
