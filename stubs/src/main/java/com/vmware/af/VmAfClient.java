/*
 * Stand-in for the client of the machine's domain service (outside code, a local service of the
 * machine). It reads the machine account, the domain name and the domain controller from a
 * settings file: the system property vmafd.config names it, by default stubs/vmafd.properties
 * under the working folder. Keys: machine.account, machine.password, domain.name,
 * domain.controller, and the service URLs that the domain service records: ls.location (lookup
 * service) and cm.location (component manager). The Active Directory domain that a host joins is
 * kept in memory, by host, until it leaves; joining needs the domain controller of the settings.
 */
package com.vmware.af;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class VmAfClient {

    private static final Map<String, DomainInfo> _joined = new ConcurrentHashMap<>();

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

    /**
     * The Active Directory domain the host has joined; fails when it has joined none.
     */
    public DomainInfo queryActiveDirectory(String host) {
        DomainInfo info = _joined.get(host);
        if (info == null) {
            throw new IllegalStateException(host + " has joined no Active Directory domain");
        }
        return info;
    }

    /**
     * Joins the host to the domain; fails without a domain or password, or when the host is in
     * another domain.
     */
    public void joinActiveDirectory(String host, String domain, String password, String ticket,
            String orgUnit) {
        get("domain.controller");
        if (domain == null || domain.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("A domain and its password are needed to join " + domain);
        }
        DomainInfo before = _joined.putIfAbsent(host, new DomainInfo(domain));
        if (before != null && !before.getDomainName().equalsIgnoreCase(domain)) {
            throw new IllegalStateException(host + " has already joined " + before.getDomainName());
        }
    }

    /**
     * Takes the host out of the domain; fails when it has not joined that domain.
     */
    public void leaveActiveDirectory(String host, String domain, String password) {
        DomainInfo info = _joined.get(host);
        if (info == null || !info.getDomainName().equalsIgnoreCase(domain)) {
            throw new IllegalStateException(host + " has not joined " + domain);
        }
        _joined.remove(host, info);
    }

    private String get(String key) {
        String value = _settings.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Domain service of " + _host + " has no setting " + key);
        }
        return value.trim();
    }
}
