package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Preconditions;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Capsules the result of a compatibility check i.e. whether VC service's version is
 * compatible with the current plugin. For an {@link Incompatible} result a
 * localized error message describing the failure can be obtained.
 */
@Immutable
public abstract class VcServiceCompatibilityResult {

   protected final VcService _vcService;

   /**
    * The constructor is private, so Compatible and Incompatible are the only subclasses. Every
    * result is one of these two variants.
    */
   private VcServiceCompatibilityResult(@Nonnull VcService vcService) {
      Preconditions.checkArgument(vcService != null, "vcService is null");
      _vcService = vcService;
   }

   /**
    * Create a "compatible" result for the given {@link VcService}.
    *
    * @param vcService Service for which the "compatible" result will be created
    */
   public static VcServiceCompatibilityResult createCompatibleResult(
                                                     @Nonnull VcService vcService) {
      return new Compatible(vcService);
   }

   /**
    * Create an "incompatible" result for the given {@link VcService}.
    *
    * @param vcService VC service for which the "incompatible" result will be created
    * @param compatibilityFailure cause of incompatibility
    * @param vSphereClientVersion version of the client from which this compatibility
    *                             check is performed; used in the error message; can
    *                             be <code>null</code>
    */
   public static VcServiceCompatibilityResult createIncompatibleResult(
                                          @Nonnull VcService vcService,
                                          @Nonnull VcServiceCompatibilityFailure
                                                compatibilityFailure,
                                          @Nullable String vSphereClientVersion) {
      // A null failure is rejected here, before construction. Incompatible checks it again, so
      // every path into that class rejects null.
      Preconditions.checkArgument(compatibilityFailure != null,
               "compatibilityFailure is null");
      return new Incompatible(vcService, compatibilityFailure,
               vSphereClientVersion);
   }

   /**
    * Get the VC service for which this result is
    */
   @Nonnull
   public VcService getVcService() {
      return _vcService;
   }

   /**
    * Determine whether this service is compatible with the current plugin.
    */
   public abstract boolean isCompatible();

   /**
    * Get the compatibility failure.
    *
    * @return compatibility failure in case of incompatibility; {@code null}
    *         otherwise
    */
   @Nullable
   public abstract VcServiceCompatibilityFailure getFailure();

   /**
    * Get the localized error message describing the reason for incompatible result.
    * {@code null} for other cases.
    */
   @Nullable
   public abstract String getLocalizedErrorMessage();

   private static class Compatible extends VcServiceCompatibilityResult {

      public Compatible(@Nonnull VcService vcService) {
         super(vcService);
      }

      @Override
      public boolean isCompatible() {
         return true;
      }

      @Nullable
      @Override
      public VcServiceCompatibilityFailure getFailure() {
         return null;
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         return null;
      }

   }

   private static class Incompatible extends VcServiceCompatibilityResult {

      private final VcServiceCompatibilityFailure _compatibilityFailure;
      private final String _vSphereClientVersion;

      public Incompatible(@Nonnull VcService vcService,
                          @Nonnull VcServiceCompatibilityFailure compatibilityFailure,
                          @Nullable String vSphereClientVersion) {
         super(vcService);
         Preconditions.checkArgument(compatibilityFailure != null,
                                     "compatibilityFailure is null");
         _compatibilityFailure = compatibilityFailure;
         _vSphereClientVersion = vSphereClientVersion;
      }

      @Override
      public boolean isCompatible() {
         return false;
      }

      @Nullable
      @Override
      public VcServiceCompatibilityFailure getFailure() {
         return _compatibilityFailure;
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         // The message is built again on each call by the failure constant's own override. The
         // client version passed on may be null.
         return _compatibilityFailure.
                  getLocalizedErrorMessage(_vcService, _vSphereClientVersion);
      }
   }

   /**
    * Each constant supplies its own getLocalizedErrorMessage, so a new constant must implement it.
    * The order of its format arguments must match the placeholders in the localized string for its
    * key.
    */
   public enum VcServiceCompatibilityFailure {

      SUPPORTED_VERSIONS_MISSING() {
         @Override
         public String getLocalizedErrorMessage(@Nonnull VcService vcService,
                                                @Nullable String vSphereClientVersion) {
            return I18nUtil.getLocalizedString(
                     "vcService.supportedVersionsMissing");
         }
      },

      ESX_HOSTS_ARE_NOT_SUPPORTED() {
         @Override
         public String getLocalizedErrorMessage(@Nonnull VcService vcService,
                                                @Nullable String vSphereClientVersion) {
            // The argument order is client name, client version (empty when absent), then the host
            // taken from the service URL.
            return String.format(I18nUtil.getLocalizedString(
                     "vcService.esxHostsAreNotSupported"),
                     MixedUtil.CLIENT_NAME,
                     sanitizeClientVersion(vSphereClientVersion),
                     getHostName(vcService.getServiceUrl()));
         }
      },

      VERSION_NOT_AVAILABLE() {
         @Override
         public String getLocalizedErrorMessage(@Nonnull VcService vcService,
                                                @Nullable String vSphereClientVersion) {
            return String.format(I18nUtil.getLocalizedString(
                     "vcService.vcVersionNotAvailable"),
                     getHostName(vcService.getServiceUrl()));
         }
      },

      UNSUPPORTED_VERSION() {
         @Override
         public String getLocalizedErrorMessage(@Nonnull VcService vcService,
                                                @Nullable String vSphereClientVersion) {
            // Unlike the other messages, the host comes first here, then the service version.
            return String.format(I18nUtil.getLocalizedString(
                     "vcService.vcVersionUnsupported"),
                     getHostName(vcService.getServiceUrl()),
                     vcService.getServiceVersion());
         }
      },
      ;

      /**
       * Get the localized error message that describes the reason why this
       * version is incompatible.
       *
       * @param vcService service for which the error message is being prepared
       * @param vSphereClientVersion version of the client from which this
       *                             compatibility check is performed; used in
       *                             the error message; can be <code>null</code>
       */
      public abstract String getLocalizedErrorMessage(
                      @Nonnull VcService vcService,
                      @Nullable String vSphereClientVersion);

      /**
       * Null or whitespace-only input becomes "", so the message never shows "null" for the
       * version. For example, "  " gives "". Any other value is returned unchanged and is not
       * trimmed.
       */
      private static String sanitizeClientVersion(@Nullable String clientVersion) {
         // convert null or blank value to empty string
         if (StringUtil.isNullOrWhitespace(clientVersion)) {
            return "";
         }
         return clientVersion;
      }

      private static String getHostName(String serviceUrl) {
         String result;
         try {
            URI uri = URI.create(serviceUrl);
            result = uri.getHost();
         } catch (Exception e) {
            result = serviceUrl;
         }
         return result;
      }
   }
}
