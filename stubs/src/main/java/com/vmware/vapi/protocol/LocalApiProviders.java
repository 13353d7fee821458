/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run): the vAPI endpoints that answer in this
 * process, each found by the address a connection is opened to, in place of the remote ones.
 */
package com.vmware.vapi.protocol;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vapi.core.ApiProvider;

public final class LocalApiProviders {

    /** Gives the provider that answers at an address, or null when it serves none there. */
    public interface Locator {
        ApiProvider find(URI uri);
    }

    private static final List<Locator> LOCATORS = new CopyOnWriteArrayList<Locator>();

    static {
        register(new com.vmware.cis.authz.InMemoryAuthzService());
    }

    private LocalApiProviders() {
    }

    /** Adds a locator; the ones added first are asked first. */
    public static void register(Locator locator) {
        LOCATORS.add(locator);
    }

    /** The in-process provider of the address, or null. */
    public static ApiProvider find(URI uri) {
        for (Locator locator : LOCATORS) {
            ApiProvider provider = locator.find(uri);
            if (provider != null) {
                return provider;
            }
        }
        return null;
    }
}
