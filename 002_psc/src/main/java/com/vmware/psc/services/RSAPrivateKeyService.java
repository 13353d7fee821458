/*
 * Turns a key spec string into a PrivateKey by delegating to CertificateUtil after a null check,
 * and converts its UnrecoverableKeyException or NoSuchAlgorithmException into a ServiceException
 * with the key.unrecoverableKey message key. The constructor obtains an RSA KeyFactory and fails
 * with IllegalStateException if the platform provides no RSA implementation.
 */
package com.vmware.psc.services;

import com.vmware.psc.exceptions.ServiceException;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.certificate.CertificateUtil;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Service for obtaining RSA private keys.
 */
@Service
@ThreadSafe
public final class RSAPrivateKeyService  {
    /**
     * Logger for the class.
     */
    private static final Log _logger = LogFactory.getLog(RSAPrivateKeyService.class);

    /**
     * Friendly name for this service that will be used for exception handling.
     */
    private static final String SERVICE_NAME = "RSA Private Key Service";

    /**
     * The key factory that will be used to generate keys.
     */
    @Nonnull
    private final KeyFactory _rSAKeyFactory;

    /**
     * Default constructor.
     */
    public RSAPrivateKeyService()
    {
        try
        {
            // Looked up once at construction, so a missing RSA provider stops the service from
            // being created at all.
            _rSAKeyFactory = KeyFactory.getInstance("RSA");
        }
        catch(final NoSuchAlgorithmException e)
        {
            _logger.error("Error creating key factory.", e);
            throw new IllegalStateException("RSA key type is not longer valid.");
        }
    }

    @Nonnull
    public PrivateKey getPrivateKey(@Nonnull final String keySpec)
    {
        // Rejects a null spec before any parsing.
        ValidationUtil.paramsNotNull(keySpec);

        try {
            return CertificateUtil.getPrivateKey(keySpec);
        }
        catch(final UnrecoverableKeyException e)
        {
            _logger.error("Not able to generate private key from key spec.", e);
            throw new ServiceException(SERVICE_NAME, "key.unrecoverableKey");
        }
        catch(final NoSuchAlgorithmException e)
        {
            _logger.error("Not able to generate private key from key spec.", e);
            // Both failure kinds log the cause and map to the same message key, so callers cannot
            // tell them apart.
            throw new ServiceException(SERVICE_NAME, "key.unrecoverableKey");
        }
    }
}
