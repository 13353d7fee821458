/*
 * Wraps a servlet response so a redirect is captured instead of sent, and the caller reads the
 * recorded target afterward.
 */
package com.vmware.vise.security.spring;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class RedirectResponseWrapper extends HttpServletResponseWrapper {

   /**
    * Stays empty until sendRedirect runs, so empty means no redirect; a later call overwrites the
    * earlier target.
    */
   private String _redirect = "";

   public RedirectResponseWrapper(final HttpServletResponse hsr) {
      super(hsr);
   }

   public String getRedirect() {
      return _redirect;
   }

   // Records the redirect target instead of sending it to the client.
   @Override
   public void sendRedirect(final String redirect) throws IOException {
      _redirect = redirect;
   }
}
