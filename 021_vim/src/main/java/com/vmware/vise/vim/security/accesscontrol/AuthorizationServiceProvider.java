package com.vmware.vise.vim.security.accesscontrol;

/**
* Interface used to register as an Authorization service provider.
*
* <h1>Interface methods</h1>
* The following optional methods can be implemented in your service provider:
*
* <ul>
* <li><code>AuthorizationService getService(Object object);</code><br>
*          Used to retrieve authorization service for a user. If this method
*          is not implemented, default service will be used.
*
*          Parameter:
*              object - the object for which to retrieve the service.</li>
* <li><code>AuthorizationService getSolutionService (Object object);</code><br>
*          Used to retrieve authorization service with solution privileges.
*          If this method is not implemented, default service will be used.
*
*          Parameter:
*              object - the object for which to retrieve the service.</li>
* </ul>
*/
public interface AuthorizationServiceProvider {

}
