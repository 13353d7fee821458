/*
 * Stand-in for the client of the machine's domain service (outside code, a local service of the
 * machine). It reads the machine account, the domain name and the domain controller from a
 * settings file: the system property vmafd.config names it, by default stubs/vmafd.properties
 * under the working folder. Keys: machine.account, machine.password, domain.name,
 * domain.controller, and the service URLs that the domain service records: ls.location (lookup
 * service) and cm.location (component manager).
 */
package com.vmware.af;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VmAfClient {

    private final String _host;
    private final Properties _settings = new Properties();

    /**
     * Reads the settings of the domain service on the given host; only this machine is served.
     */
    public VmAfClient(String host) {
        _host = host;
        String file = System.getProperty("vmafd.config", "stubs/vmafd.properties");
        try (InputStream in = new FileInputStream(file)) {
            _settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Domain service settings of " + host + " not readable: " + file, e);
        }
    }

    public PasswordCredential getMachineAccountCredentials() {
        return new PasswordCredential(get("machine.account"), get("machine.password"));
    }

    public String getDomainName() {
        return get("domain.name");
    }

    public String getDomainController() {
        return get("domain.controller");
    }

    public String getLSLocation() {
        return get("ls.location");
    }

    public String getCMLocation() {
        return get("cm.location");
    }

    private String get(String key) {
        String value = _settings.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Domain service of " + _host + " has no setting " + key);
        }
        return value.trim();
    }
}
