/*
 * Stand-in for the certificate store's JCA provider (VECS): serves the key-store type "VKS" over
 * the stores of the com.vmware.identity.vecs stand-in. Registered by the start command through a
 * security properties file (stubs/vecs.security), not by the product code.
 */
package com.vmware.provider;

import java.security.Provider;

public final class VecsProvider extends Provider {

   private static final long serialVersionUID = 1L;

   public VecsProvider() {
      super("VECS", "1.0", "Key stores of the local certificate store (stand-in)");
      put("KeyStore.VKS", VecsKeyStoreSpi.class.getName());
   }
}
