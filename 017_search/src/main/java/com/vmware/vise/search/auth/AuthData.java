package com.vmware.vise.search.auth;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * <p>
 * Contains authentication data, which is used at connection time.
 * It binds together an {@link SamlToken} and an (optional) {@link PrivateKey}.
 * </p>
 */
public class AuthData {
   private final SamlToken _token;
   private final PrivateKey _privateKey;

   // Thread visibility is a non-issue for this cache,
   // the value assigned to it is always equivalent.
   private volatile int _cachedHashCode;

   /**
    * @param token
    * The SamlToken. Should not be null.
    * @param privateKey
    * The PrivateKey. It is optional, but if the token is a Holder-of-Key token, the key must be non-null,
    * otherwise an {@link IllegalArgumentException} will be thrown.
    */
   public AuthData(SamlToken token, PrivateKey privateKey) {
      if (token == null) {
         throw new IllegalArgumentException("The token shouldn't be null");
      }
      // Only holder-of-key tokens require a key. Any other confirmation type accepts a null
      // privateKey.
      if (token.getConfirmationType() == ConfirmationType.HOLDER_OF_KEY && privateKey == null) {
         throw new IllegalArgumentException("For HoK tokens, a non-null privateKey must be specified");
      }
      _token = token;
      _privateKey = privateKey;
   }

   public SamlToken getToken() {
      return _token;
   }

   /**
    * The PrivateKey may be null, for BEARER tokens.
    */
   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // An exact class match rather than instanceof means a subclass never equals an AuthData,
      // which keeps equals symmetric.
      if (AuthData.class.equals(obj.getClass())) {
         AuthData loginSpec = (AuthData)obj;
         return _token.equals(loginSpec._token) &&
               (_privateKey == null ? loginSpec._privateKey == null : _privateKey.equals(loginSpec._privateKey));
      }
      return false;
   }

   @Override
   public int hashCode() {
      int result = _cachedHashCode;
      // Zero means "not yet computed". A real hash of 0 is just recomputed on each call, and
      // racing threads store the same value.
      if (result == 0) {
         // For example, token hash 5 and no key gives (17*31+5)*31+0 = 532*31 = 16492.
         result = 17;
         result = 31 * result + _token.hashCode();
         result = 31 * result + ( _privateKey != null ? _privateKey.hashCode() : 0);
         _cachedHashCode = result;
      }
      return result;
   }
}
