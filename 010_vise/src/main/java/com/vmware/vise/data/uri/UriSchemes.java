package com.vmware.vise.data.uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * &lt;prefix&gt;:&lt;type&gt;:&lt;id&gt; URIs, shared by the scheme utilities.
 */
final class UriSchemes {
   private static final String UTF8 = "UTF-8";

   private UriSchemes() {
   }

   static URI createUri(String prefix, String type, String id) {
      if (type == null || id == null) {
         throw new IllegalArgumentException("type and id must not be null");
      }
      return URI.create(prefix + ":" + encode(type) + ":" + encode(id));
   }

   /**
    * The type (typePart true) or the id of the URI; null when it is not of the scheme.
    */
   static String getPart(String prefix, URI uri, boolean typePart) {
      String uid = uri.toString();
      if (!uid.startsWith(prefix + ":")) {
         return null;
      }
      String rest = uid.substring(prefix.length() + 1);
      int separator = rest.indexOf(':');
      if (separator <= 0) {
         return null;
      }
      return decode(typePart ? rest.substring(0, separator) : rest.substring(separator + 1));
   }

   private static String encode(String value) {
      try {
         return URLEncoder.encode(value, UTF8);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String decode(String value) {
      try {
         return URLDecoder.decode(value, UTF8);
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
