package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

import javax.servlet.http.HttpSession;

/**
 * Static helpers that store the SAML token and its signing key in the per-user session scope, on
 * top of the VimSessionUtil accessors.
 */
public class AuthSessionUtil extends VimSessionUtil { 

	/**
	 * The token itself is stored under the literal "SSO_TOKEN", not this constant, so readers of
	 * the token must use that literal key.
	 */
	public static final String SSO_TOKEN_PRIVATE_KEY = "SSO_TOKEN_PRIVATE_KEY";
	
	/**
	 * Sets an {@link SamlToken} under a given key name in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param ssoToken 
	 * 		The object stored in the session.
	 */
	public static void setSsoToken(SamlToken ssoToken) {
		// The cast selects the HttpSession overload; a bare null would be ambiguous between the
		// HttpSession and String overloads and would not compile.
		setSsoToken(ssoToken, (HttpSession) null);
	}

	/**
	 * Sets an {@link SamlToken} under a given key name in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param ssoToken 
	 * 		The object stored in the session.
	 * @param session
	 *		The http session to be used
	 */
	public static void setSsoToken(SamlToken ssoToken, HttpSession session) {
		setData("SSO_TOKEN", ssoToken, session);
	}
	
	/**
	 * Sets an {@link SamlToken} under a given key name in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param ssoToken 
	 * 		The SsoToken
	 * @param sessionKey
	 *      The session key
	 */
	public static void setSsoToken(SamlToken ssoToken, String sessionKey) {
		// Same "SSO_TOKEN" key as the HttpSession variant, so both setters overwrite one entry in
		// the scope they resolve to.
		setData("SSO_TOKEN", ssoToken, sessionKey);
	}
	
	/**
	 * Retrieves an {@link PrivateKey} for signing saml token from the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @return
	 * 		The Private Key.
	 */
	public static PrivateKey getSsoTokenPrivateKey() {
		// The cast to HttpSession picks the session overload over the String overload.
		return getSsoTokenPrivateKey((HttpSession) null);
	}

	/**
	 * Sets a {@link PrivateKey} for signing saml token in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param privateKey 
	 * 		The private key to be stored.
	 */
	public static void setSsoTokenPrivateKey(PrivateKey privateKey) {
		setSsoTokenPrivateKey(privateKey, (HttpSession) null);
	}

	/**
	 * Retrieves an {@link PrivateKey} for signing saml token from the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param session
	 * 		The http session to be used.
	 * @return
	 * 		The Private Key.
	 */
	public static PrivateKey getSsoTokenPrivateKey(HttpSession session) {
		// Throws ClassCastException if anything other than a PrivateKey was stored under this key.
		return (PrivateKey) getData(SSO_TOKEN_PRIVATE_KEY, session);
	}

	/**
	 * Sets a {@link PrivateKey} for signing saml token in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param privateKey 
	 * 		The private key to be stored.
	 * @param session
	 * 		The http session to be used.
	 */
	public static void setSsoTokenPrivateKey(PrivateKey privateKey, HttpSession session) {
		setData(SSO_TOKEN_PRIVATE_KEY, privateKey, session);
	}
	
	/**
	 * Retrieves an {@link PrivateKey} for signing saml token from the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param sessionKey
	 * 		The session key.
	 * @return
	 * 		The Private Key.
	 */
	public static PrivateKey getSsoTokenPrivateKey(String sessionKey) {
		// Shares the key with the setters, so it returns whatever the last setter for the same
		// scope stored.
		return (PrivateKey) getData(SSO_TOKEN_PRIVATE_KEY, sessionKey);
	}

	/**
	 * Sets a {@link PrivateKey} for signing saml token in the /{session
	 * /{servicePrefix}/{userName} scope created for the currently logged in
	 * user.
	 * @param privateKey 
	 * 		The private key to be stored.
	 * @param sessionKey
	 * 		The session key.
	 */
	public static void setSsoTokenPrivateKey(PrivateKey privateKey, String sessionKey) {
		setData(SSO_TOKEN_PRIVATE_KEY, privateKey, sessionKey);
	}
}
