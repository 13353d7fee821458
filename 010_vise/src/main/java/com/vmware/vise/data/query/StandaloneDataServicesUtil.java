package com.vmware.vise.data.query;

import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.impl.DataServiceImpl;
import com.vmware.vise.data.query.impl.ObjectReferenceServiceImpl;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.impl.QuerySpecBuilderImpl;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;

/**
 * Provider of a standalone backend for the data services.
 */
public final class StandaloneDataServicesUtil {

   /**
    * <p>
    * Returns a container of the standalone version of the backend.
    * This method can be called many times to get new containers.
    * </p>
    *
    * @return the entry point to standalone data services
    */
   public static DataServiceContainer createDataService() {
      // Each call builds a fresh container, so services taken from two different containers never
      // share registries or caches.
      return new DataServiceContainer();
   }

   /**
    * Creates an independent back-end for the data source implementation.
    */
   public static class DataServiceContainer {

      /**
       * Every field below is created on first use by its getter and then reused, so all services
       * in one container see the same registry instances.
       */
      private ObjectReferenceService _orService;
      private SubTypeResolver _subTypeResolver;
      private QuerySpecBuilder _querySpecBuilder;
      private DataServiceExtensionRegistryInternal _dataServiceRegistry;
      private MetadataServiceRegistryInternal _metadataServiceRegistry;
      private ObjectModelProviderRegistryInternal _ompRegistryInternal;
      private DataService _dataService;

      /**
       * The constructor is private, so createDataService() is the only way to get a container.
       */
      private DataServiceContainer() {
         // ensure no instance from outside
      }

      /**
       * Returns the implementation of data services.
       *
       * @return data service implementation
       */
      public DataService getDataService() {
         if (_dataService == null) {
            // The arguments come from the getters, not the fields, so any missing component is
            // built first and none is passed as null.
            _dataService =
               new DataServiceImpl(
                  getDataServiceRegistryInternal(),
                  getMetadataServiceRegistryInternal(),
                  getObjectModelProviderRegistryInternal(),
                  getObjectReferenceService(), getQuerySpecBuilder(),
                  getSubTypeResolver());
         }

         return _dataService;
      }

      /**
       * Returns the registry internal used by the data services.
       *
       * @return private API used to set data source extensions
       */
      public DataServiceExtensionRegistryInternal getDataServiceRegistryInternal() {
         if (_dataServiceRegistry == null) {
            // Needs the metadata registry and the subtype resolver. The getters must stay acyclic:
            // a dependency leading back to a getter still building its object would recurse
            // without end, because its field is set only after the constructor returns.
            _dataServiceRegistry =
               new DataServiceExtensionRegistryImpl(
                  getMetadataServiceRegistryInternal(),
                  getSubTypeResolver());
         }

         return _dataServiceRegistry;
      }

      /**
       * Returns the metadata service used by the data services
       * implementation.
       *
       * @return metadata service used by the data services
       */
      public MetadataServiceRegistryInternal getMetadataServiceRegistryInternal() {
         if (_metadataServiceRegistry == null) {
            _metadataServiceRegistry = new MetadataServiceRegistryImpl();
         }

         return _metadataServiceRegistry;
      }

      /**
       * Returns the object reference service used by the data services
       * implementation.
       *
       * @return the object reference service used by data services
       */
      public ObjectReferenceService getObjectReferenceService() {
         if (_orService == null) {
            // Depends on the data service registry, and the query spec builder in turn depends on
            // this service.
            _orService =
               new ObjectReferenceServiceImpl(getDataServiceRegistryInternal());
         }

         return _orService;
      }

      /**
       * Returns the object model provider registry
       * for use in the data source implementation.
       *
       * @return the object model provider registry used by the data services
       */
      public ObjectModelProviderRegistryInternal getObjectModelProviderRegistryInternal() {
         if (_ompRegistryInternal == null) {
            _ompRegistryInternal = new ObjectModelProviderRegistryImpl();
         }

         return _ompRegistryInternal;
      }

      /**
       * Returns the subtype resolver used for object
       * reference resolution.
       *
       * @return the subtype resolver used by the standalone version of the
       *         data source implementation
       */
      public SubTypeResolver getSubTypeResolver() {
         if (_subTypeResolver == null) {
            // The resolver reads from this container's own object model provider registry.
            _subTypeResolver =
               new SubTypeResolver(getObjectModelProviderRegistryInternal());
         }

         return _subTypeResolver;
      }

      /**
       * Returns the query spec builder used by the internal data sources.
       *
       * @return the query spec builder used by standalone data services
       */
      public QuerySpecBuilder getQuerySpecBuilder() {
         if (_querySpecBuilder == null) {
            // Built on this container's object reference service, so specs resolve references
            // against the same registries.
            _querySpecBuilder =
               new QuerySpecBuilderImpl(getObjectReferenceService());
         }

         return _querySpecBuilder;
      }

   }
}
