package com.vmware.vise.core.model;

import java.net.URI;

/**
 * A URI as the client sends and receives it: a bean with a "value" property.
 */
public class UriWrapper {
   private URI _value;

   public UriWrapper() {
   }

   public UriWrapper(URI value) {
      _value = value;
   }

   public URI getValue() {
      return _value;
   }

   public void setValue(URI value) {
      _value = value;
   }
}
