package com.vmware.psc.controllers;

import com.vmware.psc.controllers.exceptions.RestApiException;
import com.vmware.psc.data.UnknownResourceErrorObject;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.i18n.ResourceUtil;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Default controller that answers requests to unknown API resources.
 *
 */
@Controller
@ThreadSafe
public class DefaultController
{
    /**
     * Default handler for all unknown resources.
     *
     * @param request The servlet request.
     */
    @RequestMapping(value = { "/api/**" }, produces = "application/json")
    public void unmappedRequest(
            @Nonnull
            final HttpServletRequest request) {

        // Fails fast on a null request, before its URI and locale are read.
        ValidationUtil.paramsNotNull(request);

        final String requestURI = request.getRequestURI();
        // The URI is passed as a message argument so the localized text can name the unknown
        // resource.
        final String errorMessage = ResourceUtil.getLocalizedString("psc.unknownResourceError", request.getLocale(),
                requestURI);
        final String resolutionMessage = ResourceUtil.getLocalizedString("psc.unknownResourceResolution", request.getLocale());
        final UnknownResourceErrorObject unknownResourceErrorObject = new UnknownResourceErrorObject(requestURI,
                errorMessage, resolutionMessage);

        // Throwing instead of returning hands the response to RestApiExceptionHandler, so the
        // method never completes normally.
        throw new RestApiException(unknownResourceErrorObject, HttpStatus.NOT_FOUND);
    }
}
