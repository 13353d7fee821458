package com.vmware.vise.search;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.search.util.KeyValuePair;

import java.security.PrivateKey;
import java.util.Collection;

/**
 * A specification that provides the necessary information for the search service
 * to be able to connect to the vSphere service
 */
public class LoginSpec {
   /** Class that represents a cookie information that consists of name and value fields */
   public static class CookieInfo extends KeyValuePair<String, String> {
      /**
       * The cookie name becomes the pair's key and the cookie value the pair's value. Nothing in
       * LoginSpec checks that loginMethod agrees with which SSO fields are set.
       */
      public CookieInfo(String name, String value) {
         super(name, value);
      }      
   }
   
   /** WebServices Url to the vSphere service (the url used by the Webservices connection object) */
   public String webServicesUrl;
   
   /** Collection of cookies to be used by the connection to the vsphere service */
   public Collection<CookieInfo> cookies;
   
   /** The token that will be used in the login for actions on behalf of Web Client User 
    * In order to use this token, the LoginMethod needs to be set to {@link LoginMethod#SAML_TOKEN}
    */
   public SamlToken ssoToken;
   
   /** The private key of the client application that will be used in the login for the actions on behalf of Web Client User 
    * In order to use this token, the LoginMethod needs to be set to {@link LoginMethod#SAML_TOKEN} 
    */
   public PrivateKey clientPrivateKey;
   
   /** Enumeration option indicating which is the login method to be used for establishing connection
    * with the vSphere service.
    * Depending on the flow the default behavior for the method should be as follows:
    * - if SSO information is missing (ssoToken and clientPrivateKey): then the default login method is TICKETING (or if set explicitly to that one)
    * - if SSO information is available (ssoToken, clientPrivateKey): then the login method can be either SSO (by providing SSO info and setting the
    * LoginMethod to LoginMethod.SAML_TOKEN) or the default logic can be executed (TICKETING/Cloning tickets) by just leaving the SSO info set and only setting the
    * LoginMethod to TICKETING.
    * 
    * @see LoginMethod
    */
   public LoginMethod loginMethod;
}
