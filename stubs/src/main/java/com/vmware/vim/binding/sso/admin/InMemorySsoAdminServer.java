/*
 * Stand-in for the sign-in server's administration service (outside code, a sign-in server that
 * is not rebuilt here): answers, in this process, the clients made for an address whose path
 * starts with /sso-adminserver/. The service instance gives the references of its in-memory
 * configuration and domain management objects, which answer the calls made on them.
 */
package com.vmware.vim.binding.sso.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.impl.LocalClient;
import com.vmware.vim.vmomi.client.impl.LocalServers;
import com.vmware.vim.vmomi.core.RequestContext;

public class InMemorySsoAdminServer implements LocalServers.Locator, LocalServers.Server {

    private final ManagedObject[] _objects = {
            new InMemoryConfigurationManagementService(), new InMemoryDomainManagementService() };

    @Override
    public LocalServers.Server find(URI uri) {
        return uri.getPath() != null && uri.getPath().startsWith("/sso-adminserver/") ? this : null;
    }

    @Override
    public Object call(LocalClient client, ManagedObjectReference mor, Method method, Object[] args,
            RequestContext context) throws Exception {
        if (method.getName().equals("retrieveServiceContent")) {
            ServiceContent content = new ServiceContent();
            content.setConfigurationManagementService(_objects[0]._getRef());
            content.setDomainManagementService(_objects[1]._getRef());
            return content;
        }
        for (ManagedObject object : _objects) {
            if (object._getRef().getValue().equals(mor.getValue())) {
                try {
                    return method.invoke(object, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new ManagedObjectNotFound(mor);
    }
}
