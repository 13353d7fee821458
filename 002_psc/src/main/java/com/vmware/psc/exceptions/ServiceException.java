package com.vmware.psc.exceptions;

import com.vmware.psc.controllers.exceptions.RestApiException;
import com.vmware.psc.data.ServiceErrorObject;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.i18n.ResourceUtil;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.http.HttpStatus;

/**
 * Localizable exception raised by a named service.
 */
public class ServiceException extends LocalizableException
{
    /**
     * Name of the failing service, reported in ServiceErrorObject; never null after construction.
     */
    @Nonnull
    protected final String _serviceName;

    /**
     * Constructor.
     *
     * @param serviceName Name of the RestService call. Cannot be <code>null</code>
     * @param messageKey message key
     * @param messageParameters Object parameters for the message key
     * @param resolutionKey resolution key
     * @param resolutionParameters Object parameters for the resolution key
     */
    public ServiceException(@Nonnull final String serviceName,
                            @Nonnull final String messageKey,
                            @Nullable final Object[] messageParameters,
                            @Nullable final String resolutionKey,
                            @Nullable final Object[] resolutionParameters)
    {
        // Java requires the super call first, so the message key is checked before the service
        // name.
        super(messageKey, messageParameters, resolutionKey, resolutionParameters);

        ValidationUtil.paramsNotNull(serviceName);
        _serviceName = serviceName;
    }

    /**
     * Constructor.
     *
     * @param serviceName Name of the RestService call. Cannot be <code>null</code>
     * @param messageKey message key
     * @param messageParameters Object parameters for the message key
     */
    public ServiceException(@Nonnull final String serviceName,
                            @Nonnull final String messageKey,
                            @Nullable final Object[] messageParameters)
    {
        // The resolution key and its parameters are null.
        super(messageKey, messageParameters, null, null);

        ValidationUtil.paramsNotNull(serviceName);
        _serviceName = serviceName;
    }

    /**
     * Constructor.
     *
     * @param serviceName Name of the RestService call. Cannot be <code>null</code>
     * @param messageKey message key
     * @param resolutionKey resolution key
     */
    public ServiceException(@Nonnull final String serviceName,
                            @Nonnull final String messageKey,
                            @Nullable final String resolutionKey)
    {
        // A literal null as the third argument matches both this overload and the Object[] one, so
        // such a call does not compile without a cast.
        super(messageKey, resolutionKey);

        ValidationUtil.paramsNotNull(serviceName);
        _serviceName = serviceName;
    }

    /**
     * Constructor.
     *
     * @param serviceName Name of the RestService call. Cannot be <code>null</code>
     * @param messageKey message key
     */
    public ServiceException(@Nonnull final String serviceName,
                            @Nonnull final String messageKey)
    {
        // Delegates to the full constructor with no parameters and no resolution key.
        this(serviceName, messageKey, null, null, null);
    }

    /**
     * Gets localizable RestApiException.
     *
     * @param requestLogId request log identifier
     * @param locale Locale value for the localized String. Can be <code>null</code>
     *
     * @return new instance of RestApiException
     */
    @Override
    @Nonnull
    public RestApiException getLocalizedRestApiException(@Nullable final String requestLogId, // DO NOT VALIDATE
                                                         @Nullable final Locale locale) // DO NOT VALIDATE
    {
        // Same lookups as the base class; only the error object differs, in that it carries
        // _serviceName.
        final String localizedMessage =
                ResourceUtil.getLocalizedString(_localizableMessageKey, locale, _messageParameters);

        final String localizedResolution =
                ResourceUtil.getLocalizedString(_localizableResolutionKey, locale, _resolutionParameters);

        final ServiceErrorObject errorObject =
                new ServiceErrorObject(_serviceName, requestLogId, localizedMessage, localizedResolution);

        // The status stays HTTP 500, as in LocalizableException.
        return new RestApiException(errorObject, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
