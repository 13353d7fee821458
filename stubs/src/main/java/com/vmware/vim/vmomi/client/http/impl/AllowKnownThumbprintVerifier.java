// Stands in for the management server's client binding (outside code): a thumbprint check against a fixed list.
package com.vmware.vim.vmomi.client.http.impl;

import java.security.cert.X509Certificate;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Accepts the thumbprints it was given (case is ignored).
 */
public class AllowKnownThumbprintVerifier implements ThumbprintVerifier {
   private final String[] _knownThumbprints;

   public AllowKnownThumbprintVerifier(String[] knownThumbprints) {
      _knownThumbprints = knownThumbprints == null ? new String[0] : knownThumbprints.clone();
   }

   @Override
   public Result verify(String thumbprint) {
      for (String known : _knownThumbprints) {
         if (known != null && known.equalsIgnoreCase(thumbprint)) {
            return Result.MATCH;
         }
      }
      return Result.MISMATCH;
   }

   @Override
   public String[] getThumbprints() {
      return _knownThumbprints.clone();
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String sha1Thumbprint, Result result,
         boolean isTrusted, boolean isHostnameVerified) {
   }
}
