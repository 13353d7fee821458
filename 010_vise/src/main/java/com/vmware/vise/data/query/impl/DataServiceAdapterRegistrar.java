package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.lang.annotation.Annotation;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple way to automatically register data adapters into the extension registry. It will retrieve the service data
 * providers and use annotation defined on the class to register them into the registry.
 */
public class DataServiceAdapterRegistrar {

   /* The logger for this class */
   private static final Log _logger = LogFactory.getLog(
         DataServiceAdapterRegistrar.class);

   /* If the class is initialized */
   private boolean _initialized = false;

   /* The extension registry to register the data adapters to */
   private DataServiceExtensionRegistry _extensionRegistry;

   /* The service registry to get the data adapters from */
   private final ServiceRegistry _serviceRegistry;

   /* The wrappers registered for property provider beans, keyed by bean */
   private final Map<Object, ServicePropertyProviderAdapter> _propertyProviderWrappers =
         new IdentityHashMap<Object, ServicePropertyProviderAdapter>();

   /**
    * Initialize the data adapter registrar with the extension registry to register the adapters (and the property
    * providers) to.
    * Both parameters are mandatory.
    */
   public DataServiceAdapterRegistrar(DataServiceExtensionRegistry extensionRegistry,
                                      ServiceRegistry serviceRegistry){
      // Both registries are required; listeners are attached right away from the constructor.
      ValidationUtil.paramsNotNull(extensionRegistry, serviceRegistry);
      _extensionRegistry = extensionRegistry;
      _serviceRegistry = serviceRegistry;
      this.initialize();
   }

   /*
   Initiate the data service registry to register the data providers into.
    */
   private synchronized void initialize() {
      // Repeat calls are no-ops. The method is synchronized with registerService and
      // unregisterService, so listener callbacks cannot interleave with this setup.
      if (_initialized) {
         return;
      }

      //Register a listener to the adapter and provider services
      ServiceListener propertyProviderServiceListener = new ServiceListener() {
         public void serviceAdded(Object service) {
            registerService(service, true);
         }

         public void serviceRemoved(Object service) {
            unregisterService(service, true);
         }
      };

      ServiceListener dataProviderServiceListener = new ServiceListener() {
         public void serviceAdded(Object service) {
            registerService(service, false);
         }

         public void serviceRemoved(Object service) {
            unregisterService(service, false);
         }
      };

      // Listeners are keyed by the service interface's class name, so each listener only receives
      // services published under that name.
      _serviceRegistry.registerServiceListener(PropertyProviderBean.class.getName(), propertyProviderServiceListener);
      _serviceRegistry.registerServiceListener(DataProviderAdapter.class.getName(), dataProviderServiceListener);

      // The flag is set only after both listeners are registered.
      _initialized = true;
   }

   /*
   Need to unregister the service properly with syncronized block.
    */
   private synchronized void unregisterService(Object service, boolean isPropertyProvider) {
      if (isPropertyProvider) {
         ServicePropertyProviderAdapter wrapper = _propertyProviderWrappers.remove(service);
         if (wrapper != null) {
            _extensionRegistry.unregisterDataAdapter(wrapper);
         }
      }
      if (service instanceof DataProviderAdapter) {
         DataProviderAdapter adapter = (DataProviderAdapter) service;
         _extensionRegistry.unregisterDataAdapter(adapter);
      }
      if (service instanceof PropertyProviderAdapter) {
         PropertyProviderAdapter adapter = (PropertyProviderAdapter) service;
         _extensionRegistry.unregisterDataAdapter(adapter);
      }
   }

   /*
   Need to register the service with synchronized block.
    */
   private synchronized void registerService(Object service, boolean isPropertyProvider) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Registering service " + service);
      }
      if (isPropertyProvider) {
         // Property provider beans are wrapped, and the wrapper supplies the type infos they are
         // registered under.
         ServicePropertyProviderAdapter adapter = new ServicePropertyProviderAdapter((PropertyProviderBean) service);
         _extensionRegistry.registerDataAdapter(adapter, adapter.getProvidedTypeInfos());
         _propertyProviderWrappers.put(service, adapter);
      } else {
         DataAdapterAnnotationProcessor processor = new DataAdapterAnnotationProcessor(
               (DataProviderAdapter) service);

         // An adapter with no usable type annotation is still registered if it is a
         // DynamicProviderAdapter. In that case getTypes() may be null or an empty array.
         if (processor.isTypeAnnotationPresent() || service instanceof DynamicProviderAdapter) {
            _extensionRegistry.registerDataAdapter((DataProviderAdapter) service, processor.getTypes());
         }
      }
   }

   /**
    * Utility class to parse the annotation of the registered data adapter. Accepts an adapter in constructor and will
    * process the annotations present on the class and get the declared object types. The object then provides access to
    * the different annotations.
    */
   private static class DataAdapterAnnotationProcessor {

      /* The adapter to process the annotations off */
      private final DataProviderAdapter _adapter;

      /* Types of the adapter */
      private String[] _annotatedTypes;

      /**
       * Annotations are read once here, so the getters below are plain field reads.
       */
      public DataAdapterAnnotationProcessor(DataProviderAdapter adapter) {
         assert adapter != null;
         _adapter = adapter;
         init();
      }

      public boolean isTypeAnnotationPresent() {
         // Returns false both before any types are found and for the empty array given to dynamic
         // adapters.
         return _annotatedTypes != null && _annotatedTypes.length > 0;
      }

      public String[] getTypes() {
         return _annotatedTypes;
      }

      /*
      Initialize the processor by getting the annotations from the adapter class and processing them.
      The ModelMetadata annotation is processed first, then the type annotations.
       */
      private void init() {
         // ModelMetadata is processed first, so its types win. Any later type annotation is
         // ignored with a warning once non-empty types are known.
         processModelAnnotation(_adapter.getClass().getAnnotation(ModelMetadata.class));

         for (Annotation annotation : _adapter.getClass().getAnnotations()) {
            if (type.class.isInstance(annotation)) {
               processTypeAnnotation((type) annotation);
            }
         }
      }

      /*
      The method will process the type annotation: get the defined type names,
      split them if they contain commas and add this data to data structure.
      If types are already known, the annotation is ignored and a warning is logged.
       */
      private void processTypeAnnotation(type typeAnnotation) {
         assert typeAnnotation != null;
         String typeAnnotationValue = typeAnnotation.value();
         // The first non-empty set of types wins. An empty array left by an earlier annotation
         // does not block this one.
         if (_annotatedTypes != null && _annotatedTypes.length > 0) {
            _logger.warn("Ignoring extra type annotation "
                  + typeAnnotationValue
                  + " for "
                  + _adapter);
            return;
         }
         // An empty value on a dynamic adapter gives an empty array instead of null. Other
         // adapters keep null and are not registered.
         if (typeAnnotationValue == null || typeAnnotationValue.length() == 0) {
            if (_adapter instanceof DynamicProviderAdapter) {
               _annotatedTypes = new String[0];
            } else {
               _logger.warn("No value defined in type annotation found on "
                     + _adapter);
            }
         } else {
            //Create an array of distinct types
            String[] tempTypes = typeAnnotationValue.split(",");
            for (int i = 0; i < tempTypes.length; i++) {
               tempTypes[i] = tempTypes[i].trim();
            }
            _annotatedTypes = tempTypes;
         }
      }


      /**
       * A missing annotation leaves the types untouched. Empty types follow the same
       * dynamic-adapter rule as the type annotation.
       */
      private void processModelAnnotation(ModelMetadata annotation) {
         if (annotation == null) {
            return;
         }

         String[] types = annotation.type();

         if (!ArrayUtil.isNullOrEmpty(_annotatedTypes)) {
            _logger.warn("Ignoring extra ModelMetadata annotation "
                  + types
                  + " for "
                  + _adapter);
            return;
         }

         if (ArrayUtil.isNullOrEmpty(types)) {
            if (_adapter instanceof DynamicProviderAdapter) {
               _annotatedTypes = new String[0];
            } else {
               _logger.warn("No types defined in ModelMapping annotation found on "
                     + _adapter);
            }
         } else {
            _annotatedTypes = types;
         }
      }
   }
}
