package com.vmware.psc.util;

import com.vmware.psc.controllers.exceptions.RestApiException;
import com.vmware.psc.data.IllegalParameterValueErrorObject;
import com.vmware.psc.util.i18n.ResourceUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

/**
 * Utility functions for exceptions.
 *
 */
public final class ExceptionUtil {

    /** Logger. */
    public static final Log _logger = LogFactory.getLog(ExceptionUtil.class);

    /** Resource key for illegal parameter value. */
    private static final String ILLEGAL_PARAM_VALUE_KEY = "psc.illegalParameterValue";
    /** Resource key for resolution if a parameter has illegal value. */
    private static final String ILLEGAL_PARAM_VALUE_RESOLUTION = "psc.illegalParameterValueResolution";

    /**
     * Returns a new exception for illegal param value based on the {@code request}, the {@code paramName} and the
     * {@code resolution}.
     * <p>
     * The exception carries the {@code BAD_REQUEST} status code.
     * 
     * @param request
     *        not {@code null}
     * @param paramName
     *        not {@code null}
     * @param paramValue
     *        the param value, can be {@code null}
     * @param resolution
     *        not {@code null}
     * @return exception
     * @throws IllegalArgumentException
     *         if request is {@code null}.
     */
    public static RestApiException newIllegalParameterValueException(@Nonnull HttpServletRequest request,
            @Nonnull String paramName,
            @Nullable Object paramValue,
            @Nonnull String resolution) {
        // Both maps use paramName as their only key, so the name links the value to its
        // resolution. A null paramValue is allowed because only the maps themselves are checked.
        return newIllegalParameterValueException(request, Collections.singletonMap(paramName, paramValue),
                Collections.singletonMap(paramName, resolution));
    }

    /**
     * Returns a new exception for illegal param value based on the {@code request}, the {@code paramNames} and the
     * {@code resolutions} for each param.
     * <p>
     * The exception carries the {@code BAD_REQUEST} status code.
     * 
     * @param request
     *        not {@code null}
     * @param paramValues
     *        not {@code null}
     * @param resolutions
     *        not {@code null}. Map key-s are param names and values are their respective resolution
     * @return exception
     * @throws IllegalArgumentException
     *         if request, paramValues or resolutions is {@code null}.
     */
    public static RestApiException newIllegalParameterValueException(@Nonnull HttpServletRequest request,
            @Nonnull Map<String, Object> paramValues,
            @Nonnull Map<String, String> resolutions) {
        // Checked before the request is used, so a null argument gives IllegalArgumentException
        // with its index (0 request, 1 paramValues, 2 resolutions). Null keys or values inside the
        // maps are not checked.
        ValidationUtil.paramsNotNull(request, paramValues, resolutions);

        // Retrieve all the arguments required.
        String errorPage = request.getRequestURI();
        // The message and the general resolution are localized using the locale the client's
        // request asks for.
        Locale locale = request.getLocale();
        String message = ResourceUtil.getLocalizedString(ILLEGAL_PARAM_VALUE_KEY, locale);
        String generalResolution = ResourceUtil.getLocalizedString(ILLEGAL_PARAM_VALUE_RESOLUTION, locale);
        // Per-parameter values and resolutions are passed as given. The page, message and general
        // resolution are shared by all parameters.
        IllegalParameterValueErrorObject errorObject = new IllegalParameterValueErrorObject(paramValues, resolutions,
                errorPage, message, generalResolution);
        // Always 400, whichever parameters are reported.
        return new RestApiException(errorObject, HttpStatus.BAD_REQUEST);
    }
}
