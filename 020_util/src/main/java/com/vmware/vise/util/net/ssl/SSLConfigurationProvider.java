package com.vmware.vise.util.net.ssl;

/**
 * The TLS settings of the connections the server opens to other services.
 * Null values leave the defaults of the SSL context in place.
 */
public interface SSLConfigurationProvider {

   /**
    * @return the protocol of the SSL context, e.g. "TLSv1.2", or null
    */
   String getProtocol();

   /**
    * @return the protocols the sockets may use, or null
    */
   String[] getEnabledProtocols();

   /**
    * @return the cipher suites the sockets may use, or null
    */
   String[] getEnabledCipherSuites();
}
