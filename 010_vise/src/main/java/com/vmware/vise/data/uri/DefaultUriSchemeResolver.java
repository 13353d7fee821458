package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * The default resourceType resolver for the urn:vri scheme used to reference
 * resources defined in the environment. Uri pattern:
 * urn:vri:inventoryType#[qualifying parameters].
 */
public final class DefaultUriSchemeResolver implements ResourceTypeResolver {

   /**
    * Constructor
    */
   private DefaultUriSchemeResolver() {
      // Private, so instances only come from getDefaultUriSchemeResolver.
      super();
   }

   /**
    * This method will return the default UriSchemeResolver and register it with
    * the given registry.
    *
    * @param registry
    *           the reference repository, where the pair resolver and scheme
    *           is stored. It could be null.
    * @return {@link DefaultUriSchemeResolver}
    */
   public static DefaultUriSchemeResolver
          getDefaultUriSchemeResolver(ResourceTypeResolverRegistry registry) {
      // Each call creates a new resolver. A null registry only skips registration, so the caller
      // must register the result itself.
      DefaultUriSchemeResolver defaultUriSchemeResolver
            = new DefaultUriSchemeResolver();
      if(registry != null) {
         registry.registerSchemeResolver("urn:vri",
               defaultUriSchemeResolver);
      }
      return defaultUriSchemeResolver;
   }

   @Override
   public String getServerGuid(URI uri) {
      // Always null: this resolver never supplies a server guid, so callers must handle a missing
      // one.
      return null;
   }

   @Override
   public String getResourceType(URI uri) {
      return DefaultUriSchemeUtil.getType(uri);
   }
}
