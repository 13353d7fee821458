package com.vmware.vise.vim.amf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.vapi.error.VapiStructureProxy;
import com.vmware.vise.vim.vapi.localization.VapiLocalizableMessageProxy;

import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Registers AMF property proxies for Throwable, vapi LocalizableMessage and vapi Structure in the
 * global PropertyProxyRegistry, and registers them again whenever a bundle stops.
 */
public class AmfProxyRegistry {
    private DataService dataService;

    public AmfProxyRegistry(BundleContext bundleContext,
                            DataService dataService) {
        this.dataService = dataService;
        this.registerCustomProxies();
        // Without a bundle context no listener is added, so the registrations made here are never
        // repeated after a bundle stops.
        if (bundleContext != null) {
            this.initBundleListener(bundleContext);
        }
    }

    /**
     * Listens to Events from the OSGi Framework and when a bundle is stopped, the custom Proxies are registered
     * again.
     *
     * @param bundleContext the context to add the bundle listener to
     */
    private void initBundleListener(BundleContext bundleContext) {
        bundleContext.addBundleListener(new BundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                switch (event.getType()) {
                // Only STOPPED triggers re-registration; every other bundle event leaves the
                // registry untouched.
                case BundleEvent.STOPPED:
                    registerCustomProxies();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Runs from the constructor and again on every bundle stop, so each step here must be safe to
     * repeat.
     */
    private void registerCustomProxies() {
        // Initializes the ThreadLocal Objects
        SerializationContext.createThreadLocalObjects();

        // --------------------------------------------------------------------------------
        // Registering Throwable and its proxy
        PropertyProxyRegistry.getRegistry()
                .register(Throwable.class, new ThrowableProxy(this.dataService));

        // --------------------------------------------------------------------------------
        // Registering Localizable Message and its proxy
        PropertyProxyRegistry.getRegistry()
                .register(LocalizableMessage.class, new VapiLocalizableMessageProxy());

        // --------------------------------------------------------------------------------
        // Registering Structure and its proxy
        // This registry ensures that vapi Structures are serialized through VapiStructureProxy
        PropertyProxyRegistry.getRegistry()
                .register(Structure.class, new VapiStructureProxy());

    }
}
