/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). The context of a call: application data and security context.
 */
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {

    private final ApplicationData _applicationData;
    private final SecurityContext _securityContext;

    public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
        _applicationData = applicationData != null ? applicationData
                : new ApplicationData(new HashMap<String, Object>());
        _securityContext = securityContext;
    }

    public ApplicationData retrieveApplicationData() {
        return _applicationData;
    }

    public SecurityContext retrieveSecurityContext() {
        return _securityContext;
    }

    /** Properties that the application sends with a call. */
    public static class ApplicationData {
        private final Map<String, Object> _properties;

        public ApplicationData(Map<String, Object> properties) {
            _properties = new HashMap<String, Object>(properties);
        }

        public Object getProperty(String key) {
            return _properties.get(key);
        }

        public Map<String, Object> getAllProperties() {
            return Collections.unmodifiableMap(_properties);
        }
    }

    /** How a call is authenticated. */
    public interface SecurityContext {
        Object getProperty(String key);
    }
}
