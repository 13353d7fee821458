package com.vmware.vise.data.uri;

/**
 * Where URI scheme resolvers register.
 */
public interface ResourceTypeResolverRegistry {
   /** Registers the resolver of a scheme (URI prefix). */
   void registerSchemeResolver(String uriScheme, ResourceTypeResolver resolver);

   /** Removes the resolver of a scheme. */
   void unregisterSchemeResolver(String uriScheme);
}
