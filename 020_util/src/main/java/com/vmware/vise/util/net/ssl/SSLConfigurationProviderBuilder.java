package com.vmware.vise.util.net.ssl;

/**
 * Builds an {@link SSLConfigurationProvider}; settings not given keep the
 * defaults of the SSL context.
 */
public class SSLConfigurationProviderBuilder {

   private String _protocol;

   private String[] _enabledProtocols;

   private String[] _enabledCipherSuites;

   public SSLConfigurationProviderBuilder protocol(String protocol) {
      _protocol = protocol;
      return this;
   }

   public SSLConfigurationProviderBuilder enabledProtocols(String... protocols) {
      _enabledProtocols = protocols == null ? null : protocols.clone();
      return this;
   }

   public SSLConfigurationProviderBuilder enabledCipherSuites(String... cipherSuites) {
      _enabledCipherSuites = cipherSuites == null ? null : cipherSuites.clone();
      return this;
   }

   public SSLConfigurationProvider build() {
      final String protocol = _protocol;
      final String[] enabledProtocols = _enabledProtocols;
      final String[] enabledCipherSuites = _enabledCipherSuites;
      return new SSLConfigurationProvider() {
         @Override
         public String getProtocol() {
            return protocol;
         }

         @Override
         public String[] getEnabledProtocols() {
            return enabledProtocols == null ? null : enabledProtocols.clone();
         }

         @Override
         public String[] getEnabledCipherSuites() {
            return enabledCipherSuites == null ? null : enabledCipherSuites.clone();
         }
      };
   }
}
