/*
 * Carries the details of one data adapter invocation: the adapter info, invocation id, elapsed
 * time and query specs, each set once by the constructor and exposed through getters.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

public class DataAdapterExecutionDetails
{
   private final DataAdapterInfo _daInfo;

   private final String _invocationId;

   private final long _elapsedTime;

   private final QuerySpec[] _querySpecs;

   public DataAdapterExecutionDetails(DataAdapterInfo daInfo,
         String invocationId, long elapsedTime, QuerySpec[] querySpecs)
   {
      this._daInfo = daInfo;
      this._invocationId = invocationId;
      this._elapsedTime = elapsedTime;
      this._querySpecs = querySpecs;
   }


   public DataAdapterInfo getDataAdapterInfo()
   {
      return _daInfo;
   }


   public String getInvocationId()
   {
      return _invocationId;
   }


   public long getElapsedTime()
   {
      return _elapsedTime;
   }


   /**
    * Returns the same array given to the constructor, so changes made through it are seen by every
    * holder.
    */
   public QuerySpec[] getQuerySpecs()
   {
      return _querySpecs;
   }
}
