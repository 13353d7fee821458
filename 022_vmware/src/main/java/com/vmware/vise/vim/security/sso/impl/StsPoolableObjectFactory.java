/*
 * Supplies an Apache Commons Pool with STS clients all built from one shared configuration, and
 * tracks each client it hands out in a list. A client counts as valid only while it is in that
 * list, so destroying a client also makes it fail validation later.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory for creating and disposing of STS client proxy instances based on the
 * supplied config
 */
public final class StsPoolableObjectFactory
      extends BasePoolableObjectFactory {
   private static final Log _logger = LogFactory
         .getLog(StsPoolableObjectFactory.class);

   private final SecurityTokenServiceConfig _config;
   /**
    * Synchronized because the pool may create, validate and destroy clients from several threads
    * at once.
    */
   private final List<SecurityTokenService> _createdObjects;

   /**
    * Constructor
    *
    * @param config
    *           the STS config
    */
   public StsPoolableObjectFactory(SecurityTokenServiceConfig config) {
      _config = config;
      _createdObjects = Collections
            .synchronizedList(new LinkedList<SecurityTokenService>());
   }

   @Override
   public Object makeObject() throws Exception {
      SecurityTokenService securityTokenService =
            SsoUtilInternal.createSts(_config);

      // Recording the client here is what lets validateObject accept it later.
      _createdObjects.add(securityTokenService);

      return securityTokenService;
   }

   @Override
   public boolean validateObject(Object securityTokenService) {

      boolean result = false;

      // The match uses the list's contains, so it goes by equals.
      if (_createdObjects.contains(securityTokenService)) {
         result = true;
      }

      return result;
   }

   @Override
   public void destroyObject(Object securityTokenService) throws Exception {
      // Destroying only drops the client from tracking; nothing else is released.
      _createdObjects.remove(securityTokenService);
   }
}
