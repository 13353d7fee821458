package com.vmware.vise.search;

/** Enumeration used by the {@link LoginSpec} to indicate which is the login method to be used to establish
 * a connection with the vSphere service
 * 
 * It can be:
 * TICKETING - uses the default apporach with cloning tickets from the connection
 * SAML_TOKEN - uses the SAML Token (token on behalf AUTHN)
 * 
 */
public enum LoginMethod {
   /**
    * Only two methods exist. LoginSpec documents that SAML_TOKEN relies on its ssoToken and
    * clientPrivateKey fields.
    */
   TICKETING, /*uses the default apporach with cloning tickets*/
   SAML_TOKEN /*uses the SAML Token (token on behalf AUTHN)*/
}
