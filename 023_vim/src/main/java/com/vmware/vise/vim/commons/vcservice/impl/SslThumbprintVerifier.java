/*
 * Keeps the accepted thumbprints behind one lock, so the setters, getters and verify all see the
 * same array reference. verify checks a presented thumbprint against each non-empty entry,
 * ignoring case, and onSuccess only logs the thumbprint once the connection has been accepted.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vise.util.StringUtil;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts a server certificate when its thumbprint matches one of the
 * configured thumbprints, ignoring case.
 */
public class SslThumbprintVerifier implements ThumbprintVerifier {

   private static final Log _logger = LogFactory.getLog(
         SslThumbprintVerifier.class);
   /**
    * Guards _thumbprints; each accessor and the matching loop synchronize on it.
    */
   private final Object _lockObject = new Object();
   private String[] _thumbprints;

   public String getThumbprint() {
      synchronized (_lockObject) {
         // Only a single-entry array gives a value, so after setThumbprints with two entries this
         // returns null.
         if (_thumbprints == null || _thumbprints.length != 1) {
            return null;
         }
         return _thumbprints[0];
      }
   }

   public void setThumbprint(String thumbprint) {
      synchronized (_lockObject) {
         _thumbprints = new String[] { thumbprint };
      }
   }

   public String[] getThumbprints() {
      synchronized (_lockObject) {
         // Returns the stored array reference, not a copy.
         return _thumbprints;
      }
   }

   public void setThumbprints(String[] thumbprints) {
      synchronized (_lockObject) {
         _thumbprints = thumbprints;
      }
   }

   public Result verify(String thumbprint) {

      _logger.debug("Verifying the ssl certificate: " + thumbprint);

      synchronized (_lockObject) {
         if (_thumbprints != null) {
            for (String s: _thumbprints) {
               // Null or empty entries are skipped, so they never produce a match.
               if (!StringUtil.isNullOrEmpty(s) &&
                        s.equalsIgnoreCase(thumbprint)) {
                  return Result.MATCH;
               }
            }
         }
      }

      // Reached when nothing is configured or no entry matches, for example configured "AB:CD"
      // against presented "ab:ce".
      return Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String sha1Thumbprint,
                         Result result, boolean isTrusted,
                         boolean isHostnameVerified) throws SSLException {
      // Nothing is logged for a null or empty thumbprint.
      if (StringUtil.isNullOrEmpty(sha1Thumbprint)) {
         return;
      }

      _logger.debug("Ssl certificate is verified successfully: " + sha1Thumbprint);
   }
}
