/*
 * Keeps plugin package enabled states as a single string in the persistence service and caches the
 * parsed array in the session. getPackageStates checks the session first, then loads the stored
 * string under a fixed key, parses it and caches the result, even when the result is empty.
 * setPackageStates merges the incoming states into the stored list by package reference, then
 * writes the session cache before writing the persistence service.
 */
package com.vmware.vise.vim.extension.persistence;

import com.vmware.vise.extensionfw.ExtensionPersistenceProvider;
import com.vmware.vise.extensionfw.PluginPackageStateInfo;
import com.vmware.vise.store.GroupPermission;
import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.Permission;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.UserData;
import com.vmware.vise.store.UserDataMetadata;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main implementation of {@link ExtensionPersistenceProvider}.
 * Stores the plugin package states in the persistence service and
 * caches them in the session.
 */
public class ExtensionPersistenceProviderImpl implements ExtensionPersistenceProvider {

   private final PersistenceService _persistenceService;

   /**
    * Serves both as the query id for reads and as the metadata uid for writes, so reads and writes
    * address the same stored record.
    */
   private static final String PACKAGE_STATES = "client.package.states";
   private static final String SESSION_PACKAGES_STATES = "pluginPackageStates";

   public ExtensionPersistenceProviderImpl(PersistenceService persistenceService) {
      ValidationUtil.paramsNotNull(persistenceService);
      this._persistenceService = persistenceService;
   }

   @Override
   public PluginPackageStateInfo[] getPackageStates() throws Exception {
      // After the first read in a session, later calls return this cached array without querying
      // the persistence service.
      PluginPackageStateInfo[] pkgStates =
            (PluginPackageStateInfo[]) SessionUtil.getData(SESSION_PACKAGES_STATES);
      if (pkgStates != null) {
         return pkgStates;
      }

      final String queryId = getQueryId();
      final OperationResult opResult =
            _persistenceService.getUserData(queryId, null, null);

      // A null result, or a result that is not a UserData, leaves pkgStates null and falls through
      // to the empty array.
      if (opResult != null && opResult.result instanceof UserData) {
         final UserData userData = (UserData) opResult.result;
         pkgStates = deserializePackageInfo((String) userData.value);
      }

      // The empty array is cached as well, so a missing record is not queried again on each call
      // in the session.
      if (pkgStates == null) {
         pkgStates = new PluginPackageStateInfo[0];
      }

      SessionUtil.setData(SESSION_PACKAGES_STATES, pkgStates, false);
      return pkgStates;
   }

   @Override
   public void setPackageStates(PluginPackageStateInfo[] pluginPackageStates) throws Exception {
      if (pluginPackageStates == null) {
         return;
      }

      // The list wraps the same instances as the cached array, so processPackage changes the
      // states of cached objects directly before the session cache is reset below.
      PluginPackageStateInfo[] storedPackageStates = getPackageStates();
      List<PluginPackageStateInfo> packageList = null;
      if (storedPackageStates != null) {
         packageList = new ArrayList<>(Arrays.asList(storedPackageStates));
      }

      if (packageList == null) {
         packageList = new ArrayList<>();
      }

      // Duplicates in the input collapse: if the input holds package p with state true and then p
      // again with state false, the second match updates the first entry, leaving one entry with
      // state false.
      for (PluginPackageStateInfo pkg : pluginPackageStates) {
         processPackage(pkg, packageList);
      }

      final UserData userData = new UserData();
      userData.metadata = new UserDataMetadata();
      userData.metadata.uid = getQueryId();

      Permission permission = new GroupPermission();
      userData.sharedPermissions = new Permission[] {
            permission
      };
      PluginPackageStateInfo[] pks = packageList
            .toArray(new PluginPackageStateInfo[0]);
      userData.value = serializePackageInfo(pks);

      // Update the session cache of the plugin states.
      SessionUtil.setData(SESSION_PACKAGES_STATES, pks);

      // Update the persistence service with the new value.
      _persistenceService.setUserData(userData, false, null);
   }

   /**
    * Linear search by package reference equality. A match only takes the new state, so the stored
    * object stays in the list; with no match the incoming object is appended as is.
    */
   private void processPackage(PluginPackageStateInfo pkg, List<PluginPackageStateInfo> packageList) {
      boolean packageProcessed = false;
      for (PluginPackageStateInfo storedPkg : packageList) {
         if (pkg.getPackageRef().equals(storedPkg.getPackageRef())) {
            storedPkg.setState(pkg.getState());
            packageProcessed = true;
            break;
         }
      }
      if (!packageProcessed) {
         packageList.add(pkg);
      }
   }

   private String getQueryId() {
      return PACKAGE_STATES;
   }

   /**
    * Entries become id:version:state joined by commas, for example "a:1:true,b:2:false". The
    * trailing comma is removed, and an empty array gives an empty string.
    */
   private String serializePackageInfo(PluginPackageStateInfo[] pluginPackageInfos) {
      StringBuilder stringBuilder = new StringBuilder();
      for (PluginPackageStateInfo entry : pluginPackageInfos) {
         stringBuilder.append(entry.getPackageRef().getId() + ":"
               + entry.getPackageRef().getVersion() + ":" + entry.getState());
         stringBuilder.append(",");
      }
      if (stringBuilder.length() > 0) {
         stringBuilder.deleteCharAt(stringBuilder.length() - 1);
      }
      return stringBuilder.toString();
   }

   /**
    * Reverses serializePackageInfo. Empty pieces are skipped, so an empty string yields an empty
    * array. For "a:1:true", the id is a, the version is 1 and the state is true; any state text
    * other than "true", in any letter case, parses to false.
    */
   private PluginPackageStateInfo[] deserializePackageInfo(String pluginData) {
      String[] pluginSettings = pluginData.split(",");
      List<PluginPackageStateInfo> list = new ArrayList<>();

      for (String data : pluginSettings) {
         if (data.isEmpty()) {
            continue;
         }
         String[] pkg = data.split(":");
         IdVersionPair packageData = new IdVersionPair(pkg[0], pkg[1]);
         PluginPackageStateInfo pluginPkg = new PluginPackageStateInfo();
         pluginPkg.setPackageRef(packageData);
         pluginPkg.setState(Boolean.parseBoolean(pkg[2]));
         list.add(pluginPkg);
      }

      return list.toArray(new PluginPackageStateInfo[0]);
   }
}
