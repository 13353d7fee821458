/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Makes stubs of service binding interfaces: each call of a stub method becomes an invoke of
 * the provider with the interface name as service id and the method name as operation id; a method
 * whose last parameter is an AsyncCallback is answered through that callback. A failed call is
 * made again as the stub configuration's retry policy says.
 */
package com.vmware.vapi.bindings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

public class StubFactory {

    private final ApiProvider _provider;

    public StubFactory(ApiProvider provider) {
        _provider = provider;
    }

    public <T extends Service> T createStub(Class<T> serviceType, StubConfiguration config) {
        final StubConfiguration cfg = config != null ? config : new StubConfiguration();
        final String serviceId = serviceType.getName();
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                Object[] callArgs = args == null ? new Object[0] : args;
                AsyncCallback<Object> callback = null;
                if (callArgs.length > 0 && callArgs[callArgs.length - 1] instanceof AsyncCallback) {
                    @SuppressWarnings("unchecked")
                    AsyncCallback<Object> cb = (AsyncCallback<Object>) callArgs[callArgs.length - 1];
                    callback = cb;
                    callArgs = Arrays.copyOf(callArgs, callArgs.length - 1);
                }
                ExecutionContext ctx = new ExecutionContext(
                        new ExecutionContext.ApplicationData(new HashMap<String, Object>()),
                        cfg.getSecurityContext());
                MethodResult result = call(serviceId, method.getName(), new ArgumentsValue(callArgs), ctx, cfg);
                if (callback != null) {
                    if (result.getError() != null) {
                        callback.onError(result.getError());
                    } else {
                        callback.onResult(result.getOutput());
                    }
                    return null;
                }
                if (result.getError() != null) {
                    throw result.getError();
                }
                return result.getOutput();
            }
        };
        return serviceType.cast(Proxy.newProxyInstance(serviceType.getClassLoader(),
                new Class<?>[] { serviceType }, handler));
    }

    private MethodResult call(String serviceId, String operationId, DataValue input,
            ExecutionContext ctx, StubConfiguration cfg) throws InterruptedException {
        for (int attempt = 0;; attempt++) {
            MethodResult result = invokeOnce(serviceId, operationId, input, ctx);
            RetryPolicy policy = cfg.getRetryPolicy();
            if (result.getError() == null || policy == null) {
                return result;
            }
            RetryPolicy.RetrySpec spec = policy.onInvocationError(result.getError(),
                    new RetryPolicy.RetryContext(serviceId, operationId, ctx), attempt);
            if (spec == null) {
                return result;
            }
            ctx = spec.getInvocationConfig().getExecutionContext();
        }
    }

    private MethodResult invokeOnce(String serviceId, String operationId, DataValue input,
            ExecutionContext ctx) throws InterruptedException {
        final CompletableFuture<MethodResult> done = new CompletableFuture<MethodResult>();
        try {
            _provider.invoke(serviceId, operationId, input, ctx, new AsyncHandle<MethodResult>() {
                @Override
                public void updateProgress(DataValue progress) {
                }

                @Override
                public void setResult(MethodResult result) {
                    done.complete(result);
                }

                @Override
                public void setError(RuntimeException error) {
                    done.complete(MethodResult.newErrorResult(error));
                }
            });
            return done.get();
        } catch (RuntimeException e) {
            return MethodResult.newErrorResult(e);
        } catch (ExecutionException e) {
            return MethodResult.newErrorResult(new RuntimeException(e.getCause()));
        }
    }

    /** The arguments of a stub call. */
    public static final class ArgumentsValue implements DataValue {
        private final Object[] _args;

        ArgumentsValue(Object[] args) {
            _args = args;
        }

        public Object[] getArguments() {
            return _args.clone();
        }
    }
}
