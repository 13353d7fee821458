// Stands in for the management server's client binding (outside code): the check of a server certificate's thumbprint.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;

/**
 * Decides whether a server certificate that no trusted CA signed is accepted, by its SHA-1
 * thumbprint ("AB:CD:..." form).
 */
public interface ThumbprintVerifier {

   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);

   /** The thumbprints this verifier accepts, null when it has no list. */
   String[] getThumbprints();

   void onSuccess(X509Certificate[] chain, String sha1Thumbprint, Result result, boolean isTrusted,
         boolean isHostnameVerified) throws SSLException;

   class Factory {
      public static ThumbprintVerifier createAllowAllThumbprintVerifier() {
         return new ThumbprintVerifier() {
            @Override
            public Result verify(String thumbprint) {
               return Result.MATCH;
            }

            @Override
            public String[] getThumbprints() {
               return null;
            }

            @Override
            public void onSuccess(X509Certificate[] chain, String sha1Thumbprint, Result result,
                  boolean isTrusted, boolean isHostnameVerified) {
            }
         };
      }

      public static ThumbprintVerifier createAllowKnownThumbprintVerifier(String[] thumbprints) {
         return new AllowKnownThumbprintVerifier(thumbprints);
      }
   }
}
