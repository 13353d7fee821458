package com.vmware.vise.data;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.vmware.vise.core.model.Message;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.impl.MutationServiceImpl;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.data.query.impl.DataServiceAdapterRegistrar;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.updates.impl.ObjectUpdatesManagerImpl;
import com.vmware.vise.data.uri.DefaultUriSchemeResolver;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.data.uri.UriRefTypeAdapter;
import com.vmware.vise.metadata.impl.BundleMetadataRegistrar;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.messaging.MessagingService;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.util.session.SessionUtil;

import org.springframework.mock.web.MockHttpSession;

/**
 * Test fixture: a data service built by the standalone bootstrap, with an in-memory
 * samples:Chassis data adapter, property provider bean and mutation provider published on a
 * service registry, and the messages the service sends.
 */
public class Chassis {
   public static final String TYPE = "samples:Chassis";

   public final Map<URI, Map<String, Object>> objects = new LinkedHashMap<>();
   /** Two adapters serve the chassis of one site each. */
   public final ChassisAdapter east = new ChassisAdapter("east");
   public final ChassisAdapter west = new ChassisAdapter("west");
   public final List<Message> messages = new CopyOnWriteArrayList<>();
   public final TestServiceRegistry services = new TestServiceRegistry();
   public final StandaloneDataServicesUtil.DataServiceContainer container =
         StandaloneDataServicesUtil.createDataService();
   public final DataService dataService = container.getDataService();
   public final MutationServiceImpl mutationService;

   public Chassis() {
      // The client's session, whose locale formatting uses.
      MockHttpSession session = new MockHttpSession();
      session.setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, Locale.US);
      SessionUtil.setHttpSession(session);
      DataServiceExtensionRegistryInternal registry = container.getDataServiceRegistryInternal();
      UriRefTypeAdapter uriAdapter = UriRefTypeAdapter.getUriRefTypeAdapter(registry);
      DefaultUriSchemeResolver.getDefaultUriSchemeResolver(uriAdapter);
      ((MetadataServiceRegistryImpl) container.getMetadataServiceRegistryInternal()).init();
      new BundleMetadataRegistrar("com/vmware/vise/data/chassis-resource-info.xml",
            "com/vmware/vise/data/chassis-messages");
      new DataServiceAdapterRegistrar(registry, services);
      services.registerService(DataProviderAdapter.class.getName(), east);
      services.registerService(DataProviderAdapter.class.getName(), west);
      services.registerService(PropertyProviderBean.class.getName(), new ChassisProperties());
      services.registerService(MutationProvider.class.getName(), new ChassisMutations());
      MessagingService messaging = messages::add;
      mutationService = new MutationServiceImpl(services, new ObjectUpdatesManagerImpl(
            dataService, container.getObjectReferenceService(), messaging));
      add("c1", "east", "blade", 2048L);
      add("c2", "east", "tower", 512L);
      add("c3", "west", "rack", 1024L);
   }

   public URI add(String id, String site, String name, long memoryMb) {
      URI uri = DefaultUriSchemeUtil.createUri(TYPE, id);
      Map<String, Object> properties = new LinkedHashMap<>();
      properties.put("site", site);
      properties.put("name", name);
      properties.put("memorySize", memoryMb);
      objects.put(uri, properties);
      return uri;
   }

   /** Ends the client's session. */
   public void close() {
      SessionUtil.setHttpSession(null);
   }

   public ResultSet[] run(QuerySpec... specs) {
      RequestSpec request = new RequestSpec();
      request.querySpec = specs;
      return dataService.getData(request).resultSet;
   }

   /** The value of a property of a result item, or null. */
   public static Object value(ResultItem item, String property) {
      for (PropertyValue value : item.properties) {
         if (value.propertyName.equals(property)) {
            return value.value;
         }
      }
      return null;
   }

   /** Finds the chassis of its site by type, identity or name, and serves their "name". */
   @type(TYPE)
   public class ChassisAdapter implements DataProviderAdapter {
      public final AtomicInteger queries = new AtomicInteger();
      public volatile RuntimeException failure;
      private final String _site;

      ChassisAdapter(String site) {
         _site = site;
      }

      @Override
      public Response getData(RequestSpec request) {
         queries.addAndGet(request.querySpec.length);
         if (failure != null) {
            throw failure;
         }
         Response response = new Response();
         response.resultSet = new ResultSet[request.querySpec.length];
         for (int i = 0; i < request.querySpec.length; i++) {
            response.resultSet[i] = answer(request.querySpec[i]);
         }
         return response;
      }

      private ResultSet answer(QuerySpec query) {
         List<ResultItem> items = new ArrayList<>();
         for (Map.Entry<URI, Map<String, Object>> entry : objects.entrySet()) {
            if (!_site.equals(entry.getValue().get("site"))
                  || !matches(query.resourceSpec.constraint, entry.getKey(), entry.getValue())) {
               continue;
            }
            ResultItem item = new ResultItem();
            item.resourceObject = entry.getKey();
            List<PropertyValue> values = new ArrayList<>();
            for (PropertySpec spec : query.resourceSpec.propertySpecs) {
               for (String name : spec.propertyNames) {
                  if ("name".equals(name)) {
                     PropertyValue value = new PropertyValue();
                     value.resourceObject = entry.getKey();
                     value.propertyName = name;
                     value.value = entry.getValue().get(name);
                     values.add(value);
                  }
               }
            }
            item.properties = values.toArray(new PropertyValue[0]);
            items.add(item);
         }
         ResultSet result = new ResultSet();
         result.items = items.toArray(new ResultItem[0]);
         result.totalMatchedObjectCount = items.size();
         return result;
      }

      private boolean matches(Constraint constraint, URI uri, Map<String, Object> properties) {
         if (constraint instanceof ObjectIdentityConstraint) {
            return uri.equals(((ObjectIdentityConstraint) constraint).target);
         }
         if (constraint instanceof PropertyConstraint) {
            PropertyConstraint pc = (PropertyConstraint) constraint;
            return pc.comparableValue.equals(properties.get(pc.propertyName));
         }
         if (constraint instanceof CompositeConstraint) {
            CompositeConstraint cc = (CompositeConstraint) constraint;
            boolean and = cc.conjoiner == Conjoiner.AND;
            for (Constraint nested : cc.nestedConstraints) {
               if (matches(nested, uri, properties) != and) {
                  return !and;
               }
            }
            return and;
         }
         return TYPE.equals(constraint.targetType);
      }
   }

   /** Serves "vendor" (by generated name) and "memorySize" (by model metadata). */
   public class ChassisProperties implements PropertyProviderBean {
      @type(TYPE)
      public String getVendor(URI chassis) {
         return "vendor-of-" + objects.get(chassis).get("name");
      }

      @ModelMetadata(type = TYPE, property = "memorySize")
      public Long getMemory(URI chassis) {
         return (Long) objects.get(chassis).get("memorySize");
      }
   }

   /** Renames a chassis. */
   public class ChassisMutations implements MutationProvider {
      public OperationResult apply(URI chassis, String newName) {
         objects.get(chassis).put("name", newName);
         OperationResult result = new OperationResult();
         result.entity = chassis;
         result.result = newName;
         return result;
      }
   }

   /** A service registry that hands published services to its listeners. */
   public static class TestServiceRegistry implements ServiceRegistry {
      private final Map<String, List<Object>> _services = new LinkedHashMap<>();
      private final Map<String, List<ServiceListener>> _listeners = new LinkedHashMap<>();

      @Override
      public void registerService(String className, Object service) {
         _services.computeIfAbsent(className, k -> new ArrayList<>()).add(service);
         for (ServiceListener listener : _listeners.getOrDefault(className, new ArrayList<>())) {
            listener.serviceAdded(service);
         }
      }

      @Override
      public Object getService(String className) {
         List<Object> services = getServices(className);
         return services.isEmpty() ? null : services.get(0);
      }

      @Override
      public List<Object> getServices(String className) {
         return _services.getOrDefault(className, new ArrayList<>());
      }

      @Override
      public void registerServiceListener(String name, ServiceListener listener) {
         _listeners.computeIfAbsent(name, k -> new ArrayList<>()).add(listener);
         for (Object service : getServices(name)) {
            listener.serviceAdded(service);
         }
      }

      @Override
      public void unregisterServiceListener(String name, ServiceListener listener) {
         _listeners.getOrDefault(name, new ArrayList<>()).remove(listener);
      }
   }
}
