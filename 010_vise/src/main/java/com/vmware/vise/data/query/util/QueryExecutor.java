package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

/**
 * Runs simple synchronous queries on the data service.
 */
public interface QueryExecutor {
   <T> T getProperty(Object resourceObject, String name) throws Exception;

   PropertyValue[] getProperty(Object[] resourceObjects, String name) throws Exception;

   PropertyValue[] getProperties(Object resourceObject, String[] names) throws Exception;

   PropertyValue[] getProperties(Object[] resourceObjects, String[] names) throws Exception;

   PropertyValue[] getPropertyForRelatedObjects(Object resourceObject, String relation,
         String relatedObjectType, String name) throws Exception;

   PropertyValue[] getPropertiesForRelatedObjects(Object resourceObject, String relation,
         String relatedObjectType, String[] names) throws Exception;

   ResultSet getData(QuerySpec qs) throws Exception;

   Boolean waitUntilSearchable(Object resource, String[] propToCheck);

   Boolean waitUntilSearchable(Object resource);

   Boolean waitUntilNotSearchable(Object resource, String[] propToCheck);

   Boolean waitUntilNotSearchable(Object resource);

   Boolean waitUntilStatusChange(Object resource, String[] propToCheck, boolean changeTo);

   Boolean waitUntilPropertyChanged(Object targetMo, PropertyChangeInfo info) throws Exception;
}
