package com.vmware.vise.data.query.commands;

/**
 * Base of the classes a DataFetchCommand fills.
 */
public abstract class DataModel {
   /** The object the instance was filled from. */
   public Object provider;
}
