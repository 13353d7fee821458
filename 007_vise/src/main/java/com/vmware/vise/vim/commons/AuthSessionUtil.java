/*
 * Stores and fetches the SSO SAML token and its private key as per-user data through the setData
 * and getData helpers inherited from VimSessionUtil. Each operation has up to three variants: one
 * addressed by an HttpSession, one by a client id string, and one with no target that forwards a
 * null HttpSession. Only the private key has getters here; the token is stored but never read back
 * by this class.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

import javax.servlet.http.HttpSession;

/**
 * Auth related stuff stored in user session.
 */
public class AuthSessionUtil extends VimSessionUtil {
   public static final String SSO_TOKEN_PRIVATE_KEY =
         "SSO_TOKEN_PRIVATE_KEY";

   public static void setSsoToken(SamlToken ssoToken) {
      // The cast is needed because a bare null would match both the HttpSession and the String
      // overloads, which the compiler rejects as ambiguous.
      setSsoToken(ssoToken, (HttpSession) null);
   }

   public static void setSsoToken(SamlToken ssoToken, HttpSession session) {
      // The token is keyed by this literal rather than a constant, so any reader elsewhere must
      // use exactly the same string.
      setData("SSO_TOKEN", ssoToken, session);
   }

   public static void setSsoToken(SamlToken ssoToken, String clientId) {
      setData("SSO_TOKEN", ssoToken, clientId);
   }

   public static PrivateKey getSsoTokenPrivateKey() {
      return getSsoTokenPrivateKey((HttpSession) null);
   }

   public static void setSsoTokenPrivateKey(PrivateKey ssoTokenPrivateKey) {
      setSsoTokenPrivateKey(ssoTokenPrivateKey, (HttpSession) null);
   }

   public static PrivateKey getSsoTokenPrivateKey(HttpSession session) {
      return (PrivateKey) getData(SSO_TOKEN_PRIVATE_KEY, session);
   }

   public static void setSsoTokenPrivateKey(PrivateKey ssoTokenPrivateKey,
         HttpSession session) {
      setData(SSO_TOKEN_PRIVATE_KEY, ssoTokenPrivateKey, session);
   }

   public static PrivateKey getSsoTokenPrivateKey(String clientId) {
      return (PrivateKey) getData(SSO_TOKEN_PRIVATE_KEY, clientId);
   }

   public static void setSsoTokenPrivateKey(PrivateKey privateKey, String clientId) {
      setData(SSO_TOKEN_PRIVATE_KEY, privateKey, clientId);
   }
}
