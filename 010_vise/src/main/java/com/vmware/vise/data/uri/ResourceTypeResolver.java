package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * Reads the type and server of the objects of one URI scheme.
 */
public interface ResourceTypeResolver {
   /** The GUID of the server of the object, or null. */
   String getServerGuid(URI uri);

   /** The type of the object. */
   String getResourceType(URI uri);
}
