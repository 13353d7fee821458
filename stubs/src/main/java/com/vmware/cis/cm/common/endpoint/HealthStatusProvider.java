/*
 * Stand-in for the component manager common library (outside code): what the health endpoint of a service reports.
 */
package com.vmware.cis.cm.common.endpoint;

import com.vmware.cis.cm.common.jaxb.healthstatus.HealthStatus;

public interface HealthStatusProvider {

    HealthStatus getHealthStatus();
}
