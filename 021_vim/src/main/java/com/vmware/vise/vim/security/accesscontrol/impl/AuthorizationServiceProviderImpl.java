/*
 * Holds the two authorization services given at construction: the main one and the solution-user
 * one. getService and getSolutionService return them unchanged.
 */
package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceProvider;

/**
 * Implementation of {@link AuthorizationServiceProvider}
 *
 */
public class AuthorizationServiceProviderImpl
   implements AuthorizationServiceProvider {

   /**
    * Both fields are set only in the constructor and never replaced after that.
    */
   private AuthorizationService _authorizationService; 
   private AuthorizationService _solutionUserAuthorizationService;

   public AuthorizationServiceProviderImpl(
      AuthorizationService authorizationService, 
      AuthorizationService solutionUserAuthorizationService) {
      _authorizationService = authorizationService;
      _solutionUserAuthorizationService = solutionUserAuthorizationService;
   }
   
   public AuthorizationService getService() {
      return _authorizationService;
   }

   public AuthorizationService getSolutionService() {
      return _solutionUserAuthorizationService;
   }

}
