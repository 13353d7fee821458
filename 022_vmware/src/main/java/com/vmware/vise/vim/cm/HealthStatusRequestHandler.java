/*
 * Serves health status requests by handing them to a HealthStatusServlet that is built on the
 * first request and reused after that. When an SSO service is present, the servlet gets the STS
 * certificates fetched once at creation; otherwise it is created without a certificate manager.
 */
package com.vmware.vise.vim.cm;

import com.vmware.cis.cm.common.endpoint.HealthStatusEndPoint;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.cis.services.common.sso.NonRefetchingStsCertManagerImpl;
import com.vmware.cis.services.common.sso.StsCertManager;
import com.vmware.vise.vim.security.sso.SsoService;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * Handles health status requests
 */
public class HealthStatusRequestHandler implements HttpRequestHandler {

   private SsoService _ssoService;
   /**
    * Holds the single servlet instance. compareAndSet keeps whichever servlet is stored first when
    * threads race to create one.
    */
   private AtomicReference<HealthStatusServlet> _servletReference = new AtomicReference<HealthStatusServlet>();

   public HealthStatusRequestHandler(SsoService ssoService) {
      _ssoService = ssoService;
   }

   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

      getServlet().service(request, response);
   }

   private HealthStatusServlet getServlet() {
      HealthStatusServlet servlet = _servletReference.get();
      if (servlet != null) {
         return servlet;
      }
      // Without an SSO service no certificates can be fetched, so the servlet gets a null
      // StsCertManager.
      if (_ssoService == null) {
         HealthStatusServlet newServlet = HealthStatusEndPoint.createServlet((StsCertManager)null, null);
         _servletReference.compareAndSet(null, newServlet);
         return _servletReference.get();
      }

      X509Certificate[] certificates = _ssoService.getStsCertificates();
      List<X509Certificate> stsCertificateList = null;
      // A null certificate array becomes a null list, not an empty one.
      if(certificates != null) {
         stsCertificateList = Arrays.asList(certificates);
      }

      HealthStatusServlet newServlet = HealthStatusEndPoint.createServlet(new NonRefetchingStsCertManagerImpl(
            stsCertificateList));
      // If another thread stored a servlet first, this new one is dropped and the stored one is
      // returned, so every caller uses the same instance.
      _servletReference.compareAndSet(null, newServlet);
      return _servletReference.get();
   }

}
