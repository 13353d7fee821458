package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Preconditions;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * LinkedVcGroupCompatibilityResult is a class describing the compatibility
 * between client and connected vCenter services.
 *
 */
@Immutable
public abstract class LinkedVcGroupCompatibilityResult {
   /**
    * The types of linked VC group compatibility failures
    */
   public enum LinkedVcGroupCompatibilityFailure {
      /**
       * Indicates that some of the vCs in the linked VC group are incompatible,
       * but some of them are compatible.
       */
      SOME_UNSUPPORTED_VCS,

      /**
       * Indicates that there is no single vCs in the linked VC group that is
       * compatible.
       */
      ALL_VCS_UNSUPPORTED
   }

   protected final LinkedVcGroup _linkedVcGroup;

   /**
    * The constructor is private, so only the nested Incompatible and Compatible classes can extend
    * this one. Those two are the only kinds of result.
    */
   private LinkedVcGroupCompatibilityResult(
         @Nonnull LinkedVcGroup linkedVcGroup) {
      Preconditions.checkArgument(linkedVcGroup != null,
            "linkedVcGroup is null");

      _linkedVcGroup = linkedVcGroup;
   }

   /**
    * Creates an instance of a {@link LinkedVcGroupCompatibilityResult} which
    * describes an incompatibility of the specified serviceEndpoints with the
    * client.
    *
    * @param linkedVcGroup
    *           The linkedVcGroup for which the service endpoints are.
    *
    * @param compatibilityFailure
    *           The reason why the VC group is incompatible
    *
    * @param incompatibles
    *           A list with {@link VcServiceCompatibilityResult} instances with
    *           description for the incompatibilities of the VC services
    *
    * @param vSphereClientVersion
    *           The version of the current instance of the vSphere client
    *
    * @return An instance of a {@link LinkedVcGroupCompatibilityResult}
    */
   public static LinkedVcGroupCompatibilityResult createIncompatibleResult(
         @Nonnull LinkedVcGroup linkedVcGroup,
         @Nonnull LinkedVcGroupCompatibilityFailure compatibilityFailure,
         @Nonnull Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {
      // Incompatible repeats these checks and also rejects an empty collection. A null group is
      // rejected by the base constructor.
      Preconditions.checkArgument(compatibilityFailure != null,
            "compatibilityFailure is null");
      Preconditions.checkArgument(incompatibles != null,
            "incompatibles is null");
      return new Incompatible(linkedVcGroup, compatibilityFailure,
            incompatibles, vSphereClientVersion);
   }

   /**
    * Creates an instance of {@link LinkedVcGroupCompatibilityResult} which
    * describes that the specified serviceEndpoints are compatible.
    *
    * @param linkedVcGroup
    *           The linkedVcGroup for which the service endpoints are.
    *
    * @return An instance of {@link LinkedVcGroupCompatibilityResult}
    */
   public static LinkedVcGroupCompatibilityResult createCompatibleResult(
         @Nonnull LinkedVcGroup linkedVcGroup) {
      // A null group fails the base-constructor precondition with IllegalArgumentException.
      return new Compatible(linkedVcGroup);
   }

   /**
    * Returns the {@link LinkedVcGroup} to which this
    * {@link LinkedVcGroupCompatibilityResult} refers to
    *
    * @return The linked vc group
    */
   public LinkedVcGroup getLinkedVcGroup() {
      return _linkedVcGroup;
   }

   /**
    * Gets whether the checked VC services are compatible or not.
    *
    * @return true if there is no incompatible VC services with the client,
    * false otherwise
    */
   public abstract boolean isCompatible();

   /**
    * Gets an enum defining the linked VC group compatibility failure is the
    * linked VC group is incompatible. This property will return null
    * if {@link #isCompatible()} returns true.
    *
    * @return null if the linked vc group is compatible; The failure reason
    * otherwise
    */
   @Nullable
   public abstract LinkedVcGroupCompatibilityFailure getFailure();

   /**
    * Gets a list of {@link VcServiceCompatibilityResult} describing each of the
    * incompatible VC services. If there are no incompatible VC services, the
    * returned value is an empty list.
    *
    * @return list of {@link VcServiceCompatibilityResult}
    */
   @Nonnull
   public abstract
   Collection<VcServiceCompatibilityResult> getIncompatibles();

   /**
    * Gets a localized error message describing each of the incompatible VC
    * services. See
    * {@link VcServiceCompatibilityResult#getLocalizedErrorMessage()} for the
    * description for each of the messages.
    *
    * @return the localized message
    */
   @Nullable
   public abstract String getLocalizedErrorMessage();

   /**
    * Generates and returns an localized error message for the specified
    * compatibility failure reason and incompatible VC services.
    *
    * @param linkedVcGroup
    *           the linked VC group. This parameter is used only to determine if
    *           there are some compatible VC services.
    *
    * @param incompatibles
    *           a list of the incompatible VC services.
    *
    * @param vSphereClientVersion
    *           The version of the current instance of the vSphere client
    *
    * @return The localized message
    */
   @Nullable
   static String getLocalizedErrorMessage(
         @Nonnull LinkedVcGroup linkedVcGroup,
         @Nullable Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {
      Preconditions.checkArgument(linkedVcGroup != null,
            "linkedVcGroup is null");

      // With no incompatibles there is no message, whatever the group holds.
      if (incompatibles == null || incompatibles.isEmpty()) {
         return null;
      }

      int vcServicesCount = 0;
      // Only non-null endpoints of type VC are counted. Inventory Service and unknown endpoints of
      // the same vCenter do not add to the count.
      for (ServiceEndpointEx serviceEndpoint
            : linkedVcGroup.getServiceEndPoints()) {
         if (serviceEndpoint != null
               && serviceEndpoint.getServiceEndpointType()
                  == ServiceEndpointType.VC) {
            vcServicesCount++;
         }
      }

      LinkedVcGroupCompatibilityFailure compatibilityFailure;
      // Example: 3 VC endpoints and 1 incompatible give 2, so SOME_UNSUPPORTED_VCS. 2 VCs and 2
      // incompatibles give 0, so ALL_VCS_UNSUPPORTED. A negative count also selects
      // ALL_VCS_UNSUPPORTED.
      int compatibleVcsCount = vcServicesCount - incompatibles.size();

      if (compatibleVcsCount > 0) {
         compatibilityFailure =
               LinkedVcGroupCompatibilityFailure.SOME_UNSUPPORTED_VCS;
      } else {
         compatibilityFailure =
               LinkedVcGroupCompatibilityFailure.ALL_VCS_UNSUPPORTED;
      }

      return getLocalizedErrorMessage(
            compatibilityFailure, incompatibles, vSphereClientVersion);
   }

   /**
    * Generates and returns a localized error message for the specified
    * compatibility failure reason and incompatible VC services.
    *
    * @param compatibilityFailure
    *           a {@link LinkedVcGroupCompatibilityFailure} describing the
    *           failure reason.
    *
    * @param incompatibles
    *           a list of the incompatible VC services.
    *
    * @param vSphereClientVersion
    *           The version of the current instance of the vSphere client
    *
    * @return The localized message
    */
   @Nullable
   static String getLocalizedErrorMessage(
         @Nullable LinkedVcGroupCompatibilityFailure compatibilityFailure,
         @Nullable Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {
      if (compatibilityFailure == null || incompatibles == null) {
         return null;
      }

      String message = null;
      int length = incompatibles.size();

      // An empty collection yields null, the same as a compatible result.
      if (length == 0) {
         message = null;
      } else {
         Iterator<VcServiceCompatibilityResult> itr = incompatibles.iterator();

         // A single incompatible VC is reported with its own message only. The failure type and
         // client version are not used in that case.
         if (length == 1) {
            message = itr.next().getLocalizedErrorMessage();
         } else {
            // The capacity is only a sizing hint; the builder grows as needed.
            StringBuilder vcVersionBuilder =
                  new StringBuilder(300);

            while (itr.hasNext()) {
               VcServiceCompatibilityResult result = itr.next();
               String errorMessage = result.getLocalizedErrorMessage();

               // Messages are joined with a comma separator. Example: "A" and "B" become "A, B".
               if (vcVersionBuilder.length() > 0) {
                  vcVersionBuilder.append(", ");
               }

               vcVersionBuilder.append(errorMessage);
            }

            // A null or blank version is formatted as an empty string instead.
            if (StringUtil.isNullOrWhitespace(vSphereClientVersion)) {
               vSphereClientVersion = "";
            }

            String errorMessageRes = null;

            if (compatibilityFailure ==
                  LinkedVcGroupCompatibilityFailure.ALL_VCS_UNSUPPORTED) {
               errorMessageRes =
                     I18nUtil.getLocalizedString(
                           "linkedVcGroup.allVcsInLinkedVcGroupAreIncompatible");
            } else {
               errorMessageRes =
                     I18nUtil.getLocalizedString(
                           "linkedVcGroup.linkedVcGroupContainsIncompatibleVCs");
            }

            // Both resource strings receive the same three arguments in this order: client name,
            // client version, then the joined per-VC messages.
            message = String.format(errorMessageRes,
                  MixedUtil.CLIENT_NAME,
                  vSphereClientVersion,
                  vcVersionBuilder.toString());
         }
      }

      return message;
   }

   /**
    * Always holds a non-null failure and at least one incompatible result.
    */
   private static class Incompatible extends
   LinkedVcGroupCompatibilityResult {

      private final LinkedVcGroupCompatibilityFailure _compatibilityFailure;
      private final List<VcServiceCompatibilityResult> _incompatibles;

      private final String _vSphereClientVersion;

      private Incompatible(
            @Nonnull LinkedVcGroup linkedVcGroup,
            @Nonnull LinkedVcGroupCompatibilityFailure compatibilityFailure,
            @Nonnull Collection<VcServiceCompatibilityResult> incompatibles,
            @Nullable String vSphereClientVersion) {
         super(linkedVcGroup);

         Preconditions.checkArgument(compatibilityFailure != null,
               "compatibilityFailure is null");
         Preconditions.checkArgument(incompatibles != null,
               "incompatibles is null");
         Preconditions.checkArgument(incompatibles.size() > 0,
               "incompatibles is empty");

         _compatibilityFailure = compatibilityFailure;
         // The collection is copied into an unmodifiable list. Later changes to the caller's
         // collection do not affect this result, and getIncompatibles cannot be used to modify it.
         _incompatibles = Collections.unmodifiableList(
               new ArrayList<VcServiceCompatibilityResult>(incompatibles));

         _vSphereClientVersion = vSphereClientVersion;
      }

      @Override
      public boolean isCompatible() {
         return false;
      }

      @Nullable
      @Override
      public LinkedVcGroupCompatibilityFailure getFailure() {
         return _compatibilityFailure;
      }

      @Nonnull
      @Override
      public
      Collection<VcServiceCompatibilityResult> getIncompatibles() {
         return _incompatibles;
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         // The message is rebuilt on every call. The stored failure type, not the group contents,
         // decides which resource is used.
         return getLocalizedErrorMessage(_compatibilityFailure,
               _incompatibles,
               _vSphereClientVersion);
      }
   }

   /**
    * Holds no failure, an empty incompatibles list and a null message.
    */
   private static class Compatible extends
   LinkedVcGroupCompatibilityResult {

      public Compatible(@Nonnull LinkedVcGroup linkedVcGroup) {
         super(linkedVcGroup);
      }

      @Override
      public boolean isCompatible() {
         return true;
      }

      @Nullable
      @Override
      public LinkedVcGroupCompatibilityFailure getFailure() {
         return null;
      }

      @Nonnull
      @Override
      public
      Collection<VcServiceCompatibilityResult> getIncompatibles() {
         // Returns the shared immutable empty list, so callers cannot add to it.
         return Collections.emptyList();
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         return null;
      }
   }
}
