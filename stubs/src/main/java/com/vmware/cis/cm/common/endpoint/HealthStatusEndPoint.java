/*
 * Stand-in for the component manager common library (outside code): builds the servlet of the health endpoint.
 */
package com.vmware.cis.cm.common.endpoint;

import com.vmware.cis.services.common.sso.StsCertManager;

public final class HealthStatusEndPoint {

    private HealthStatusEndPoint() {
    }

    public static HealthStatusServlet createServlet(StsCertManager certManager) {
        return createServlet(certManager, null);
    }

    public static HealthStatusServlet createServlet(StsCertManager certManager,
            HealthStatusProvider provider) {
        return new HealthStatusServlet(certManager, provider);
    }
}
