/*
 * Exposes the extension framework through the ExtensionService interface by forwarding nearly
 * every call to the ExtensionManager singleton. The constructor hands that singleton its service
 * registry and class loader service. The two combined-info methods build a
 * CombinedExtensionPointInfo from a point and all of its extensions.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.CombinedExtensionPointInfo;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.extensionfw.PluginPackageStateInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.service.ClassLoaderService;
import com.vmware.vise.util.service.ServiceRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Default implementation of ExtensionService interface using ExtensionManager
 * e.g. ExtensionServiceImpl delegates calls to ExtensionManager
 */
public class ExtensionServiceImpl implements ExtensionService {

   /**
    * Every instance shares this one manager, so settings made through one instance are seen
    * through all of them.
    */
   private final ExtensionManager _em = ExtensionManager.getInstance();
   
   /**
    * Overwrites the registry and class loader service on the shared manager; a later instance
    * replaces what an earlier one set.
    */
   public ExtensionServiceImpl(ServiceRegistry serviceRegistry, ClassLoaderService classLoaderService) {
      _em.setServiceRegistry(serviceRegistry);
      _em.setClassLoaderService(classLoaderService);
   }

   public <T> List<T> getExtensionObjects(String extPointName,
         Map<String, Object> context, boolean deDuplicate) {
      return _em.getExtensionObjects(extPointName, context, deDuplicate);
   }

   public <T> List<T> getExtensionObjects(List<ExtensionInfo> extInfoList,
         Map<String, Object> context, boolean deDuplicate) {
      return _em.getExtensionObjects(extInfoList, context, deDuplicate);
   }

   public <T> T getExtensionObject(ExtensionInfo e, Map<String, Object> context,
         boolean resolveIcons) {
      return _em.getExtensionObject(e, context, resolveIcons);
   }

   public ExtensionPointInfo getExtensionPointInfo(String extPointId) {
      return _em.getExtensionPointInfo(extPointId);
   }

   public ExtensionInfo getExtensionInfo(String extensionId) {
      return _em.getExtensionInfo(extensionId);
   }

   public CombinedExtensionPointInfo[] getAllCombinedExtensionPointInfos() {
      return _em.getAllCombinedExtensionPointInfos();
   }

   public CombinedExtensionPointInfo getCombinedInfoByPointId(String pointId)
         throws Exception {
      // An unknown point id yields null rather than an empty combined info.
      ExtensionPointInfo pointInfo = getExtensionPointInfo(pointId);
      if (pointInfo == null) {
         return null;
      }
      // Both the point and its extensions are read from the manager at call time, each in its own
      // call.
      ExtensionInfo[] exts = getExtensionInfos(pointId);
      
      CombinedExtensionPointInfo combinedInfo = new CombinedExtensionPointInfo();
      combinedInfo.setPoint(pointInfo);
      combinedInfo.setExtensions(exts);
      
      return combinedInfo;
   }

   public CombinedExtensionPointInfo getCombinedInfoByExtensionIds(
         String[] extIds) throws Exception {
      // A null array yields null, as does an array in which no id resolves to an extension.
      if (extIds == null)
         return null;
      // get point id from the first valid extension
      String pointId = null;
      // Only the first id that resolves decides the point, and later ids are not checked; the
      // result lists every extension of that point, not just the ones passed in.
      for (String id : extIds) {
         ExtensionInfo extInfo = getExtensionInfo(id);
         if (extInfo != null) {
            // When an extension extends several points, only the first extended point id is used.
            pointId = extInfo.getExtendedPointIds()[0];
            break;
         }
      }
      if (pointId == null)
         return null;
      // Still returns null if that point id has no point info.
      return getCombinedInfoByPointId(pointId);
   }

   public ExtensionInfo[] getExtensionInfos(String extPntId) {
      return _em.getExtensionInfos(extPntId);
   }

   public PluginInfo getPluginInfo(IdVersionPair extPackageInfo)
         throws Exception {
      return _em.getPluginInfo(extPackageInfo);
   }

   public PluginInfo[] getPluginInfos() throws Exception {
      return _em.getPluginInfos();
   }

   public PluginPackageInfo getPluginPackageInfo(IdVersionPair pkgID)
         throws Exception {
      return _em.getPluginPackageInfo(pkgID);
   }

   public PluginPackageInfo[] getPluginPackageInfos() throws Exception {
      return _em.getPluginPackageInfos();
   }

   public void setPackageStates(PluginPackageStateInfo[] statesInfos)
         throws Exception {
      _em.setPackageStates(statesInfos);
   }

   public PluginPackageInfo[] getAllPluginPackageInfos() throws Exception {
      return _em.getAllPluginPackageInfos();
   }

   public PluginPackageInfo[] getAllKnownPluginPackageInfos() throws Exception {
      return _em.getAllKnownPluginPackageInfos();
   }

   public PluginPackageInfo[] getDisabledPluginPackageInfos() throws Exception {
      return _em.getDisabledPluginPackageInfos();
   }

   public ExtensionInfo[][] getExtensionHosts(String pointId) throws Exception {
      return _em.getExtensionHosts(pointId);
   }

   public Set<IdVersionPair> addPluginPackages(PluginPackageInfo[] pkgsInfos)
         throws Exception {
      return _em.addPluginPackages(pkgsInfos);
   }

   public void updateExtensionObject(String extensionId,
         Callable<String> callable) throws Exception {
      _em.updateExtensionObject(extensionId, callable);
   }
   
   public Set<IdVersionPair> deployNewPackages() {
      return _em.deployNewPackages();
   }

}
