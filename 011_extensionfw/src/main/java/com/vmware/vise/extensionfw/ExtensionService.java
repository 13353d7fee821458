package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Loads extension information from plugins and manages the extensions
 * and extension points registered in the system.
 */
public interface ExtensionService {

   /**
    * Gets Java objects representing extensions associated to a given
    * extension point. May return null if none are found.
    *
    * @param extensionPointId           id of the extension point
    * @param context                    the context for the objects created
    *                                   for the extensions.
    * @param includeObjectsCollection   whether to return the objects or include them
    */
   public <T> List<T> getExtensionObjects(String extensionPointId,
         Map<String, Object> context, boolean includeObjectsCollection);

   /**
    * Gets Java objects representing the passed list of extensions.
    * May return null if none are found.
    *
    * @param extensions                 infos of the extensions
    * @param context                    the context for the objects created
    *                                   for the extensions.
    * @param includeObjectsCollection   whether to return the objects or include them
    */
   public <T> List<T> getExtensionObjects(List<ExtensionInfo> extensions,
          Map<String, Object> context, boolean includeObjectsCollection);

   /**
    * Gets Java object representing the given extension.
    * May return null.
    *
    * @param extensionInfo              info of the extension
    * @param context                    the context for the objects created
    *                                   for the extensions.
    * @param includeObjectsCollection   whether to return the objects or include them
    */
   public <T> T getExtensionObject(ExtensionInfo extensionInfo, Map<String, Object> context, boolean includeObjectsCollection);

   /**
    * Gets information about the given extension point.
    */
   public ExtensionPointInfo getExtensionPointInfo(String pointId) throws Exception;

   /**
    * Gets information about the given extension.
    */
   public ExtensionInfo getExtensionInfo(String extensionId) throws Exception;

   /**
    * Gets combined information about the given extension point and its extensions.
    *
    * @param pointId    id of the extension point
    * @return the information about the extension point
    */
   public CombinedExtensionPointInfo getCombinedInfoByPointId(String pointId)
         throws Exception;

   /**
    * Gets combined information about the given extensions and the
    * extension point they extend.
    *
    * @param extensionIds
    * @return the information for the extension point and the extensions that
    *           extend it.
    */
   public CombinedExtensionPointInfo getCombinedInfoByExtensionIds(String[] extensionIds)
         throws Exception;

    /**
     * Gets combined information about all the known extension points registered in the system.
     *
     * Returns only an array of CombinedExtensionPointInfo objects
     * @return the combined information about all the known extension points.
     */
   public CombinedExtensionPointInfo[] getAllCombinedExtensionPointInfos();

   /**
    * Gets information about all extensions that extend the given extension
    * point.
    */
   public ExtensionInfo[] getExtensionInfos(String pointId);

   /**
    * Gets information about the given plugin.
    */
   public PluginInfo getPluginInfo(IdVersionPair ref) throws Exception;

   /**
    * Gets information about all plugins.
    */
   public PluginInfo[] getPluginInfos() throws Exception;

   /**
    * Gets information about the given plugin package.
    */
    public PluginPackageInfo getPluginPackageInfo(IdVersionPair ref)
         throws Exception;

   /**
    * Gets information about all plugin packages. Only returns plugin
    * packages that are in an operational state; For all known plugin
    * packages, irrespective of if they are in operational state or not
    * use {@link #getAllKnownPluginPackageInfos} or
    * {@link #getDisabledPluginPackageInfos}.
    */
    public PluginPackageInfo[] getPluginPackageInfos() throws Exception;

   /**
    * Gets information about all known plugin packages.
    */
    public PluginPackageInfo[] getAllPluginPackageInfos() throws Exception;

   /**
    * Gets information about all known plugin packages.
    * Same as {@link #getAllPluginPackageInfos} with the exception that executors
    * should not be resolved (i.e. PluginPackageInfo.executor will not be set),
    * so more lightweight operation.
    */
    public PluginPackageInfo[] getAllKnownPluginPackageInfos() throws Exception;
   /**
    * Gets information about all disabled plugin packages.
    */
    public PluginPackageInfo[] getDisabledPluginPackageInfos() throws Exception;

   /**
    * Sets package states. A null value for a package state input will
    * delete the corresponding saved package state for a plugin package in the
    * persistent layer.
    * Executors that should be updated will be contacted and all specified +
    * preceding extensions will be updated.
    *
    * @param pkgStates new package states
    */
    public void setPackageStates(PluginPackageStateInfo[] pkgStates) throws Exception;

   /**
    * Gets the Java objects representations of the hosts of an extension point.
    *
    * @param extensionPointId
    *           the id of the extension point
    *
    * @return an array with the first dimension being the different hostings
    *         provided for the extension point specified (usually one, under
    *         the key "host"). For each hosting we have various extension
    *         instances.
    */
    public ExtensionInfo[][] getExtensionHosts(String extensionPointId) throws Exception;

   /**
    * Creates and registers new extensions that are defined on the given
    * plugin packages. Also creates and registers extension points defined
    * in those packages.
    *
    * At the end of this method, the following will have happened:
    * - context information for plugins will be retrieved and stored
    * - MANIFEST/OSGi-INF information for plugin packages will be retrieved
    * and stored
    * - OSGi information for plugin packages will be retrieved and stored
    * - The implementation libraries for each plugin package will be copied to
    * the tomcat CP and should be usable (unless some deployment problem
    * occurred)
    * - Any new URLss found in the plugins will be attached to the context
    * - The extensions will be ignored (not registered)
    *
    * @param packageRefs references to the plugin packages for which to create
    * and register new extensions. If null all plugin packages are processed.
    *
    * @return the packages for which processing is finished so client can pick
    *         up the extensions that have been processed. Does not return null
    *
    */
    public Set<IdVersionPair> addPluginPackages(PluginPackageInfo[] packageRefs) throws Exception;

   /**
    * Updates the object of a specific {@link ExtensionInfo}.
    *
    * @param extensionId
    *           The id of the extension whose object should be updated
    * @param updater
    *           Extension object updater which has a deserialized object as an
    *           input yet returns serialized object (xml).
    * @throws Exception
    *            if an error occurs during the update procedure
    */
    public void updateExtensionObject(String extensionId, Callable<String> updater) throws Exception;

   /**
    * Execute {@link #addPluginPackages(PluginPackageInfo[])} for all new
    * packages that are enabled (no need to call
    * {@link #addPluginPackages(PluginPackageInfo[])} load them.
    *
    * It is useful to call this method with a new class loader so that you don't
    * have to worry about classloader leaks (any resources used by the
    * deployment are unloaded when the CL is finalized).
    *
    * At the end of this method, the following will have happened:
    * - context information for plugins will be retrieved and stored
    * - MANIFEST/OSGi-INF information for plugin packages will be retrieved and
    * stored
    * - OSGi information for plugin packages will be retrieved and stored
    * - The implementation libraries for each plugin package will be copied to
    * the tomcat CP and should be usable (unless some deployment problem
    * occurred)
    * - Any new URLs found in the plugins will be attached to the context
    * - Extensions and their associated extension points will be loaded from
    * their definition xmls
    * - All new extensions will be added to the extension store and events will
    * be generated for their registration
    *
    * @return the packages for which processing is finished - includes the ones
    * that have been processed already + the ones we finished processing above
    * (or that have failed to process) Does not return null
    */
    public Set<IdVersionPair> deployNewPackages();

}
