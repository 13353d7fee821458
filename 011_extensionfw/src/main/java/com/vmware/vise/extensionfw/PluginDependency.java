/*
 * Holds one plugin dependency as a type string and a URI. The two-argument constructor sets both
 * through the setters, while the no-argument one leaves them null.
 */
package com.vmware.vise.extensionfw;

/**
 * Information about plugin dependency of different type - java or js.
 */
public class PluginDependency {

   private String _type;
   private String _uri;

   public PluginDependency() {
      super();
   }

   public PluginDependency(String type, String uri) {
      super();
      this.setType(type);
      this.setUri(uri);
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      this._type = type;
   }

   public String getUri() {
      return _uri;
   }

   public void setUri(String uri) {
      this._uri = uri;
   }
}
