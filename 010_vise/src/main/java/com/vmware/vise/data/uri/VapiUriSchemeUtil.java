package com.vmware.vise.data.uri;

import java.net.URI;

/**
 * The URI scheme of vAPI (VMODL2) object references: urn:vapi:&lt;type&gt;:&lt;id&gt;.
 */
public final class VapiUriSchemeUtil {
   /** The scheme prefix. */
   public static final String PREFIX = "urn:vapi";

   private VapiUriSchemeUtil() {
   }

   /** Whether the URI is of this scheme. */
   public static boolean isVapiUri(URI uri) {
      return uri != null && getType(uri) != null;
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
