package com.vmware.h5.sdk.plugin.migration.factory;

import com.vmware.h5.sdk.plugin.migration.factory.impl.DefinitionsModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.HomeScopeModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.ObjectScopesModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.PluginConfigModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.PluginDataModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.RequirementsModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to generate instances of ModelFactory.
 */
public class ModelFactoryProvider {

   /**
    * Keys are matched by exact class only, so a subclass of a registered model has no factory
    * unless registered itself. The map is static, plain and shared by all callers.
    */
   private static final Map<Class<?>, Class<?>> registry = new HashMap<>();

   static {

      registry.put(PluginData.class, PluginDataModelFactory.class);
      registry.put(PluginConfig.class, PluginConfigModelFactory.class);
      registry.put(HomeScope.class, HomeScopeModelFactory.class);
      registry.put(ObjectScopes.class, ObjectScopesModelFactory.class);
      registry.put(Definitions.class, DefinitionsModelFactory.class);
      registry.put(Requirements.class, RequirementsModelFactory.class);

   }

   /**
    * Method to register the respective ModelFactory implementation for the
    * provided class.
    * 
    * @param clazz
    *           Class for which ModelFactory implementation has to be
    *           registered.
    * @param factoryClass
    *           ModelFactory implementation for provided class.
    */
   public static void register(final Class<?> clazz,
         Class<?> factoryClass) {

      // Replaces any earlier entry for the same class, including the built-in ones. It does not
      // check that factoryClass implements ModelFactory; a mismatch shows up only in getFactory,
      // as the wrapped cast failure.
      registry.put(clazz, factoryClass);

   }

   /**
    * Method to get ModelFactory for the provided class.
    * 
    * @param clazz
    *           Class for which ModelFactory implementation is required.
    * @return ModelFactory for provided class
    * @throws ModelFactoryNotFoundException
    *           if no factory is registered or it cannot be instantiated
    */
   @SuppressWarnings("unchecked")
   public static <T> ModelFactory<T> getFactory(final Class<T> clazz)
         throws ModelFactoryNotFoundException {

      return (ModelFactory<T>) getFactoryFromRegistry(clazz);

   }

   /**
    * Helper API to retrieve the respective ModelFactory implementation for the
    * provided class.
    *
    * @param clazz
    *           Class for which ModelFactory implementation is required.
    * @return ModelFactory for provided class
    * @throws ModelFactoryNotFoundException
    *           if no factory is registered or it cannot be instantiated
    */
   private static ModelFactory<?> getFactoryFromRegistry(
         final Class<?> clazz) throws ModelFactoryNotFoundException {

      try {
         ModelFactory<?> modelFactoryInstance;

         if (registry.containsKey(clazz)) {

            final Class<?> factoryClass = registry.get(clazz);

            // Creates a new factory on every call. It needs an accessible no-argument constructor.
            modelFactoryInstance = (ModelFactory<?>) factoryClass.newInstance();

            return modelFactoryInstance;

         } else {

            throw new ModelFactoryNotFoundException(
                  String.format("ModelFactory not found for class %s", clazz));

         }
      } catch (Exception ex) {
         // The not-found exception thrown above is also caught here and rethrown with it as the
         // cause. Every failure reaches the caller as a ModelFactoryNotFoundException.
         throw new ModelFactoryNotFoundException(
               String.format("ModelFactory not found for class %s", clazz), ex);
      }
   }

}
