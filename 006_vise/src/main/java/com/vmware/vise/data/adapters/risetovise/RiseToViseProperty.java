/*
 * Rewrites RISE property and relation names into their VISE form, using only string operations.
 * toViseRelation strips the inverse suffix from VMODL1 relations and then hands every relation to
 * toViseProperty. toViseProperty passes two special names through unchanged, rejects @moId and
 * turns @instanceUuid into serverGuid. Otherwise it splits the name with QualifiedProperty: names
 * from models under "com.vmware." keep their model and '/' paths, and all others become bare
 * dotted paths that are looked up in a static table of type-qualified rewrites. A trailing
 * "/length" is removed before either branch and added back in that branch's own form, and the
 * class keeps no mutable state.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.google.common.collect.ImmutableMap;
import com.vmware.cis.data.internal.util.QualifiedProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Converts RISE properties and relations into VISE properties and relations. The following conversions are supported:
 * VMODL1 regular properties, foreign keys, VMODL2 properties, VMODL1 inverse foreign keys and @instanceUuid (mapped to
 * serverGuid). VMODL2 inverse foreign keys and @moId are not supported. Array lengths ("/length") are represented by
 * the suffix "/_length" for VMODL2 properties and "._length" for VMODL1 properties.
 */
final class RiseToViseProperty {
   /**
    * Marks a relation as an inverse foreign key. It is matched only at the end of the full
    * relation string, and toViseRelation removes it from VMODL1 relations before converting them.
    */
   public static final String INVERSE_SUFFIX = "/@deprecatedInverse";

   /**
    * Tested with endsWith on the whole unparsed name, so any name ending in it is rejected,
    * whatever its model or path.
    */
   private static final String MOID_SUFFIX = "@moId";
   private static final String PROPERTY_SERVER_GUID = "serverGuid";
   /**
    * Array-length marker on RISE names; it is recognised and removed only when it is the last part
    * of the simple property.
    */
   private static final String CORE_API_PROPERTY_LENGTH_SUFFIX = "/length";
   /**
    * Appended to VMODL2 simple properties, which keep their '/' path style, so "items/length"
    * becomes "items/_length".
    */
   private static final String CORE_API_PROPERTY_LENGTH_SUFFIX_VAPI_REPLACEMENT = "/_length";
   /**
    * Appended to VMODL1 paths after the type-hint lookup, so "a/b/length" becomes "a.b._length",
    * or the type-qualified form of "a.b" followed by "._length".
    */
   private static final String CORE_API_PROPERTY_LENGTH_SUFFIX_VMODL_REPLACEMENT = "._length";
   /**
    * Replaces every '/' in a VMODL1 simple property, because the keys of the type-hint table are
    * dotted paths.
    */
   private static final char VISE_API_VMODL1_PROPERTY_PATH_SEPARATOR = '.';
   /**
    * A resource model starting with this prefix selects the VMODL2 branch in toViseProperty; in
    * toViseRelation the same prefix is tested on the whole relation string instead.
    */
   private static final String VMWARE_PKG_PREFIX = "com.vmware.";
   /**
    * Static and immutable, so all instances share it; it is read only by typifyVmodl1Property and
    * only for names outside the "com.vmware." models.
    */
   private static final Map<String, String> _typeHintedByRegularProperty = getTypeHintedByRegularProperty();

   /**
    * Converts a RISE property into the corresponding VISE property.
    */
   public String toViseProperty(String riseProperty) {
      // Checked only when assertions are enabled; with them off, a null fails both equals checks
      // and then throws NullPointerException at the endsWith call.
      assert riseProperty != null;
      // The two special names are returned before any parsing, so they never reach the @moId check
      // or QualifiedProperty.
      if ("@modelKey".equals(riseProperty)) {
         return riseProperty;
      }
      if ("@type".equals(riseProperty)) {
         return riseProperty;
      }
      // Checked on the raw string before parsing, so an @moId name fails with
      // UnsupportedOperationException instead of being rewritten.
      if (riseProperty.endsWith(MOID_SUFFIX)) {
         throw new UnsupportedOperationException("Support for @moId is not yet implemented");
      }
      QualifiedProperty riseQualifiedProperty = QualifiedProperty.forQualifiedName(riseProperty);
      // Compared with the whole simple property, so @instanceUuid under any resource model becomes
      // serverGuid; this check runs before "/length" is stripped.
      if ("@instanceUuid".equals(riseQualifiedProperty.getSimpleProperty())) {
         return PROPERTY_SERVER_GUID;
      }
      // Remembers that a length was requested, so the marker can be removed now and added back in
      // the branch-specific form at the end.
      boolean hasArraySuffix = false;
      String riseSimpleProperty = riseQualifiedProperty.getSimpleProperty();
      if (riseSimpleProperty.endsWith(CORE_API_PROPERTY_LENGTH_SUFFIX)) {
         // removeEnd drops only the trailing marker, so "disks/length" becomes "disks" and a
         // "/length" earlier in the path is left alone.
         riseSimpleProperty =
            StringUtils.removeEnd(riseSimpleProperty, CORE_API_PROPERTY_LENGTH_SUFFIX);
         hasArraySuffix = true;
      }
      // VMODL2 branch: the '/' separators are kept, the resource model is carried into the result,
      // and no type-hint lookup is applied.
      if (riseQualifiedProperty.getResourceModel().startsWith(VMWARE_PKG_PREFIX)) {
         if (hasArraySuffix) {
            riseSimpleProperty += CORE_API_PROPERTY_LENGTH_SUFFIX_VAPI_REPLACEMENT;
         }
         // The result is rebuilt from the original resource model and the rewritten simple
         // property, so only the simple part differs from the input.
         QualifiedProperty viseQualifiedProperty = QualifiedProperty.forModelAndSimpleProperty(
            riseQualifiedProperty.getResourceModel(),
            riseSimpleProperty);
         return viseQualifiedProperty.toString();
      }
      // VMODL1 branch: the resource model is dropped and only the dotted path is returned. For
      // example, "config/maxMtu" becomes "config.maxMtu", which the table turns into
      // "config[@type='VMwareDVSConfigInfo'].maxMtu".
      String vmodl1QualifiedProperty = typifyVmodl1Property(riseSimpleProperty.
         replace('/', VISE_API_VMODL1_PROPERTY_PATH_SEPARATOR));
      // The length marker is added after the lookup because no table key carries it;
      // "config/pvlanConfig/length" yields
      // "config[@type='VMwareDVSConfigInfo'].pvlanConfig._length".
      if (hasArraySuffix) {
         return vmodl1QualifiedProperty + CORE_API_PROPERTY_LENGTH_SUFFIX_VMODL_REPLACEMENT;
      }
      // Without a length marker, the result is the dotted path, type-qualified if the table lists
      // it, with no resource model.
      return vmodl1QualifiedProperty;
   }

   /**
    * Converts a RISE relation into the corresponding VISE relation.
    */
   public String toViseRelation(String riseRelation) {
      // With assertions off, a null fails with NullPointerException inside isInverseRelation.
      assert riseRelation != null;

      // Working copy that may lose its suffix; riseRelation stays intact for the exception
      // message.
      String viseRelation = riseRelation;
      if (isInverseRelation(viseRelation)) {
         // The prefix is tested on the whole relation string, not on a parsed resource model, so a
         // VMODL2 inverse relation is rejected before any parsing.
         if (viseRelation.startsWith(VMWARE_PKG_PREFIX)) {
            throw new UnsupportedOperationException("Inverse VMODL2 foreign keys are not supported: "
                                                       + riseRelation);
         }
         // A VMODL1 inverse relation maps to the same VISE relation, so the inverse suffix is dropped.
         viseRelation = StringUtils.removeEnd(viseRelation, INVERSE_SUFFIX);
      }
      // Non-inverse relations and stripped VMODL1 inverse relations follow the property rules, so
      // a relation ending in @moId still throws there, and an @instanceUuid simple property still
      // becomes serverGuid.
      return toViseProperty(viseRelation);
   }

   /**
    * Reports only whether the name ends with INVERSE_SUFFIX and checks nothing else, such as the
    * model. toViseRelation uses it to choose the inverse handling.
    */
   public boolean isInverseRelation(String riseRelation) {
      assert riseRelation != null;
      return riseRelation.endsWith(INVERSE_SUFFIX);
   }

   /**
    * Exact-match lookup: a listed dotted path returns its type-qualified form, and any other path,
    * including a prefix or an extension of a listed one such as "config.maxMtu.x", is returned
    * unchanged.
    */
   private String typifyVmodl1Property(String vmodl1Property) {
      String typeHintedProperty = _typeHintedByRegularProperty.get(vmodl1Property);
      if (typeHintedProperty != null) {
         return typeHintedProperty;
      }
      return vmodl1Property;
   }

   private static Map<String, String> getTypeHintedByRegularProperty() {
      // Keys that share a prefix, such as "capability.featuresSupported.lacpCapability" and its
      // ".lacpSupported" child, each need their own entry because the lookup never matches part of
      // a path. Sibling keys can also get different qualifiers: "config.ftInfo.secondaries" and
      // "config.ftInfo.primaryVM" name different types, and the summary.admissionControlInfo
      // entries qualify different segments.
      return ImmutableMap.<String, String>builder()
            .put("capability.featuresSupported.healthCheckCapability.teamingSupported", "capability.featuresSupported.healthCheckCapability[@type='VMwareDVSHealthCheckCapability'].teamingSupported")
            .put("capability.featuresSupported.healthCheckCapability.vlanMtuSupported", "capability.featuresSupported.healthCheckCapability[@type='VMwareDVSHealthCheckCapability'].vlanMtuSupported")
            .put("capability.featuresSupported.ipfixCapability", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].ipfixCapability")
            .put("capability.featuresSupported.ipfixSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].ipfixSupported")
            .put("capability.featuresSupported.lacpCapability", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].lacpCapability")
            .put("capability.featuresSupported.lacpCapability.lacpSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].lacpCapability.lacpSupported")
            .put("capability.featuresSupported.lacpCapability.multiLacpGroupSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].lacpCapability.multiLacpGroupSupported")
            .put("capability.featuresSupported.lldpSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].lldpSupported")
            .put("capability.featuresSupported.multicastSnoopingSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].multicastSnoopingSupported")
            .put("capability.featuresSupported.vspanCapability", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].vspanCapability")
            .put("capability.featuresSupported.vspanSupported", "capability.featuresSupported[@type='VMwareDVSFeatureCapability'].vspanSupported")
            .put("capability.networkReservationSupported", "capability[@type='OpaqueNetworkCapability'].networkReservationSupported")
            .put("config.defaultPortConfig.lacpPolicy.enable.value", "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.enable.value")
            .put("config.defaultPortConfig.lacpPolicy.mode.value", "config.defaultPortConfig[@type='VMwareDVSPortSetting'].lacpPolicy.mode.value")
            .put("config.defaultPortConfig.uplinkTeamingPolicy", "config.defaultPortConfig[@type='VMwareDVSPortSetting'].uplinkTeamingPolicy")
            .put("config.defaultPortConfig.uplinkTeamingPolicy.uplinkPortOrder", "config.defaultPortConfig[@type='VMwareDVSPortSetting'].uplinkTeamingPolicy.uplinkPortOrder")
            .put("config.defaultPortConfig.vlan", "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan")
            .put("config.ftInfo.secondaries", "config.ftInfo[@type='FaultTolerancePrimaryConfigInfo'].secondaries")
            .put("config.ftInfo.primaryVM", "config.ftInfo[@type='FaultToleranceSecondaryConfigInfo'].primaryVM")
            .put("config.policy.uplinkTeamingOverrideAllowed", "config.policy[@type='VMwareDVSPortgroupPolicy'].uplinkTeamingOverrideAllowed")
            .put("config.applyProfile.profileVersion", "config[@type='HostProfileConfigInfo'].applyProfile.profileVersion")
            .put("config.defaultProxySwitchMaxNumPorts", "config[@type='VMwareDVSConfigInfo'].defaultProxySwitchMaxNumPorts")
            .put("config.lacpApiVersion", "config[@type='VMwareDVSConfigInfo'].lacpApiVersion")
            .put("config.lacpGroupConfig", "config[@type='VMwareDVSConfigInfo'].lacpGroupConfig")
            .put("config.linkDiscoveryProtocolConfig", "config[@type='VMwareDVSConfigInfo'].linkDiscoveryProtocolConfig")
            .put("config.maxMtu", "config[@type='VMwareDVSConfigInfo'].maxMtu")
            .put("config.multicastFilteringMode", "config[@type='VMwareDVSConfigInfo'].multicastFilteringMode")
            .put("config.pvlanConfig", "config[@type='VMwareDVSConfigInfo'].pvlanConfig")
            .put("config.vspanSession", "config[@type='VMwareDVSConfigInfo'].vspanSession")
            .put("config.ipfixConfig", "config[@type='VMwareDVSConfigInfo'].ipfixConfig")
            .put("config.uplinkPortPolicy.uplinkPortName", "config.uplinkPortPolicy[@type='DVSNameArrayUplinkPortPolicy'].uplinkPortName")
            .put("configurationEx.dasConfig.admissionControlEnabled", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlEnabled")
            .put("configurationEx.dasConfig.admissionControlPolicy", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy")
            .put("configurationEx.dasConfig.admissionControlPolicy.autoComputePercentages", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy.autoComputePercentages")
            .put("configurationEx.dasConfig.admissionControlPolicy.resourceReductionToToleratePercent", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy.resourceReductionToToleratePercent")
            .put("configurationEx.dasConfig.admissionControlPolicy.failoverHosts", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverHostAdmissionControlPolicy'].failoverHosts")
            .put("configurationEx.dasConfig.admissionControlPolicy.failoverLevel", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverLevelAdmissionControlPolicy'].failoverLevel")
            .put("configurationEx.dasConfig.admissionControlPolicy.slotPolicy", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverLevelAdmissionControlPolicy'].slotPolicy")
            .put("configurationEx.dasConfig.admissionControlPolicy.slotPolicy.cpu", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverLevelAdmissionControlPolicy'].slotPolicy[@type='ClusterFixedSizeSlotPolicy'].cpu")
            .put("configurationEx.dasConfig.admissionControlPolicy.slotPolicy.memory", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverLevelAdmissionControlPolicy'].slotPolicy[@type='ClusterFixedSizeSlotPolicy'].memory")
            .put("configurationEx.dasConfig.admissionControlPolicy.cpuFailoverResourcesPercent", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverResourcesAdmissionControlPolicy'].cpuFailoverResourcesPercent")
            .put("configurationEx.dasConfig.admissionControlPolicy.memoryFailoverResourcesPercent", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.admissionControlPolicy[@type='ClusterFailoverResourcesAdmissionControlPolicy'].memoryFailoverResourcesPercent")
            .put("configurationEx.dasConfig.defaultVmSettings", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings")
            .put("configurationEx.dasConfig.defaultVmSettings.isolationResponse", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.isolationResponse")
            .put("configurationEx.dasConfig.defaultVmSettings.restartPriority", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.restartPriority")
            .put("configurationEx.dasConfig.defaultVmSettings.restartPriorityTimeout", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.restartPriorityTimeout")
            .put("configurationEx.dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmReactionOnAPDCleared", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmReactionOnAPDCleared")
            .put("configurationEx.dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmStorageProtectionForAPD", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmStorageProtectionForAPD")
            .put("configurationEx.dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmStorageProtectionForPDL", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmStorageProtectionForPDL")
            .put("configurationEx.dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmTerminateDelayForAPDSec", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmComponentProtectionSettings.vmTerminateDelayForAPDSec")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.enabled", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.enabled")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.failureInterval", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.failureInterval")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.maxFailures", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.maxFailures")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.maxFailureWindow", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.maxFailureWindow")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.minUpTime", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.minUpTime")
            .put("configurationEx.dasConfig.defaultVmSettings.vmToolsMonitoringSettings.vmMonitoring", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.defaultVmSettings.vmToolsMonitoringSettings.vmMonitoring")
            .put("configurationEx.dasConfig.enabled", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.enabled")
            .put("configurationEx.dasConfig.hBDatastoreCandidatePolicy", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.hBDatastoreCandidatePolicy")
            .put("configurationEx.dasConfig.heartbeatDatastore", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.heartbeatDatastore")
            .put("configurationEx.dasConfig.hostMonitoring", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.hostMonitoring")
            .put("configurationEx.dasConfig.option", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.option")
            .put("configurationEx.dasConfig.vmComponentProtecting", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.vmComponentProtecting")
            .put("configurationEx.dasConfig.vmMonitoring", "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.vmMonitoring")
            .put("configurationEx.dasVmConfig", "configurationEx[@type='ClusterConfigInfoEx'].dasVmConfig")
            .put("configurationEx.dasVmConfig.key", "configurationEx[@type='ClusterConfigInfoEx'].dasVmConfig.key")
            .put("configurationEx.dpmConfigInfo.defaultDpmBehavior", "configurationEx[@type='ClusterConfigInfoEx'].dpmConfigInfo.defaultDpmBehavior")
            .put("configurationEx.dpmConfigInfo.enabled", "configurationEx[@type='ClusterConfigInfoEx'].dpmConfigInfo.enabled")
            .put("configurationEx.dpmConfigInfo.hostPowerActionRate", "configurationEx[@type='ClusterConfigInfoEx'].dpmConfigInfo.hostPowerActionRate")
            .put("configurationEx.dpmHostConfig", "configurationEx[@type='ClusterConfigInfoEx'].dpmHostConfig")
            .put("configurationEx.drsConfig.defaultVmBehavior", "configurationEx[@type='ClusterConfigInfoEx'].drsConfig.defaultVmBehavior")
            .put("configurationEx.drsConfig.enabled", "configurationEx[@type='ClusterConfigInfoEx'].drsConfig.enabled")
            .put("configurationEx.drsConfig.enableVmBehaviorOverrides", "configurationEx[@type='ClusterConfigInfoEx'].drsConfig.enableVmBehaviorOverrides")
            .put("configurationEx.drsConfig.option", "configurationEx[@type='ClusterConfigInfoEx'].drsConfig.option")
            .put("configurationEx.drsConfig.vmotionRate", "configurationEx[@type='ClusterConfigInfoEx'].drsConfig.vmotionRate")
            .put("configurationEx.drsVmConfig", "configurationEx[@type='ClusterConfigInfoEx'].drsVmConfig")
            .put("configurationEx.drsVmConfig.key", "configurationEx[@type='ClusterConfigInfoEx'].drsVmConfig.key")
            .put("configurationEx.group", "configurationEx[@type='ClusterConfigInfoEx'].group")
            .put("configurationEx.infraUpdateHaConfig.behavior", "configurationEx[@type='ClusterConfigInfoEx'].infraUpdateHaConfig.behavior")
            .put("configurationEx.infraUpdateHaConfig.enabled", "configurationEx[@type='ClusterConfigInfoEx'].infraUpdateHaConfig.enabled")
            .put("configurationEx.infraUpdateHaConfig.moderateRemediation", "configurationEx[@type='ClusterConfigInfoEx'].infraUpdateHaConfig.moderateRemediation")
            .put("configurationEx.infraUpdateHaConfig.providers", "configurationEx[@type='ClusterConfigInfoEx'].infraUpdateHaConfig.providers")
            .put("configurationEx.infraUpdateHaConfig.severeRemediation", "configurationEx[@type='ClusterConfigInfoEx'].infraUpdateHaConfig.severeRemediation")
            .put("configurationEx.orchestration.defaultVmReadiness.postReadyDelay", "configurationEx[@type='ClusterConfigInfoEx'].orchestration.defaultVmReadiness.postReadyDelay")
            .put("configurationEx.orchestration.defaultVmReadiness.readyCondition", "configurationEx[@type='ClusterConfigInfoEx'].orchestration.defaultVmReadiness.readyCondition")
            .put("configurationEx.proactiveDrsConfig.enabled", "configurationEx[@type='ClusterConfigInfoEx'].proactiveDrsConfig.enabled")
            .put("configurationEx.rule", "configurationEx[@type='ClusterConfigInfoEx'].rule")
            .put("configurationEx.vmOrchestration", "configurationEx[@type='ClusterConfigInfoEx'].vmOrchestration")
            .put("configurationEx.vmSwapPlacement", "configurationEx[@type='ClusterConfigInfoEx'].vmSwapPlacement")
            .put("configurationEx.vsanConfigInfo.enabled", "configurationEx[@type='ClusterConfigInfoEx'].vsanConfigInfo.enabled")
            .put("info.nas.remoteHost", "info[@type='NasDatastoreInfo'].nas.remoteHost")
            .put("info.nas.remoteHostNames", "info[@type='NasDatastoreInfo'].nas.remoteHostNames")
            .put("info.nas.remotePath", "info[@type='NasDatastoreInfo'].nas.remotePath")
            .put("info.nas.type", "info[@type='NasDatastoreInfo'].nas.type")
            .put("info.vmfs.uuid", "info[@type='VmfsDatastoreInfo'].vmfs.uuid")
            .put("summary.admissionControlInfo.currentCpuFailoverResourcesPercent", "summary.admissionControlInfo[@type='ClusterFailoverResourcesAdmissionControlInfo'].currentCpuFailoverResourcesPercent")
            .put("summary.admissionControlInfo.currentMemoryFailoverResourcesPercent", "summary.admissionControlInfo[@type='ClusterFailoverResourcesAdmissionControlInfo'].currentMemoryFailoverResourcesPercent")
            .put("summary.admissionControlInfo.currentFailoverLevel", "summary[@type='ClusterComputeResourceSummary'].admissionControlInfo[@type='ClusterFailoverLevelAdmissionControlInfo'].currentFailoverLevel")
            .put("summary.currentEVCModeKey", "summary[@type='ClusterComputeResourceSummary'].currentEVCModeKey")
            .put("summary.numEffectiveHosts", "summary[@type='ClusterComputeResourceSummary'].numEffectiveHosts")
            .put("summary.numVmotions", "summary[@type='ClusterComputeResourceSummary'].numVmotions")
            .put("summary.usageSummary.totalCpuCapacityMhz", "summary[@type='ClusterComputeResourceSummary'].usageSummary.totalCpuCapacityMhz")
            .put("summary.usageSummary.totalMemCapacityMB", "summary[@type='ClusterComputeResourceSummary'].usageSummary.totalMemCapacityMB")
            .put("summary.currentBalance", "summary[@type='ClusterComputeResourceSummary'].currentBalance")
            .put("summary.targetBalance", "summary[@type='ClusterComputeResourceSummary'].targetBalance")
            .put("summary.opaqueNetworkId", "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId")
            .put("summary.opaqueNetworkType", "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType")
            .build();
   }
}
