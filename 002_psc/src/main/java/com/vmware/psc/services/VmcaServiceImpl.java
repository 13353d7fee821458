/*
 * Talks to the certificate authority through one VMCAClient per service name, kept in a concurrent
 * map and built lazily on first use. Each client is constructed from the machine account
 * credentials, domain name and domain controller that a VmAfClient for that name reports. Public
 * methods check their arguments, fetch the client through getVMCAClient and make one call on it.
 * An InterruptedException is rethrown unchecked as UncheckedInterruptedException, while other
 * failures are logged and turned into ServiceException with a message key.
 */
package com.vmware.psc.services;

import static com.vmware.psc.util.ValidationUtil.paramsNotNull;

import com.google.common.collect.Lists;
import com.vmware.af.PasswordCredential;
import com.vmware.af.VmAfClient;
import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.certificate.VMCAClient.certFilters;
import com.vmware.psc.exceptions.ServiceException;
import com.vmware.psc.util.collection.CollectionUtil;
import com.vmware.psc.util.concurrent.LazyInitializer;
import com.vmware.psc.util.concurrent.UncheckedInterruptedException;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@ThreadSafe
@Service
public final class VmcaServiceImpl implements VmcaService {

    private static final Log _logger = LogFactory.getLog(VmcaServiceImpl.class);

    private static final String SERVICE_NAME = "VMCA Client";
    /**
     * A zero-length array has nothing to modify, so one shared instance can be handed to
     * List.toArray, which allocates an array of the right size for any non-empty list.
     */
    private static final X509Certificate[] EMPTY_X509_CERTIFICATE_ARR = new X509Certificate[0];

    /**
     * Maps each service name to the initializer of its client; nothing in this class removes an
     * entry, so once installed it stays and every later call for that name reuses the same client.
     */
    @Nonnull
    private final ConcurrentMap<String, LazyInitializer<VMCAClient>> _vmcaClientByHostName =
            new ConcurrentHashMap<String, LazyInitializer<VMCAClient>>();

    @Override
    @Nonnull
    public List<X509Certificate> getActiveCertificates(final @Nonnull String serviceName) {
        paramsNotNull(serviceName);
        return getCertificates(serviceName, certFilters.ACTIVE_CERTIFICATES);
    }

    @Override
    @Nonnull
    public List<X509Certificate> getRevokedCertificates(final @Nonnull String serviceName) {
        paramsNotNull(serviceName);
        return getCertificates(serviceName, certFilters.REVOKED_CERTIFICATES);
    }

    @Override
    @Nonnull
    public List<X509Certificate> getExpiredCertificates(final @Nonnull String serviceName) {
        paramsNotNull(serviceName);
        return getCertificates(serviceName, certFilters.EXPIRED_CERTIFICATES);
    }

    @Override
    @Nonnull
    public List<X509Certificate> getAllCertificates(final @Nonnull String serviceName) {
        paramsNotNull(serviceName);
        return getCertificates(serviceName, certFilters.ALL_CERTIFICATES);
    }

    @Override
    public void revokeCertificate(final @Nonnull String serviceName, final @Nonnull X509Certificate certificate) {
        paramsNotNull(serviceName, certificate);

        final VMCAClient vmcaClient = getVMCAClient(serviceName);

        try {
            vmcaClient.revokeCertificate(certificate);
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException(e);
        } catch (Exception e) {
            _logger.error("Error revoking certificate.", e);
            throw new ServiceException(SERVICE_NAME, "vmca.revokeCertificateError");
        }
    }

    @Override
    @Nonnull
    public List<X509Certificate> getRootCertificates(final @Nonnull String serviceName) {
        paramsNotNull(serviceName);

        final VMCAClient vmcaClient = getVMCAClient(serviceName);

        X509Certificate[] rootCerts = null;

        try {
            rootCerts = vmcaClient.getRootCertificates();
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException(e);
        } catch (Exception e) {
            _logger.error("Error reading root certifcates from VMCA client.", e);
            throw new ServiceException(SERVICE_NAME, "vmca.fetchRootCertificateError");
        }

        return CollectionUtil.toUnmodifiableList(rootCerts, true);
    }

    @Override
    public X509Certificate generateCertificate(final @Nonnull String serviceName, final @Nonnull Request csr,
            final @Nonnull KeyPair keypair, final @Nullable Date start, final @Nullable Date end) {
        paramsNotNull(serviceName, csr, keypair);

        final VMCAClient vmcaClient = getVMCAClient(serviceName);

        X509Certificate result = null;
        try {
            // start and end may be null and are passed to the client as given.
            result = vmcaClient.getCertificate(csr, keypair, start, end);
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException(e);
        } catch (Exception e) {
            _logger.error("Error while generating certificate through VMCA client", e);
            throw new ServiceException(SERVICE_NAME, "vmca.generateCertificateError");
        }

        return result;
    }

    @Nonnull
    private List<X509Certificate> getCertificates(final @Nonnull String serviceName,
            final @Nonnull certFilters filter) {
        assert serviceName != null;
        assert filter != null;

        final VMCAClient vmcaClient = getVMCAClient(serviceName);
        // setEnumFilter changes state on the shared client that the following iterator reads, so
        // both run under the client's monitor; without it, two threads asking for, say, ACTIVE and
        // REVOKED could each iterate with the other's filter. The list is copied in full before
        // the lock is released.
        synchronized (vmcaClient) {
            vmcaClient.setEnumFilter(filter);

            return Collections.unmodifiableList(Lists.newArrayList(vmcaClient.iterator()));
        }
    }

    @Override
    public void addRootCertificate(final @Nonnull String serviceName, final @Nonnull List<X509Certificate> chain,
            final @Nonnull PrivateKey privateKey) {
        paramsNotNull(serviceName, chain, privateKey);

        // Yields a new X509Certificate array of chain.size() entries in list order.
        final X509Certificate[] chainArr = chain.toArray(EMPTY_X509_CERTIFICATE_ARR);

        final VMCAClient vmcaClient = getVMCAClient(serviceName);

        try {
            vmcaClient.addRootCertificate(chainArr, privateKey);
        } catch (NoSuchAlgorithmException e) {
            _logger.error("Error while adding certificate through VMCA client", e);
            throw new ServiceException(SERVICE_NAME, "vmca.noSuchAlgorithmError");
        } catch (UnrecoverableKeyException e) {
            _logger.error("Error while adding certificate through VMCA client", e);
            throw new ServiceException(SERVICE_NAME, "vmca.unrecoverableKeyError");
        } catch (Exception e) {
            _logger.error("Error while adding certificate through VMCA client", e);
            throw new ServiceException(SERVICE_NAME, "vmca.addCertificateError");
        }
    }

    @Nonnull
    private VMCAClient getVMCAClient(final @Nonnull String serviceName) {
        assert serviceName != null;

        // Fast path: a name already mapped returns that entry's client without building a new
        // initializer.
        LazyInitializer<VMCAClient> initializer = _vmcaClientByHostName.get(serviceName);

        if (initializer != null) {
            // we already have a client and it's either has been/is being/will be initialized.
            return getClientFromInitializer(initializer);
        }

        // Try to install new callable/resource initializer.
        final Callable<VMCAClient> initiailizeVmcaOp = getInitiailizeVmcaOp(serviceName);

        // Try to win!
        LazyInitializer<VMCAClient> tentativeInitializer = new LazyInitializer<VMCAClient>(initiailizeVmcaOp);
        // putIfAbsent installs the new initializer atomically only when no other thread did so
        // first, and returns the earlier one otherwise. Example: threads A and B both miss for
        // "host1"; A's putIfAbsent returns null so A keeps its own initializer, B's returns A's,
        // so B drops its own and both ask A's initializer for the one client.
        LazyInitializer<VMCAClient> candidateInitializer =
                _vmcaClientByHostName.putIfAbsent(serviceName, tentativeInitializer);

        if (candidateInitializer != null) {
            // someone else won - that's ok, we'll use whatever they populated!
            tentativeInitializer = candidateInitializer;
        }

        return getClientFromInitializer(tentativeInitializer);
    }

    /**
     * Unwraps the lazily created client; any failure during creation, other than an interrupt, is
     * logged and reported as vmca.clientInitializationError.
     */
    @Nonnull
    private static VMCAClient getClientFromInitializer(final @Nonnull LazyInitializer<VMCAClient> initializer) {
        assert initializer != null;

        try {
            return initializer.get();
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException(e);
        } catch (Exception e) {
            _logger.error("Error while initializing VMCA client", e);
            throw new ServiceException(SERVICE_NAME, "vmca.clientInitializationError");
        }
    }

    /**
     * Defers createVMCAClient until the initializer calls it, capturing the service name.
     */
    @Nonnull
    private static Callable<VMCAClient> getInitiailizeVmcaOp(final @Nonnull String serviceName) {
        assert serviceName != null;

        return new Callable<VMCAClient>() {
            @Override
            public VMCAClient call() throws Exception {
                return createVMCAClient(serviceName);
            }
        };
    }

    /**
     * Asks a VmAfClient for the given name for the machine account's user name and password plus
     * the domain name and domain controller, then builds the VMCAClient from them in the order
     * user, domain, password, server.
     */
    @Nonnull
    private static VMCAClient createVMCAClient(final @Nonnull String serviceName) {
        assert serviceName != null;

        final VmAfClient afClient = new VmAfClient(serviceName);

        PasswordCredential credentials = afClient.getMachineAccountCredentials();
        String userName = credentials.getUserName();
        String password = credentials.getPassword();
        String domain = afClient.getDomainName();
        String server = afClient.getDomainController();

        final VMCAClient vmcaClient = new VMCAClient(userName, domain, password, server);

        // The log line records user, domain and server only; the password is left out.
        _logger.info(String.format("VMCAClient - User name: %s, domain name: %s, server name: %s.", userName, domain,
                server));

        return vmcaClient;
    }
}
