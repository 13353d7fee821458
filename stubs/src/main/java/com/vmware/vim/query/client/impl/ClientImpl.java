/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): a connection to one inventory service. It keeps the login token
 * and sends queries through QueryDispatcherImpl; the tagging, access-control, object-locator and
 * VMOMI parts of the real client are not offered.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.ol.client.ObjectServiceLocator;
import com.vmware.vim.binding.dataservice.ServiceInformation;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.accesscontrol.internal.AuthorizationServiceInternal;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.NotImplementedException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Set;

final class ClientImpl implements Client, QueryAuthenticationManager {
   private static final int DEFAULT_TIMEOUT_MS = 120000;

   private final URI _serviceUri;
   private final int _timeoutMs;
   private final QueryDispatcherImpl _dispatcher;
   private volatile SamlToken _token;
   private volatile boolean _closed;

   ClientImpl(URI serviceUri, int timeoutMs) {
      _serviceUri = serviceUri;
      _timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
      _dispatcher = new QueryDispatcherImpl(serviceUri, this);
   }

   @Override
   public void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException {
      checkOpen();
      if (token == null) {
         throw new IllegalArgumentException("The token is required");
      }
      Date expiration = token.getExpirationTime();
      if (expiration != null && expiration.before(new Date())) {
         throw new UnauthenticatedException("The token expired at " + expiration);
      }
      _token = token;
   }

   @Override
   public void logout() throws ClientException {
      checkOpen();
      _token = null;
   }

   void checkLoggedIn() throws ClientException {
      checkOpen();
      if (_token == null) {
         throw new UnauthenticatedException("Not logged in to " + _serviceUri);
      }
   }

   String getTokenId() {
      SamlToken token = _token;
      return token == null ? "" : String.valueOf(token.getId());
   }

   int getTimeoutMs() {
      return _timeoutMs;
   }

   private void checkOpen() throws ClientException {
      if (_closed) {
         throw new ClientException("The client of " + _serviceUri + " is closed");
      }
   }

   @Override
   public QueryAuthenticationManager getAuthenticationManager() {
      return this;
   }

   @Override
   public QueryDispatcher getQueryDispatcher() {
      return _dispatcher;
   }

   @Override
   public void close() {
      _closed = true;
      _token = null;
   }

   @Override
   public ServiceInformation getServiceInformation() throws NotImplementedException {
      throw new NotImplementedException("Not offered by this stand-in");
   }

   @Override
   public com.vmware.vim.vmomi.client.Client getVmomiClient() {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public TagManager getTagManager() {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public ObjectServiceLocator getObjectServiceLocator() {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public AuthorizationService getAuthorizationService() {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public AuthorizationServiceInternal getAuthorizationServiceInternal() {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public AuthorizationServiceClient newAuthorizationServiceClient(
         boolean disableSslVerification) {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }

   @Override
   public AuthorizationServiceClient newAuthorizationServiceClient(Set<String> permissionSet,
         Set<String> aceSet) {
      throw new UnsupportedOperationException("Not offered by this stand-in");
   }
}
