/*
 * Stand-in for the platform services common library (outside code): the certificates with which the token service signs its tokens.
 */
package com.vmware.cis.services.common.sso;

import java.security.cert.X509Certificate;
import java.util.List;

public interface StsCertManager {

    List<X509Certificate> getStsCertificates();
}
