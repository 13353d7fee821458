package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hands out the {@link HttpConfiguration} used for an outbound connection to
 * one target, and takes it back when the connection is done.
 * {@link SharedHttpConfigPool} implements it.
 */
public interface HttpConfigurationProvider {
   /**
    * @param identifier - a {@link String}, which specifies a connection
    * target uniquely (e.g. a URL)
    * @param keyStore - trust store for the target, may be null
    * @param expectedCertificateThumbprint - thumbprint the target's
    * certificate must have, may be null
    * @return a non-null {@link HttpConfiguration} object.
    */
   HttpConfiguration getHttpConfig(@Nonnull String identifier,
                                   @Nullable KeyStore keyStore,
                                   @Nullable String expectedCertificateThumbprint);

   /**
    * Gives back the configuration of the target, once its connection is shut down.
    */
   void releaseHttpConfig(@Nonnull String identifier);
}
