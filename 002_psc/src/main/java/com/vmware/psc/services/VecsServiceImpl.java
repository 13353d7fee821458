/*
 * Forwards each store operation to a VecsStoreFactory obtained over IPC when the service is
 * constructed. Every public method is synchronized on the instance, so calls through one instance
 * run one at a time against the shared factory. The entry-level methods follow one sequence: check
 * arguments for null, fetch the named store from the factory, open it, run one operation, and
 * close it in a finally block through safeClose. Checked exceptions from the store are logged and
 * rethrown as ServiceException carrying the service name and a message key, with the store or
 * alias as arguments where the key takes them.
 */
package com.vmware.psc.services;

import static com.vmware.psc.util.ValidationUtil.paramsNotNull;

import com.vmware.identity.vecs.AlreadyExistsException;
import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.psc.exceptions.ServiceException;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
@ThreadSafe
public class VecsServiceImpl implements VecsService {

    private static final Log _logger = LogFactory.getLog(VecsServiceImpl.class);
    private static final String SERVICE_NAME = "VECS Service";

    /**
     * The lock named here is the one taken by the synchronized methods below, so any added method
     * that touches the factory has to be synchronized as well to keep this rule.
     */
    @GuardedBy("VecsServiceImpl instance's intrinsic lock")
    private final VecsStoreFactory _factory;

    /**
     * The factory is fetched once here and reused for the life of this instance; if that call
     * throws, construction fails.
     */
    public VecsServiceImpl() {
        _factory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
    }

    @Override
    public synchronized void createCertStore(final @Nonnull String storeName) {
        paramsNotNull(storeName);

        // Starts as null so that, when creation throws, safeClose in the finally sees null and
        // returns without touching a store. Example: store "foo" already exists, so
        // AlreadyExistsException leaves store null, the error is logged, and a ServiceException
        // with key vecs.createCertStoreErrorAlreadyExists and argument "foo" is thrown.
        VMwareEndpointCertificateStore store = null;

        try {
            // The store returned by creation is used here only so that it can be closed in the
            // finally block.
            store = _factory.createCertStore(storeName);
        } catch (AlreadyExistsException e) {
            _logger.error("Store already exists:" + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.createCertStoreErrorAlreadyExists", storeName);
        } finally {
            safeClose(store);
        }
    }

    @Override
    @Nullable
    public synchronized List<String> enumCertStores() {
        return _factory.enumCertStores();
    }

    @Override
    public synchronized void deleteCertStore(final @Nonnull String name) {
        paramsNotNull(name);

        _factory.deleteCertStore(name);
    }

    @Override
    public synchronized void addTrustedCertEntry(final @Nonnull String storeName, final @Nonnull String alias,
            final @Nonnull X509Certificate cert) {
        paramsNotNull(storeName, alias, cert);

        // openStore is called before the try, so the finally block, and with it closeStore, is
        // reached only once the store has opened.
        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            vecsStore.addTrustedCertEntry(alias, cert);
        } catch (CertificateEncodingException e) {
            _logger.error("Error reading certificate:" + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.entryCertificateEncodingError");
        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    public synchronized void addPrivateKeyEntry(final @Nonnull String storeName, final @Nonnull String alias,
            final @Nonnull X509Certificate[] chain, final @Nonnull PrivateKey privKey,
            final @Nonnull char[] protectionParam, final boolean overwrite) {
        paramsNotNull(storeName, alias, chain, privKey, protectionParam);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            vecsStore.addPrivateKeyEntry(alias, chain, privKey, protectionParam, overwrite);
        } catch (CertificateEncodingException e) {
            _logger.error("Error reading certificate:" + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.entryCertificateEncodingError");

        } catch (UnsupportedEncodingException e) {
            _logger.error("Unsupported encoding:" + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.unsupportedCertificateEncoding");

        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    @Nullable
    public synchronized VecsEntry getEntryByAlias(final @Nonnull String storeName, final @Nonnull String alias,
            final @Nonnull VecsEntryInfoLevel level) {
        paramsNotNull(storeName, alias, level);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            return vecsStore.getEntryByAlias(alias, level);
        } catch (CRLException e) {
            _logger.error("Error getting entry with alias: " + alias + " for store " + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.getEntryByAliasError", new Object[] { alias, storeName });
        } catch (CertificateException e) {
            _logger.error("Error getting entry with alias: " + alias + " for store " + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.getEntryByAliasError", new Object[] { alias, storeName });
        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    @Nullable
    public synchronized Key getKeyByAlias(final @Nonnull String storeName, final @Nonnull String alias,
            final @Nonnull char[] password) {
        paramsNotNull(storeName, alias, password);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            return vecsStore.getKeyByAlias(alias, password);
        } catch (NoSuchAlgorithmException e) {
            _logger.error("Error getting key with alias: " + alias + "for store " + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.getKeyByAliasError", new Object[] { alias, storeName });
        } catch (UnrecoverableKeyException e) {
            _logger.error("Error getting key with alias: " + alias + "for store " + storeName, e);
            throw new ServiceException(SERVICE_NAME, "vecs.getKeyByAliasError", new Object[] { alias, storeName });
        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    public synchronized int getEntryCount(final @Nonnull String storeName) {
        paramsNotNull(storeName);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            // The return expression is evaluated while the store is open; the finally then closes
            // the store before the count reaches the caller.
            return vecsStore.getEntryCount();
        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    public synchronized void deleteEntryByAlias(final @Nonnull String storeName, final @Nonnull String alias) {
        paramsNotNull(storeName, alias);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            vecsStore.deleteEntryByAlias(alias);
        } finally {
            safeClose(vecsStore);
        }
    }

    @Override
    @Nullable
    public synchronized Enumeration<VecsEntry> enumerateEntries(final @Nonnull String storeName,
            final @Nonnull VecsEntryInfoLevel level) {
        paramsNotNull(storeName, level);

        final VMwareEndpointCertificateStore vecsStore = _factory.getVecsStore(storeName);
        vecsStore.openStore();

        try {
            return vecsStore.enumerateEntries(level);
        } finally {
            safeClose(vecsStore);
        }
    }

    /**
     * Closes a store without letting a failure escape: a null store is ignored and a
     * RuntimeException from closeStore is only logged, so it cannot replace the value being
     * returned or the ServiceException already thrown from the try block.
     */
    private static void safeClose(final VMwareEndpointCertificateStore store) {
        if (store == null) {
            return;
        }

        try {
            store.closeStore();
        } catch (RuntimeException e) {
            _logger.error("Error closing VECS store", e);
        }
    }
}
