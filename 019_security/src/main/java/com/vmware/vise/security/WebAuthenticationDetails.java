package com.vmware.vise.security;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple extension of {@link org.springframework.security.web.authentication.WebAuthenticationDetails}
 * which also stores the {@link HttpServletRequest} and {@link HttpServletResponse}.
 */
public class WebAuthenticationDetails extends org.springframework.security.web.authentication.WebAuthenticationDetails {
   private static final long serialVersionUID = 1L;
   public static final String SPRING_SECURITY_FORM_SERVICE_URL_KEY = "j_serviceUrl";
   public static final String SPRING_SECURITY_FORM_THUMBPRINT_KEY = "j_thumbprint";

   static final String REMEMBER_ME_KEY = "_remember_me";

   static final String IGNORE_ENCODING_KEY = "_ignoreEncoding";

   private HttpServletRequest _request;

   private HttpServletResponse _response;

   /**
    * Cache of request parameters looked up through {@link #getParameter(String)}
    */
   private Map<String, String> _parameterMap;

   /**
    * Constructs a new <code>WebAuthenticationDetails</code> object and stores
    * the {@link HttpServletRequest}.
    */
   public WebAuthenticationDetails(HttpServletRequest request) {
      // The superclass records its own details from the request at construction time.
      super(request);
      this._request = request;
   }

   /**
    * @return the _request
    */
   public HttpServletRequest getRequest() {
      return _request;
   }

   /**
    * @param request the _request to set
    */
   public void setRequest(HttpServletRequest request) {
      // Replacing the request does not clear cached parameters, so earlier lookups still return
      // the old values.
      this._request = request;
   }

   /**
    * @return the _response
    */
   public HttpServletResponse getResponse() {
      return _response;
   }

   /**
    * @param response the _response to set
    */
   public void setResponse(HttpServletResponse response) {
      this._response = response;
   }

   /**
    * @return the _parameterMap
    */
   public Map<String, String> getParameterMap() {
      return _parameterMap;
   }

   /**
    * @param parameterMap the _parameterMap to set
    */
   public void setParameterMap(Map<String, String> parameterMap) {
      // Entries in the given map take precedence over the request's own parameters.
      this._parameterMap = parameterMap;
   }

   /**
    * The first lookup of a name reads the request, and later lookups return the cached value. A
    * missing parameter is cached as null because containsKey is used.
    */
   public String getParameter(String name) {
      if (_parameterMap == null) {
         _parameterMap = new HashMap<String, String>();
      }
      if (_parameterMap.containsKey(name)) {
         return _parameterMap.get(name);
      } else {
         String val = _request.getParameter(name);
         _parameterMap.put(name, val);
         return val;
      }
   }
}
