/*
 * Stand-in for the certificate store's JCA provider (VECS): names the store that a key store of
 * type "VKS" loads, as in KeyStore.getInstance("VKS").load(new VecsLoadStoreParameter(name)).
 */
package com.vmware.provider;

import java.security.KeyStore;

public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {

   private final String _storeName;

   public VecsLoadStoreParameter(String storeName) {
      _storeName = storeName;
   }

   public String getStoreName() {
      return _storeName;
   }

   /** Store entries carry no password of their own here. */
   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
