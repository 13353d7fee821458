package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vise.util.StringUtil;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.concurrent.ThreadSafe;
import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thumbprint verifier that can optionally ignore SSL errors.
 *
 */
@ThreadSafe
public class SslThumbprintVerifier implements ThumbprintVerifier {

   private static final Log _logger = LogFactory.getLog(SslThumbprintVerifier.class);

   private volatile String[] _thumbprints;
   private final boolean     _ignoreSslErrors;

   public SslThumbprintVerifier() {
      _ignoreSslErrors = false;
   }

   public SslThumbprintVerifier(boolean ignoreSslErrors) {
      _ignoreSslErrors = ignoreSslErrors;
   }

   public String getThumbprint() {
      String[] thumbprints = _thumbprints;
      if (thumbprints != null && thumbprints.length == 1) {
         return thumbprints[0];
      }
      return null;
   }

   public void setThumbprint(String thumb) {
      _thumbprints = new String [] {thumb};
   }

   @Override
   public String[] getThumbprints() {
      String[] thumbprints = _thumbprints;
      if (thumbprints == null) {
         return null;
      }
      return Arrays.copyOf(thumbprints, thumbprints.length);
   }

   public void setThumbprints(String[] thumbs) {
      if (thumbs == null || thumbs.length == 0) {
         _thumbprints = null;
      } else {
         _thumbprints = Arrays.copyOf(thumbs, thumbs.length);
      }
   }

   public void clearThumbprints() {
      _thumbprints = null;
   }

   @Override
   public ThumbprintVerifier.Result verify(String thumb) {
      _logger.debug("Verifying the ssl certificate: " + thumb);
      if (_ignoreSslErrors) {
         return Result.MATCH;
      }

      String[] thumbprints = _thumbprints;
      if (thumbprints != null) {
         for (String pattern : thumbprints) {
            if (!StringUtil.isNullOrEmpty(pattern) && pattern.equalsIgnoreCase(thumb)) {
               return Result.MATCH;
            }
         }
      }
      return Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumb, Result result, boolean isThumbTrusted, boolean isCATrusted)
         throws SSLException {
      if (StringUtil.isNullOrEmpty(thumb)) {
         return;
      } else {
         _logger.debug("Ssl certificate is verified successfully: " + thumb);
      }
   }

}
