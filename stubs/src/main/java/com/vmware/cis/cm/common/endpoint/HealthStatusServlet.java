/*
 * Stand-in for the component manager common library (outside code): the health endpoint of a service. GET answers the HealthStatus XML that the
 * provider gives; without a provider the service that answers is up (GREEN).
 */
package com.vmware.cis.cm.common.endpoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import com.vmware.cis.cm.common.jaxb.healthstatus.HealthStatus;
import com.vmware.cis.services.common.sso.StsCertManager;

public class HealthStatusServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final HealthStatusProvider _provider;

    /**
     * @param certManager the certificates of signed requests; this stand-in checks no signature
     */
    public HealthStatusServlet(StsCertManager certManager, HealthStatusProvider provider) {
        _provider = provider;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!"GET".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        HealthStatus status = _provider != null ? _provider.getHealthStatus() : null;
        if (status == null) {
            status = new HealthStatus();
            status.setStatus("GREEN");
        }
        response.setContentType("application/xml;charset=UTF-8");
        try {
            JAXBContext.newInstance(HealthStatus.class).createMarshaller()
                    .marshal(status, response.getOutputStream());
        } catch (JAXBException e) {
            throw new ServletException("Health status not written", e);
        }
    }
}
