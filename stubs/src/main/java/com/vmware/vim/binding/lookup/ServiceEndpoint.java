// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.lookup;

public class ServiceEndpoint extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public java.net.URI url;

   public java.net.URI getUrl() {
      return url;
   }

   public void setUrl(java.net.URI url) {
      this.url = url;
   }

   public String sslTrustAnchor;

   public String getSslTrustAnchor() {
      return sslTrustAnchor;
   }

   public void setSslTrustAnchor(String sslTrustAnchor) {
      this.sslTrustAnchor = sslTrustAnchor;
   }

   public String protocol;

   public String getProtocol() {
      return protocol;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }
}
