package com.vmware.psc.exceptions;

import com.vmware.psc.controllers.exceptions.RestApiException;
import com.vmware.psc.data.RestApiErrorObject;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.i18n.ResourceUtil;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.springframework.http.HttpStatus;

/**
 * Base class for all Exception classes that return localized messages.
 */
@Immutable
public class LocalizableException extends RuntimeException
{
    /**
     * Required; the constructor rejects null through ValidationUtil.
     */
    @Nonnull
    protected final String _localizableMessageKey;

    @Nullable
    protected final Object[] _messageParameters;

    /**
     * Optional key for a suggested resolution; it may be null along with its parameters.
     */
    @Nullable
    protected final String _localizableResolutionKey;

    @Nullable
    protected final Object[] _resolutionParameters;

    /**
     * Constructor.
     *
     * @param messageKey message key
     * @param messageParameters Object parameters for the message key
     * @param resolutionKey resolution key
     * @param resolutionParameters Object parameters for the resolution key
     */
    public LocalizableException(@Nonnull final String messageKey,
                                @Nullable final Object[] messageParameters,
                                @Nullable final String resolutionKey,
                                @Nullable final Object[] resolutionParameters)
    {
        // No message is passed to RuntimeException, so getMessage() returns null and the text
        // exists only through the keys.
        ValidationUtil.paramsNotNull(messageKey);
        _localizableMessageKey = messageKey;
        _messageParameters = messageParameters;
        _localizableResolutionKey = resolutionKey;
        _resolutionParameters = resolutionParameters;
    }

    /**
     * Constructor.
     *
     * @param messageKey message key
     * @param resolutionKey resolution key
     */
    public LocalizableException(@Nonnull final String messageKey, @Nullable final String resolutionKey)
    {
        // Both parameter arrays are left null.
        this(messageKey, null, resolutionKey, null);
    }

    /**
     * Gets localized RestApiException.
     *
     * @param requestLogId request log identifier
     * @param locale Locale value for the localized String. Can be <code>null</code>
     *
     * @return new instance of RestApiException
     */
    @Nonnull
    public RestApiException getLocalizedRestApiException(@Nullable final String requestLogId, // DO NOT VALIDATE
                                                         @Nullable final Locale locale) // DO NOT VALIDATE
    {
        // A null locale is handed to ResourceUtil unchanged.
        final String localizedMessage =
                ResourceUtil.getLocalizedString(_localizableMessageKey, locale, _messageParameters);

        final String localizedResolution =
                ResourceUtil.getLocalizedString(_localizableResolutionKey, locale, _resolutionParameters);

        final RestApiErrorObject errorObject =
                new RestApiErrorObject(requestLogId, localizedMessage, localizedResolution);

        // The status is always HTTP 500 whatever the key; ServiceException overrides this method
        // to add the service name.
        return new RestApiException(errorObject, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
