package com.vmware.vise.data.query;

/**
 * Keys of QuerySpec.options (the name of the constant is the key).
 */
public enum QueryOption {
   /** Ask the source to synchronize before answering. */
   FORCE_SOURCE_SYNC,
   /** Allow the service to merge the queries of a batch. */
   REDUCE_QUERIES,
   FEDERATED,
   LOCAL_SCOPE,
   PROVIDER_SCOPE,
   TARGET_SPECIFIC_PRODUCT,
   TARGET_SPECIFIC_UUID,
   VISE_TO_RISE_TRANSLATOR_STRICT_MODE
}
