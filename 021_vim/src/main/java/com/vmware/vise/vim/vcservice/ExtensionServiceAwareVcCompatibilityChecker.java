/*
 * Decides whether a single VC service, or every VC in a linked group, is compatible with the
 * client package registered in the extension service. Both verify methods read one snapshot of
 * that package, its comma-separated supported server versions and its version. They then run each
 * VC through the same ordered checks in doVerifyVcService. The snapshot is filled lazily and kept
 * only once the package is found, so until then the extension service is queried on every call,
 * and without a package every VC counts as compatible.
 */
package com.vmware.vise.vim.vcservice;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Default implementation for {@link LinkedVcGroupCompatibilityChecker}
 *
 */
@ThreadSafe
public class ExtensionServiceAwareVcCompatibilityChecker implements
      VcServiceCompatibilityChecker, LinkedVcGroupCompatibilityChecker {

   /**
    * Extension service instance
    */
   private final ExtensionService _extensionService;

   /**
    * Cache to store results from ExtensionService and avoid issuing repeated callbacks
    */
   private volatile LazyState _state;

   /**
    * Creates instance
    *
    * @param extensionService extension service instance
    */
   public ExtensionServiceAwareVcCompatibilityChecker(
         @Nonnull ExtensionService extensionService) {
      Preconditions.checkArgument(extensionService != null,
            "extensionService is null");
      _extensionService = extensionService;
   }

   public LinkedVcGroupCompatibilityResult verify(
         @Nonnull LinkedVcGroup linkedVcGroup) {
      Preconditions.checkArgument(linkedVcGroup != null,
            "linkedVcGroup is null");

      // The state is read once, so every VC in the group is judged against the same snapshot even
      // if another thread replaces the cached one meanwhile.
      LazyState state = getState();
      if (state.clientPackage == null) {
         // No client package information, assume compatibility
         return LinkedVcGroupCompatibilityResult.createCompatibleResult(linkedVcGroup);
      }

      // The list is created only when the first failure appears, so a fully compatible group
      // allocates no list.
      List<VcServiceCompatibilityResult> certainlyUnsupportedVcCompatibilityResults = null;
      Collection<VcService> vcServices = linkedVcGroup.getVcServices();
      for (VcService vcService : vcServices) {
         VcServiceCompatibilityResult vcCompatibilityResult = doVerifyVcService(
               state, vcService);
         if (vcCompatibilityResult.isCompatible() == false) {
            if (certainlyUnsupportedVcCompatibilityResults == null) {
               certainlyUnsupportedVcCompatibilityResults = 
               		new ArrayList<>(3);
            }
            certainlyUnsupportedVcCompatibilityResults.add(vcCompatibilityResult);
         }
      }

      // The failure kind compares counts: with 3 VCs and 1 failing the result is
      // SOME_UNSUPPORTED_VCS, and with all 3 failing it is ALL_VCS_UNSUPPORTED; the client version
      // from the snapshot is carried into the result.
      if (certainlyUnsupportedVcCompatibilityResults != null) {
         // there is at least one certainly unsupported VC
         LinkedVcGroupCompatibilityResult.LinkedVcGroupCompatibilityFailure certFailure =
        		    (certainlyUnsupportedVcCompatibilityResults.size() == vcServices.size() )
         		  ? LinkedVcGroupCompatibilityResult.LinkedVcGroupCompatibilityFailure.ALL_VCS_UNSUPPORTED
         		  : LinkedVcGroupCompatibilityResult.LinkedVcGroupCompatibilityFailure.SOME_UNSUPPORTED_VCS;

         return LinkedVcGroupCompatibilityResult.createIncompatibleResult(
               linkedVcGroup, certFailure,
               certainlyUnsupportedVcCompatibilityResults, state.vSphereClientVersion);
      }

      // all VCs are compatible
      return LinkedVcGroupCompatibilityResult.createCompatibleResult(linkedVcGroup);
   }

   @Override
   @Nonnull
   public VcServiceCompatibilityResult verify(
         @Nonnull VcService vcService) throws CompatibilityException {
      Preconditions.checkArgument(vcService != null,
            "vcService is null");
      // Each call obtains the snapshot again, either cached or freshly queried.
      return doVerifyVcService(getState(), vcService);
   }

   @Nonnull
   private VcServiceCompatibilityResult doVerifyVcService(
         @Nonnull LazyState state, @Nonnull VcService vcService) {
      // The checks run in a fixed order and the first failure wins: missing package, missing
      // supported versions, ESX host, missing version, then a version outside the supported list.
      if (state.clientPackage == null) {
         // No client package information, assume compatibility
         return VcServiceCompatibilityResult.createCompatibleResult(vcService);
      }

      if (state.supportedVcVersions == null
            || state.supportedVcVersions.length == 0) {
         // Supported VC versions missing
         return VcServiceCompatibilityResult
               .createIncompatibleResult(
                     vcService,
                     VcServiceCompatibilityResult.VcServiceCompatibilityFailure.SUPPORTED_VERSIONS_MISSING,
                     state.vSphereClientVersion);
      }

      // check the About.version info
      AboutInfo about = vcService.getServiceInstanceContent().about;

      // This runs before any version lookup, so an ESX host is rejected even when its version
      // appears in the supported list.
      if (VcServiceUtil.isEsxServer(about)) {
         return VcServiceCompatibilityResult.createIncompatibleResult(vcService,
               VcServiceCompatibilityResult.VcServiceCompatibilityFailure.ESX_HOSTS_ARE_NOT_SUPPORTED,
               state.vSphereClientVersion);
      }

      // Getting VC version
      String version = vcService.getServiceVersion();
      // The service's own version takes precedence, and About.version is used only when that is
      // null or empty.
      if (StringUtil.isNullOrEmpty(version)) {
         // fall back to About.version
         version = about.version;
      }

      if (StringUtil.isNullOrEmpty(version)) {
         // Version not available
         return VcServiceCompatibilityResult.createIncompatibleResult(vcService,
               VcServiceCompatibilityResult.VcServiceCompatibilityFailure.VERSION_NOT_AVAILABLE,
               state.vSphereClientVersion);
      }

      // The supported list holds the comma-separated entries from the package metadata, so a value
      // of "6.5,6.7" yields two entries; matching the VC version against them is left to
      // Version.isSupportedVersion.
      if (Version.isSupportedVersion(state.supportedVcVersions,
            version) == false) {
         // Unsupported VC
         return VcServiceCompatibilityResult.createIncompatibleResult(vcService,
               VcServiceCompatibilityResult.VcServiceCompatibilityFailure.UNSUPPORTED_VERSION,
               state.vSphereClientVersion);
      }

      return VcServiceCompatibilityResult.createCompatibleResult(vcService);
   }


   /**
    * Lazy initialization of cached information from ExtensionService.
    *
    * The state is cached only once the client package has been found;
    * until then the ExtensionService is queried on every call.
    */
   @Nonnull
   private LazyState getState() {
      // The volatile field is copied into a local, so the null check, the package check and the
      // return all see the same object.
      LazyState result = _state;
      if (result != null && result.clientPackage != null) {
         return result;
      }

      LazyState newState = new LazyState();

      // Get PluginPackageInfo for our client
      PluginPackageInfo clientPackage = CompatibilityUtil.getPluginPackageInfo(_extensionService);
      // This state is returned without being cached, so the next call queries the extension
      // service again, and its null package makes both verify paths report compatibility.
      if (clientPackage == null) {
         return newState;
      }
      newState.clientPackage = clientPackage;

      // Get supported server versions info
      newState.supportedVcVersions = CompatibilityUtil.getSupportedServerVersions(clientPackage);

      // Get the vSphere Client version
      newState.vSphereClientVersion = (clientPackage != null)
            ? clientPackage.getVersion()
            : null;

      // Storing to the volatile field publishes the fully built state to other threads. Concurrent
      // callers may each build and store their own copy, and the last write is the one kept.
      _state = newState;

      return newState;
   }


   /**
    * Container for cached information from ExtensionService
    */
   private static class LazyState {
      /**
       * Null means the client package was not found.
       */
      private PluginPackageInfo clientPackage;
      /**
       * This is null when the metadata lacks the supported-versions key or its value is empty,
       * which leads to SUPPORTED_VERSIONS_MISSING.
       */
      private String[] supportedVcVersions;
      /**
       * Passed into every incompatible result.
       */
      private String vSphereClientVersion;
   }
}
