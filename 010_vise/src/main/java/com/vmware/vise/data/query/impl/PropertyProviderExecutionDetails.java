/*
 * Records one property provider invocation: the provider, its invocation ID, the elapsed time, and
 * the query and property specs it received. Every value is stored as given, with no checks, and
 * returned by the same reference. The PropertySpec array is therefore the caller's own array, and
 * later changes to it show through.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;

public class PropertyProviderExecutionDetails {

   private final PropertyProviderAdapter _propProvider;
   private final String _invocationId;
   /**
    * Not converted or checked here; its unit is whatever the caller measured.
    */
   private final long _elapsedTime;
   private final QuerySpec _querySpec;
   private final PropertySpec[] _propertySpecs;

   public PropertyProviderExecutionDetails(PropertyProviderAdapter propProvider,
         String invocationId, long elapsedTime, QuerySpec querySpec, PropertySpec[] propertySpecs) {

      _propProvider = propProvider;
      _invocationId = invocationId;
      _elapsedTime = elapsedTime;
      _querySpec = querySpec;
      _propertySpecs = propertySpecs;
   }

   public PropertyProviderAdapter getPropertyProvider() {
      return _propProvider;
   }

   public String getInvocationId() {
      return _invocationId;
   }

   public long getElapsedTime() {
      return _elapsedTime;
   }

   public QuerySpec getQuerySpec() {
      return _querySpec;
   }

   public PropertySpec[] getPropertySpecs() {
      return _propertySpecs;
   }
}
