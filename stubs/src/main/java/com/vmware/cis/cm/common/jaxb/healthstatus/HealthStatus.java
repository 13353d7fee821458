/*
 * Stand-in for the component manager common library (outside code): the health status document of a service: status code and messages.
 */
package com.vmware.cis.cm.common.jaxb.healthstatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HealthStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthStatus {

    private String status;
    private List<HealthMessage> message = new ArrayList<HealthMessage>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<HealthMessage> getMessage() {
        return message;
    }
}
