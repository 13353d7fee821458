/*
 * Stand-in for the platform services common library (outside code): token-signing certificates given once and never fetched again.
 */
package com.vmware.cis.services.common.sso;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonRefetchingStsCertManagerImpl implements StsCertManager {

    private final List<X509Certificate> _certificates;

    public NonRefetchingStsCertManagerImpl(List<X509Certificate> certificates) {
        _certificates = certificates == null ? Collections.<X509Certificate>emptyList()
                : Collections.unmodifiableList(new ArrayList<X509Certificate>(certificates));
    }

    @Override
    public List<X509Certificate> getStsCertificates() {
        return _certificates;
    }
}
