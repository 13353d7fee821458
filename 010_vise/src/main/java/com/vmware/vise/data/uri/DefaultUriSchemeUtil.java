package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * The default URI scheme of object references: urn:vri:&lt;type&gt;:&lt;id&gt;, the type
 * and id URL-encoded.
 */
public final class DefaultUriSchemeUtil {
   /** The scheme prefix. */
   public static final String PREFIX = "urn:vri";

   private DefaultUriSchemeUtil() {
   }

   /** The URI of the object of the given type and id. */
   public static URI createUri(String type, String id) {
      return UriSchemes.createUri(PREFIX, type, id);
   }

   /** The type of the object, or null when the URI is not of this scheme. */
   public static String getType(URI uri) {
      return UriSchemes.getPart(PREFIX, uri, true);
   }

   /** The id of the object, or null when the URI is not of this scheme. */
   public static String getId(URI uri) {
      return UriSchemes.getPart(PREFIX, uri, false);
   }
}
