package com.vmware.vise.store;

/**
 * Keeps the data of the client's users (settings, states) by uid. Every call answers with an
 * OperationResult: the result, or the error that stopped the call. The cookie of a call is
 * handed back to asynchronous callers only and may be null.
 */
public interface PersistenceService {

   /**
    * @param uid the uid of the data
    * @param version the version asked for, or null for the latest
    * @return the data (a UserData), or a null result when there is none
    */
   OperationResult getUserData(String uid, String version, Object cookie);

   /**
    * Stores the data under the uid of its metadata.
    *
    * @param merge whether a map value is merged into the map stored before, instead of
    *    replacing it
    * @return the metadata of the stored data
    */
   OperationResult setUserData(UserData userData, boolean merge, Object cookie);

   /**
    * @param path the path of the data to search, or null for all
    * @return the metadata (UserDataMetadata[]) of the data that meets every condition
    */
   OperationResult queryMetadata(String path, SearchCriteria criteria, Object cookie);

   /**
    * @param path the path of the data to search, or null for all
    * @return the data (UserData[]) that meets every condition
    */
   OperationResult queryUserData(String path, SearchCriteria criteria, Object cookie);

   /**
    * @param version the version to remove, or null for all
    * @return one result per uid, in the same order
    */
   OperationResult[] removeUserData(String[] uids, String version, Object cookie);

   /**
    * Removes all data.
    */
   OperationResult reset();
}
