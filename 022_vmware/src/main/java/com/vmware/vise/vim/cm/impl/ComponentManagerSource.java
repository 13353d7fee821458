package com.vmware.vise.vim.cm.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Component Manager source that return the source of information needed to connect the Component Manager.
 */
class ComponentManagerSource {

   private static final Log _logger = LogFactory.getLog(ComponentManagerSource.class);
   private static final String DEFAULT_CM_URI = "http://localhost:18090/cm/sdk";
   /**
    * The default constant parses, so the base source always has a non-null URI. Subclasses that
    * override getServiceUri never read this field.
    */
   private URI _uri = toServiceUri(DEFAULT_CM_URI);
   private final KeystoreService _ksService;

   public ComponentManagerSource(KeystoreService keystoreService) {
      _ksService = keystoreService;
   }

   /**
    * @return component manager URL, by default it return the internal URL of the Component Manager.
    */
   public URI getServiceUri() {
      return _uri;
   }

   /**
    * Uses the {@link KeystoreService} given at construction.
    *
    * @return the keystore where the CM server can be verified
    */
   public KeyStore getKeyStore() {
      return _ksService.getKeyStore();
   }

   /**
    * @return the validation thumbprint of the certificate which is presented by CM.
    */
   public String getThumbprint() {
      // The base source supplies no thumbprint, so callers must handle null here.
      return null;
   }

   /**
    * Never throws. Null or empty input and syntax errors are logged and give null.
    */
   public static URI toServiceUri(String serviceUrl) {
      if (StringUtil.isNullOrEmpty(serviceUrl)) {
         _logger.error("serviceUrl should not be null.");
         return null;
      }
      URI uri = null;
      try {
         uri = new URI(serviceUrl);
      } catch (URISyntaxException e) {
         _logger.error("serviceUrl is invalid.", e);
      }
      return uri;
   }
}
