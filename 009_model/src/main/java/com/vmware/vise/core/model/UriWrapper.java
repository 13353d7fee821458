package com.vmware.vise.core.model;

import java.net.URI;

/**
 * A URI as the client sends and receives it: a bean with a "value" property.
 */
public class UriWrapper {
   private URI _value;
   private String _resourceType;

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

   /**
    * The type of the resource the URI refers to.
    */
   public String getResourceType() {
      return _resourceType;
   }

   public void setResourceType(String resourceType) {
      _resourceType = resourceType;
   }
}
