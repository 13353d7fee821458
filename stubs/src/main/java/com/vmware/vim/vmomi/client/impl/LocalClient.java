// Stands in for the management server's client binding (outside code): a client with no transport
// but to the in-process servers of LocalServers.
package com.vmware.vim.vmomi.client.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

/**
 * A client of one server address. This build carries no network transport: each call on a stub
 * runs the configured hooks and goes to the in-process server of the address (LocalServers), or,
 * where there is none, fails with a ConnectionException; the stubs' own methods (_getRef, the
 * request context, equals, toString) work.
 */
public class LocalClient implements Client {
   private final URI _uri;
   private final ClientConfiguration _config;
   private volatile boolean _shutdown;
   private volatile String _sessionId;
   private final ProtocolBinding _binding = new ProtocolBinding() {
      @Override
      public URI getEndpointUri() {
         return _uri;
      }

      @Override
      public Session getSession() {
         return new Session() {
            @Override
            public String getId() {
               return _sessionId;
            }
         };
      }
   };

   public LocalClient(URI uri, Class<?> version, ClientConfiguration config) {
      // Without an address, the configured endpoint provider names the server.
      if (uri == null && config instanceof HttpClientConfiguration
            && ((HttpClientConfiguration) config).getServerEndpointProvider() != null) {
         uri = ((HttpClientConfiguration) config).getServerEndpointProvider().getServerEndpoint();
      }
      _uri = uri;
      _config = config;
   }

   /** The configuration the client was made with. */
   ClientConfiguration getConfiguration() {
      return _config;
   }

   /** Sets the id of the session the server holds for this client (null: none). */
   public void setSessionId(String sessionId) {
      _sessionId = sessionId;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> expectedType, ManagedObjectReference mor) {
      return expectedType.cast(Proxy.newProxyInstance(expectedType.getClassLoader(),
            new Class<?>[] {expectedType, Stub.class}, new StubHandler(mor)));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> expectedType, String serviceId) {
      return createStub(expectedType, new ManagedObjectReference(expectedType.getSimpleName(),
            serviceId));
   }

   @Override
   public <T extends ManagedObject> T createServiceStub(Class<T> expectedType) {
      return createStub(expectedType, expectedType.getSimpleName());
   }

   @Override
   public ProtocolBinding getBinding() {
      return _binding;
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }

   private class StubHandler implements InvocationHandler {
      private final ManagedObjectReference _mor;
      private volatile RequestContext _requestContext;

      StubHandler(ManagedObjectReference mor) {
         _mor = mor;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         String name = method.getName();
         if (name.equals("_getRef")) {
            return _mor;
         } else if (name.equals("_getRequestContext")) {
            return _requestContext;
         } else if (name.equals("_setRequestContext")) {
            _requestContext = (RequestContext) args[0];
            return null;
         } else if (name.equals("equals")) {
            return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                  && Proxy.getInvocationHandler(args[0]) instanceof StubHandler
                  && _mor.equals(((StubHandler) Proxy.getInvocationHandler(args[0]))._mor);
         } else if (name.equals("hashCode")) {
            return _mor.hashCode();
         } else if (name.equals("toString")) {
            return "Stub of " + _mor + " at " + _uri;
         }
         return call(method, args);
      }

      private Object call(Method method, Object[] args) {
         Context ctx = new Context(method, args, _mor, _requestContext);
         if (_config != null && _config.getInvocationInterceptor() != null) {
            _config.getInvocationInterceptor().beginInvocation(ctx);
         }
         RequestContextProvider provider = _config == null ? null : _config.getRequestContextProvider();
         RequestContext context = provider == null ? null : provider.getRequestContext(ctx);
         ResultInterceptor interceptor = _config == null ? null : _config.getResulInterceptor();
         LocalServers.Server server = _shutdown ? null : LocalServers.find(_uri);
         Exception error;
         if (server != null) {
            try {
               Object result = server.call(LocalClient.this, _mor, method, args, context);
               if (interceptor != null) {
                  result = interceptor.handleReturnVal(result, ctx);
               }
               if (_config != null && _config.getInvocationInterceptor() != null) {
                  _config.getInvocationInterceptor().completeInvocation(ctx, true);
               }
               return result;
            } catch (Exception e) {
               error = e;
            }
         } else {
            error = new ConnectionException((_shutdown ? "The client is shut down: "
                  : "Not connected: this build has no transport to the server at ") + _uri);
         }
         if (interceptor != null) {
            error = interceptor.handleException(error, ctx);
         }
         if (_config != null && _config.getInvocationInterceptor() != null) {
            _config.getInvocationInterceptor().completeInvocation(ctx, false);
         }
         if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
         }
         throw new ConnectionException(error.getMessage(), error);
      }
   }

   private class Context implements InvocationContext {
      private final ManagedMethod _method;
      private final Object[] _args;
      private final ManagedObjectReference _mor;
      private final RequestContext _stubContext;
      private final Map<String, Object> _objects = new ConcurrentHashMap<String, Object>();

      Context(Method method, Object[] args, ManagedObjectReference mor, RequestContext stubContext) {
         _method = new ManagedMethod(method);
         _args = args;
         _mor = mor;
         _stubContext = stubContext;
      }

      @Override
      public ProtocolBinding getBinding() {
         return _binding;
      }

      @Override
      public ManagedMethod getMethod() {
         return _method;
      }

      @Override
      public ManagedObjectReference getMoRef() {
         return _mor;
      }

      @Override
      public Object[] getArguments() {
         return _args;
      }

      @Override
      public RequestContext getStubRequestContext() {
         return _stubContext;
      }

      @Override
      public Object getInvocationContextObject(String key) {
         return _objects.get(key);
      }

      @Override
      public void putInvocationContextObject(String key, Object value) {
         if (value == null) {
            _objects.remove(key);
         } else {
            _objects.put(key, value);
         }
      }
   }
}
