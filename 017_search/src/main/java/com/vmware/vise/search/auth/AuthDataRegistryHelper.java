package com.vmware.vise.search.auth;

import com.vmware.vise.search.auth.internal.AuthDataRegistryImpl;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;

/**
 * A static helper providing accessor to an existing thread bound or session bound
 * (session obtained from the thread local bound {@link HttpSession}) instance of the {@link AuthDataRegistry}
 */
public class AuthDataRegistryHelper {
   /**
    * Session attribute key under which each client's registry is stored.
    */
   private static final String SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY =
         "LOGIN_SPEC_REGISTRY";

   /**
    * Finds specified AuthDataRegistry instance bound in
    * the current thread's http session, or creates one and
    * stores it in the http session
    *
    * @return the http session bound AuthDataRegistry
    * @throws IllegalStateException if no http session is found.
    * @throws IllegalStateException - if the session does not contain a
    * valid AuthDataRegistry at the expected location.
    */
   public static AuthDataRegistry getAuthDataRegistry() {
      // Passing null makes the overload fall back to the thread-bound session.
      return getAuthDataRegistry(null);
   }

   /**
    * Finds specified AuthDataRegistry instance bound in
    * the provided http session, or creates one and
    * stores it in the http session.<br/>
    * Accepts an explicitly specified <code>session</code> bypassing the thread local
    * {@link HttpSession} access.
    * @param session the session in which the AuthDataRegistry will be found.
    * If the session is not provided the thread bound {@link HttpSession} will be used
    *
    * @return the AuthDataRegistry instance
    * @throws IllegalStateException if no http session is found.
    * @throws IllegalStateException - if the session does not contain a
    * valid AuthDataRegistry at the expected location.
    */
   public static AuthDataRegistry getAuthDataRegistry(HttpSession session) {
      if (session == null) {
         session = SessionUtil.getHttpSession();
      }
      if (session != null) {
         String clientId = SessionUtil.getClientId(session);
         return getAuthDataRegistryByClientId(clientId);
      } else {
         throw new IllegalStateException("Missing HTTP session");
      }
   }

   /**
    * Finds specified AuthDataRegistry instance bound to the
    * provided clientId, or creates one and stores it to the
    * http session visible to the clientId.<br/>
    * Accepts the clientId of the browser client explicitly,
    * bypassing the thread local {@link HttpSession} access.
    *
    * @param clientId the browser based clientId obtained
    * from the cookie that contains the http session id.
    * @return the AuthDataRegistry instance
    * @throws IllegalArgumentException if missing or
    * illegal clientId was provided.
    * @throws IllegalStateException - if the session does not contain a
    * valid AuthDataRegistry at the expected location.
    */
   public static AuthDataRegistry getAuthDataRegistryByClientId(String clientId) {
      // Rejects a null or empty clientId with IllegalArgumentException before any session access.
      Validate.notEmpty(clientId, "clientId is required");
      AuthDataRegistry result = null;
      Object obj = SessionUtil.getData(SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY, clientId);
      // Two requests may both find no registry. setDataIfAbsent keeps only one stored value, and
      // whatever object it returns is used below.
      if (obj == null) {
         result = new AuthDataRegistryImpl();
         // If this returns null, the registry just created is the one returned. Otherwise the
         // returned object replaces it, so callers share the stored instance.
         obj = SessionUtil.setDataIfAbsent(SESSION_ATTR_NAME__LOGIN_SPEC_REGISTRY, result, clientId);
      }
      if (obj != null) {
         try {
            // A foreign object stored under the same key surfaces as IllegalStateException rather
            // than ClassCastException.
            result = (AuthDataRegistry) obj;
         } catch (ClassCastException cce) {
            throw new IllegalStateException("Invalid " + AuthDataRegistry.class.getSimpleName()
                  + " in session", cce);
         }
      }
      return result;
   }
}
