package com.vmware.vise.vim.commons.vmomi;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.vim.commons.internal.Config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for opId-aware vmomi {@link Client}s.
 * <p>Every time a new client is needed, the opId-aware clients provided here are able to
 * ensure automatically that the requests are labeled with an operationID (opId), which is put
 * into the {@link RequestContext} of the call and into its {@link InvocationContext}, and
 * consequently appears in the debug logs.
 * <p>The start and the completion (with its duration) of each invocation are logged together
 * with the opId; failed calls and calls slower than the configured threshold are logged as
 * errors and warnings respectively.
 */
public class OpIdAwareClientFactory {

    private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());
    private static final Log _opIdLogger = LogUtil.getOpIdLogger();


    /**
     * These keys are shared between the invocation and result interceptors through the
     * InvocationContext. START and END hold System.nanoTime() Longs, and METHOD_SIGNATURE holds a
     * String cached by the start logger.
     */
    static final String ATTR_NAME_INVOCATION_START_NANOS = "#VLSI_INVOCATION_START#";
    static final String ATTR_NAME_INVOCATION_END_NANOS = "#VLSI_INVOCATION_END#";
    static final String ATTR_NAME_METHOD_SIGNATURE = "#METHOD_SIGNATURE#";

    /**
     * Create new opId-aware {@link Client} to the specified endpoint URI.
     * <p>Unless explicitly provided in the {@code RequestContextProvider} of
     * the client a new request context is created for every call with an opId set into it.</p>
     *
     * @param endpointUri
     * @param serviceFilterClass the class that should be used for service instance stubs created by
     *                           the client
     * @return the newly created client
     */
    public static Client createClient(URI endpointUri, Class<?> serviceFilterClass) {
        // A fresh configuration per call means the wrapping below never stacks on another client's
        // interceptors.
        return createClient(endpointUri, serviceFilterClass,
                            HttpClientConfiguration.Factory.newInstance());
    }

    /**
     * Create new opId-aware {@link Client} to the specified endpoint URI.
     * <p>Unless explicitly provided in the {@code RequestContextProvider} of
     * the client a new request context is created for every call with an opId set into it.</p>
     *
     * @param endpointUri
     * @param serviceFilterClass the class that should be used for service instance stubs created by
     *                           the client
     * @param config             configuration for the client
     * @return the newly created client
     */
    public static Client createClient(URI endpointUri,
                                      Class<?> serviceFilterClass,
                                      ClientConfiguration config) {

        return createClient(endpointUri, serviceFilterClass, VmodlContext.getContext(), config);
    }

    /**
     * Create new opId-aware {@link Client} to the specified endpoint URI.
     * <p>Unless explicitly provided in the {@code RequestContextProvider} of
     * the client a new request context is created for every call with an opId set into it.</p>
     *
     * @param endpointUri
     * @param serviceFilterClass the class to use for Creating the vmodl ServiceFilter that will do
     *                           the voodoo on the instances created by the client
     * @param vmodlContext
     * @param config
     * @return the newly created client
     */
    public static Client createClient(URI endpointUri,
                                      Class<?> serviceFilterClass,
                                      VmodlContext vmodlContext,
                                      ClientConfiguration config) {

        // The given config is modified in place. Reusing it for a second client wraps the already
        // wrapped provider and interceptors again, so each layer then runs once per wrapping.
        RequestContextProvider originalRequestContextProvider = config.getRequestContextProvider();
        final RequestContextProvider chainingRequestContextProvider;
        if (originalRequestContextProvider == null) {
            chainingRequestContextProvider = new OpIdRequestContextProvider();
        } else {
            // An existing provider is kept and asked first. The opId is added to whatever context
            // it returns.
            chainingRequestContextProvider = new ChainingOpIdRequestContextProvider(originalRequestContextProvider);
        }
        config.setRequestContextProvider(chainingRequestContextProvider);

        InvocationInterceptor origInvocationInterceptor = config.getInvocationInterceptor();
        final InvocationInterceptor chainingInvocationInterceptor;
        if (origInvocationInterceptor == null) {
            // Only this variant logs the invocation start. The chaining variant records timing
            // only.
            chainingInvocationInterceptor = new OpIdInvocationInterceptor(endpointUri);
        } else {
            chainingInvocationInterceptor = new ChainingOpIdInvocationInterceptor(origInvocationInterceptor);
        }
        config.setInvocationInterceptor(chainingInvocationInterceptor);

        // The result interceptor is wrapped the same way. The chaining variant logs after its
        // delegate has run.
        ResultInterceptor origResultInterceptor = config.getResulInterceptor();
        final ResultInterceptor chainingResultInterceptor;
        if (origResultInterceptor == null) {
            chainingResultInterceptor = new OpIdResultInterceptor(endpointUri);
        } else {
            chainingResultInterceptor = new ChainingOpIdResultInterceptor(origResultInterceptor, endpointUri);
        }
        config.setResultInterceptor(chainingResultInterceptor);

        /*
         * Note: serviceFilter is used internally by vmomi here to create any ManagedObject service
         * instance that is returned by this client
         */
        return Client.Factory.createClient(endpointUri, serviceFilterClass,
                                           vmodlContext, config);
    }

    /**
     * This provider creates a {@link RequestContext} for every call and labels it, together with
     * the {@code InvocationContext} of the call, with an opId.
     */
    @VisibleForTesting
    static class OpIdRequestContextProvider implements RequestContextProvider {

        @Override
        public RequestContext getRequestContext(InvocationContext invocationContext) {

            // A new context is built for every call, so an opId generated for one call never leaks
            // into the next.
            return createOpIdRequestContext(invocationContext);
        }

        /**
         * Create a new {@code RequestContext} instance for the specified {@code InvocationContext}
         * which is also labeled with opId. The request context extracted from the stub will be
         * cloned and used as a baseline for the new request context. The opId is also stored in
         * the {@code InvocationContext}.
         *
         * @param invocationContext
         * @return new instance of {@code RequestContext}
         */
        public static RequestContext createOpIdRequestContext(InvocationContext invocationContext) {
            // The stub's context is the baseline, so an opId set on the stub (for example through
            // VimOpIdUtil) is carried into every call made through it.
            RequestContext context = invocationContext.getStubRequestContext();
            if (context == null) {
                context = new RequestContextImpl();
            } else {
                // Note that we clone the context from the stub so that
                // stub modifications of the request context don't affect the
                // new line of calls
                context = context.clone();
            }

            addOpIdToContexts(context, invocationContext);

            return context;
        }

        /**
         * Label the {@code RequestContext} and {@code InvocationContext} with the opId which is
         * retrieved from the {@code RequestContext}. If there is no existing opId inside the {@code
         * RequestContext} then a new opId will be generated and put into the {@code
         * RequestContext}.
         * <p>
         * The same opId will be used as a value for map attribute named "operationID" in the {@code
         * RequestContext} and {@code InvocationContext}.
         *
         * @param requestContext
         * @param invocationContext
         */
        public static void addOpIdToContexts(@Nonnull RequestContext requestContext,
                                             @Nullable InvocationContext invocationContext) {

            assert requestContext != null;

            // An opId already present wins. A new one is generated only when none is set.
            Object opId = requestContext.get("operationID");
            if (opId == null) {
                opId = OpIdUtil.generateOpId();

                // important: adding the opId into the request context
                requestContext.put("operationID", opId);
            }
            // getOpId reads this copy in the invocation context. Without it, neither interceptor
            // logs anything for the call.
            if (invocationContext != null) {
                // important: adding the opId into the invocation context
                invocationContext.putInvocationContextObject("operationID", opId);
            }
        }

        /**
         * Returns the opId stored in the specified InvocationContext or null if not set.
         *
         * @param rqContext may be null
         * @return the opId, or null
         */
        public static Object getOpId(@Nullable InvocationContext rqContext) {
            if (rqContext == null) {
                return null;
            }
            return rqContext.getInvocationContextObject("operationID");
        }

    }

    /**
     * This provider collaborates with the underlying {@code RequestContextProvider}. If the
     * underlying {@code RequestContextProvider} was not able to generate the {@code
     * RequestContext} then it will create one. It will also attach the opId into the
     * {@code RequestContext} and {@code InvocationContext} by invoking {@code addOpIdToContexts}.
     */
    @VisibleForTesting
    static class ChainingOpIdRequestContextProvider implements RequestContextProvider {

        private final RequestContextProvider _delegate;

        public ChainingOpIdRequestContextProvider(@Nonnull RequestContextProvider delegate) {
            assert delegate != null;
            _delegate = delegate;
        }

        @Override
        public RequestContext getRequestContext(InvocationContext invocationContext) {
            // see if the underlying provider has created a RequestContext
            RequestContext requestContext = _delegate.getRequestContext(invocationContext);
            // A null from the delegate falls back to the default behaviour, which clones the stub
            // context.
            if (requestContext == null) {
                requestContext = OpIdRequestContextProvider.createOpIdRequestContext(invocationContext);
            } else {
                OpIdRequestContextProvider.addOpIdToContexts(requestContext, invocationContext);
            }
            return requestContext;
        }

    }

    /**
     * Interceptor setting special attributes into the call-context that can be used by the result
     * interceptors for computing the call time and reading other call-context properties for
     * logging purposes.
     */
    @VisibleForTesting
    static class OpIdInvocationInterceptor implements InvocationInterceptor {

        /**
         * The counter is static and shared by all instances. With getAndIncrement and % 500, only
         * the failures at counter values 0, 500, 1000 and so on are logged.
         */
        private final static AtomicLong COUNTER_OF_LOGGING_ERRORS = new AtomicLong(0);

        /**
         * The endpoint-uri that is used for this client. This can be null. In this case for
         * logging purpose we can try to get the URI from the binding which is accessible by the
         * {@code InvocationContext}.
         */
        @Nullable
        private final URI _endpointUri;

        public OpIdInvocationInterceptor(@Nullable URI endpointUri) {
            _endpointUri = endpointUri;
        }

        @Override
        public void beginInvocation(InvocationContext invocationContext) {
            // Logging runs before the start timestamp is taken, so its cost is not counted in the
            // call duration.
            logInvocationStart(invocationContext);

            putSystemNanoTimeIntoInvocationContext(invocationContext, ATTR_NAME_INVOCATION_START_NANOS);
        }

        @Override
        public void completeInvocation(InvocationContext invocationContext, boolean isOneWay) {
            putSystemNanoTimeIntoInvocationContext(invocationContext,
                                                   ATTR_NAME_INVOCATION_END_NANOS);
        }


        /**
         * Puts a {@code System.nanoTime()} value into the {@code InvocationContext} under key
         * {@code keyName}. This is useful for measuring method-call lengths.
         *
         * @param invocationContext
         * @param keyName
         */
        public static void putSystemNanoTimeIntoInvocationContext(@Nonnull InvocationContext invocationContext,
                                                                  @Nonnull String keyName) {
            assert keyName != null;

            // Overwrites any earlier value stored under keyName.
            invocationContext.putInvocationContextObject(keyName, System.nanoTime());
        }


        private void logInvocationStart(@Nonnull InvocationContext invocationContext) {
            try {
                // Nothing is done here, including the signature caching, unless opId debug logging
                // is on.
                if (!_opIdLogger.isDebugEnabled()) {
                    return;
                }

                final Object opId = OpIdRequestContextProvider.getOpId(invocationContext);
                // Calls without an opId are not logged, neither here nor in the result
                // interceptor.
                if (opId == null) {
                    return;
                }

                final String msg;
                {
                    final Method m = invocationContext.getMethod().getMethod();

                    final String methodSignature = ReflectionUtil.getBasicSignatureInfo(m);

                    // Cached for the result interceptor so the signature is computed once per
                    // call. When this step is skipped, the result side computes it itself.
                    invocationContext
                            .putInvocationContextObject(ATTR_NAME_METHOD_SIGNATURE, methodSignature);

                    StringBuilder bld = new StringBuilder(200);
                    bld.append("Invoking method '")
                       .append(methodSignature).append('\'');
                    {
                        final String urlStr = getRequestUriForLogging(_endpointUri, invocationContext);
                        if (urlStr != null) {
                            bld.append(" to URI ").append(urlStr);
                        }
                    }
                    bld.append(" for opId '").append(opId).append('\'');

                    // The interceptor class name shows which interceptor produced the line.
                    bld.append("  (").append(getClass().getName()).append(')');
                    msg = bld.toString();
                }

                _opIdLogger.debug(msg);
            } catch (Exception ex) {
                // Logging failures never propagate into the call itself.
                if (COUNTER_OF_LOGGING_ERRORS.getAndIncrement() % 500 == 0) {
                    _logger.error("Failed to log opId invocation completion", ex);
                }
            }
        }
    }


    /**
     * Wrapper interceptor that takes the invocation context object with key {@link
     * OpIdAwareClientFactory#ATTR_NAME_INVOCATION_START_NANOS},
     * {@link OpIdAwareClientFactory#ATTR_NAME_INVOCATION_END_NANOS} and if the value of the "END"
     * attribute is not set, yet, adds the current {@code System.nanoTime()} value
     */
    @VisibleForTesting
    static class ChainingOpIdInvocationInterceptor implements InvocationInterceptor {

        private InvocationInterceptor _delegate;

        public ChainingOpIdInvocationInterceptor(@Nonnull InvocationInterceptor delegate) {
            assert delegate != null;

            _delegate = delegate;

        }

        @Override
        public void beginInvocation(InvocationContext invocationContext) {
            // The delegate runs first, so START is taken after its work and excludes it. START is
            // always overwritten here.
            _delegate.beginInvocation(invocationContext);

            OpIdInvocationInterceptor.putSystemNanoTimeIntoInvocationContext(invocationContext,
                                                                             ATTR_NAME_INVOCATION_START_NANOS);
        }

        @Override
        public void completeInvocation(InvocationContext invocationContext, boolean isOneWay) {
            _delegate.completeInvocation(invocationContext, isOneWay);

            // In case the delegate interceptor did not set this attribute
            if (invocationContext.getInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS) == null) {
                // An END value set by the delegate is kept. Only a missing one is filled in.
                OpIdInvocationInterceptor.putSystemNanoTimeIntoInvocationContext(invocationContext,
                                                                                 ATTR_NAME_INVOCATION_END_NANOS);
            }
        }

    }


    /**
     * Interceptor reading attributes in the call-context (set by {@link
     * OpIdInvocationInterceptor}) and depending on the outcome (success/fault) of a call, and on
     * the log-level for the call (based on the invoked method), the call-time will be logged.
     * <p>
     * If the call took longer than the configured threshold and
     * {@link OpIdUtil#shouldSlowInvocationBeLogged(Method)} returns true for the invoked method,
     * it will be logged at WARN.</p>
     */
    @VisibleForTesting
    static class OpIdResultInterceptor implements ResultInterceptor {

        private final static AtomicLong COUNTER_OF_LOGGING_ERRORS = new AtomicLong(0);

        /**
         * The endpoint-uri that is used for this client. This can be null. In this case for
         * logging purpose we can try to get the URI from the binding which is accessible by the
         * {@code InvocationContext}.
         */
        @Nullable
        private volatile URI _endpointUri;


        public OpIdResultInterceptor(@Nullable URI endpointUri) {
            _endpointUri = endpointUri;
        }

        @Override
        public Object handleReturnVal(Object retValue, InvocationContext invocationContext) {
            // The value is returned unchanged; this interceptor only logs.
            logInvocationCompletion(invocationContext, null, _endpointUri);

            return retValue;
        }

        @Override
        public Exception handleSoapFault(Exception fault, InvocationContext invocationContext) {
            logInvocationCompletion(invocationContext, fault, _endpointUri);

            return fault;
        }

        @Override
        public Exception handleException(Exception e, InvocationContext invocationContext) {
            logInvocationCompletion(invocationContext, e, _endpointUri);

            return e;
        }


        /**
         * If logging of the method-return is required prints the information about the method
         * completion (successful/error, timing, etc.).
         *
         * @param invocationContext
         * @param throwable         may be null. The throwable if the invocation of the method
         *                          failed.
         * @param urlInContext      the endpoint URI of the client, may be null
         */
        private static void logInvocationCompletion(@Nullable InvocationContext invocationContext,
                                                    @Nullable Throwable throwable,
                                                    @Nullable URI urlInContext) {

            if (invocationContext == null) {
                return;
            }

            try {
                final Object opId = OpIdRequestContextProvider.getOpId(invocationContext);
                if (opId == null) {
                    return;
                }

                final long invocationDurationMillis;
                {
                    // -1 when the start time is unknown
                    long durationMillis = -1;

                    {
                        // Example: start 2_000_000_000 ns and end 2_750_900_000 ns give
                        // 750_900_000 ns, which becomes 750 ms because toMillis truncates. A
                        // missing START leaves the duration at -1.
                        final Long startTimeNanos = (Long) invocationContext
                                .getInvocationContextObject(ATTR_NAME_INVOCATION_START_NANOS);

                        if (startTimeNanos != null) {

                            Long endTimeNanosAttr = (Long) invocationContext
                                    .getInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS);

                            final long endTimeNanos;
                            if (endTimeNanosAttr != null) {
                                endTimeNanos = endTimeNanosAttr.longValue();
                            } else {
                                /*
                                 * In case the original completion method wasn't called
                                 */
                                endTimeNanos = System.nanoTime();
                                // Storing the fallback end time means any later reader of this
                                // context sees the same end.
                                invocationContext.putInvocationContextObject(ATTR_NAME_INVOCATION_END_NANOS,
                                                                             Long.valueOf(endTimeNanos));
                            }

                            durationMillis = TimeUnit.NANOSECONDS
                                    .toMillis(endTimeNanos - startTimeNanos);
                        }
                    }

                    invocationDurationMillis = durationMillis;
                }


                final boolean isExceptionCall = (throwable != null);

                final boolean isTooSlowCall;
                /*
                 * check that the duration is positive and the duration exceeded the threshold
                 */
                final Method m = invocationContext.getMethod().getMethod();
                // A negative threshold disables slow-call warnings. Failed calls and durations of
                // 0 or -1 ms are never counted as slow. Example: with a threshold of 3000, a call
                // of 3001 ms is slow if shouldSlowInvocationBeLogged allows the method.
                if (!isExceptionCall &&
                        Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS >= 0 &&
                        invocationDurationMillis > 0) {

                    isTooSlowCall = (invocationDurationMillis > Config.VMOMI_INVOCATION_TIME_THRESHOLD_IN_MILLIS) &&
                            OpIdUtil.shouldSlowInvocationBeLogged(m);
                } else {
                    isTooSlowCall = false;
                }

                // We log only if we need to log error/slow call or we have a DEBUG (or lower)
                // LogLevel.
                final boolean needMessage = isExceptionCall ||
                        isTooSlowCall ||
                        _opIdLogger.isDebugEnabled();

                // Returns before any string is built when there is no failure, no slow call and no
                // debug logging.
                if (!needMessage) {
                    return;
                }
                /*
                 * Ok, so now we know that we need to produce a log message.
                 */
                final String msg;
                {
                    // This was cached by logInvocationStart. It is absent when start logging was
                    // skipped, or when the chaining invocation interceptor is in use.
                    String methodSignature =
                            (String) invocationContext
                                    .getInvocationContextObject(ATTR_NAME_METHOD_SIGNATURE);
                    if (methodSignature == null) {
                        methodSignature = ReflectionUtil.getBasicSignatureInfo(m);
                    }

                    // NOTE: We intentionally do NOT include the method args in the log, because the
                    // StringBuilder could get really big for serialized arguments

                    StringBuilder bld = new StringBuilder(200);
                    {
                        bld.append("Invocation of '").append(methodSignature);

                        final String urlStr = getRequestUriForLogging(urlInContext, invocationContext);
                        if (urlStr != null) {
                            bld.append(" to URI ").append(urlStr);
                        }

                        // The closing quote is appended by each branch below.
                        bld.append(" for opId '").append(opId);
                    }
                    if (isExceptionCall) {
                        // A failed call with an unknown start reports -1 ms.
                        bld.append("' failed in ").append(invocationDurationMillis).append(" ms: ");

                        /*
                         * NOTE We always print the stacktrace in the debug mode
                         */
                        if (_opIdLogger.isDebugEnabled()) {
                            // In debug mode the full throwable is logged with its stack trace.
                            // Otherwise only the class name and message are written.
                            _opIdLogger.error(bld.toString(), throwable);

                            return;
                        }

                        /*
                         * So we are in the error case, but we need only the exception class name
                         * plus the message.
                         */
                        {
                            final Throwable unwrappedTh = ExceptionUtil.unwrap(throwable);

                            bld.append(unwrappedTh.getClass().getName());
                            final String thMsg = unwrappedTh.getMessage();
                            if (thMsg != null) {
                                bld.append(' ').append(thMsg);
                            }
                        }
                        msg = bld.toString();

                        _opIdLogger.error(msg);

                        return;
                    } else if (isTooSlowCall) {
                        bld.append("' took too long: ").append(invocationDurationMillis).append(" ms");

                        msg = bld.toString();

                        _opIdLogger.warn(msg);

                        return;
                    } else {
                        // The level is chosen per method. OFF suppresses the line, TRACE logs at
                        // trace, and anything else logs at debug.
                        final LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, m);

                        /*
                         * Adding the message for the call duration to bld, only if the
                         * calculated LogLevel is something other then OFF.
                         * Otherwise (logLevel == OFF) return, because we do not want to log this
                         * call.
                         */
                        if (logLevel == LogUtil.LogLevel.OFF) {
                            // no need to log the message
                            return;
                        }

                        bld.append("' completed in ").append(invocationDurationMillis).append(" ms");

                        msg = bld.toString();

                        if (logLevel == LogUtil.LogLevel.TRACE) {
                            _opIdLogger.trace(msg);
                        } else {
                            _opIdLogger.debug(msg);
                        }
                    }
                }

            } catch (Exception ex) {
                if (COUNTER_OF_LOGGING_ERRORS.getAndIncrement() % 500 == 0) {
                    _logger.error("Failed to log opId invocation completion", ex);
                }
            }

        }

    }


    @Nullable
    private static String getRequestUriForLogging(@Nullable URI endpointUri,
                                                  @Nullable InvocationContext invocationContext) {

        {
            // The client URI is preferred. The binding URI is the fallback and is tagged
            // "(binding)" so the source is visible.
            final String urlStr = (endpointUri != null) ? endpointUri.toASCIIString() : null;
            if (urlStr != null) {
                return urlStr;
            }
        }

        if (invocationContext != null) {
            final ProtocolBinding binding = invocationContext.getBinding();
            if (binding != null) {
                final URI bindingUri = binding.getEndpointUri();

                return bindingUri.toASCIIString() + " (binding)";
            }
        }

        // With neither URI known, the message simply omits the URI part.
        return null;
    }


    /**
     * Result-Interceptor that delegates to another {@code ResultInterceptor} and triggers {@code
     * OpIdResultInterceptor#logInvocationCompletion(InvocationContext, Throwable, URI)}.
     * <p>
     * It also makes sure that the value associated with key {@link
     * OpIdAwareClientFactory#ATTR_NAME_INVOCATION_END_NANOS}
     * is set. It might not be set if the invocation of the delegate interceptor did not set this
     * value for some reason.
     */
    @VisibleForTesting
    static class ChainingOpIdResultInterceptor implements ResultInterceptor {

        private final ResultInterceptor _delegate;

        private final URI _endpointUri;


        public ChainingOpIdResultInterceptor(@Nonnull ResultInterceptor delegate,
                                             @Nullable URI endpointUri) {
            assert delegate != null;

            _delegate = delegate;

            _endpointUri = endpointUri;
        }

        @Override
        public Object handleReturnVal(Object retValue, InvocationContext invocationContext) {
            // The delegate runs first and its return value is passed on. Logging always uses the
            // original call outcome.
            final Object returnValue = _delegate.handleReturnVal(retValue, invocationContext);

            OpIdResultInterceptor.logInvocationCompletion(invocationContext, null, _endpointUri);

            return returnValue;
        }

        @Override
        public Exception handleSoapFault(Exception fault, InvocationContext invocationContext) {
            final Exception processedFault = _delegate.handleSoapFault(fault, invocationContext);

            // Logs the original fault, not the one returned by the delegate.
            OpIdResultInterceptor.logInvocationCompletion(invocationContext, fault, _endpointUri);

            return processedFault;
        }

        @Override
        public Exception handleException(Exception e, InvocationContext invocationContext) {
            final Exception outException = _delegate.handleException(e, invocationContext);

            // Logs the original exception, while returning the delegate's result to the caller.
            OpIdResultInterceptor.logInvocationCompletion(invocationContext, e, _endpointUri);

            return outException;
        }
    }

}
