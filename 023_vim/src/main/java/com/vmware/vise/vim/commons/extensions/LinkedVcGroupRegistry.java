package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * Registry for storing {@link LinkedVcGroup}s with additional information.
 */
public interface LinkedVcGroupRegistry {
   /**
    * Enables the implementers to utilize some common routines,
    * usually not to be directly accessed by calling modules.
    */
   public interface StartupGroupUtils {

      /**
       * Adds a {@link LinkedVcGroup} to a startup collection registry to be
       * able to reestablish connections to them upon the system startup.
       * @param linkedVcGroup
       *           the VC service group to be added.
       * @return
       *           the result of the operation.
       */
      boolean addStartupLinkedVcGroup(LinkedVcGroup linkedVcGroup);

      /**
       * Removes a {@link LinkedVcGroup} from a startup collection registry to
       * prevent reestablishing connections to them. Useful when a connection to
       * a server group is purposefully lost or that group is removed by user.
       * @param linkedVcGroup
       *           the VC service group to be removed.
       * @return
       *           the result of the operation.
       */
      boolean  removeStartupLinkedVcGroup(LinkedVcGroup linkedVcGroup);

      /**
       * Gets a list of persisted {@link LinkedVcGroup}s to be reconnected, when
       * possible, upon login.
       *
       * @return {@link LinkedVcGroup} namespace array
       */
      LinkedVcGroup[] getStartupLinkedVcGroups();
   }

   /**
    * Gets a list of persisted {@link LinkedVcGroup}s.
    *
    * @return {@link LinkedVcGroup} namespace array
    */
   LinkedVcGroup[] getLinkedVcGroups();

   /**
   * Gets a list of persisted {@link LinkedVcGroup}s that have a certain tag.
   *@param tag
   *             tag to be used for selection
   * @return {@link LinkedVcGroup} namespace array with the specified tag.
   */
  LinkedVcGroup[] getLinkedVcGroupsByTag(String tag);

   /**
    * Adds a {@link LinkedVcGroup} to a particular session's flex user instance
    * collection registry and records the service group in a persisted
    * collection.
    * @param linkedVcGroup
    *           the VC service group to be added.
    * @return
    *           the result of the operation.
    */
   boolean addLinkedVcGroup(LinkedVcGroup linkedVcGroup);

   /**
    * Adds a Tag to a particular session's flex user instance
    * collection registry and records the service group in a persisted
    * collection.
    * @param linkedVcGroup
    *           the VC service group.
    * @param tag The tag added for the linkedgroup
    * @return
    *           the result of the operation.
    */
   boolean addTag(LinkedVcGroup linkedVcGroup, String tag);

   /**
    * Removes a Tag from a particular {@link LinkedVcGroup} from this registry.
    * @param linkedVcGroup
    *           the VC service group to be removed.
    * @param tag
    *           the tag to be removed from the linked group
    * @return
    *           the result of the operation.
    */
   boolean removeTag(LinkedVcGroup linkedVcGroup, String tag);


   /**
    * Removes a {@link LinkedVcGroup} from a particular session's flex user instance
    * collection registry and removes the service group from a persisted
    * collection.
    * @param linkedVcGroup
    *           the VC service group to be removed.
    * @return
    *           the result of the operation.
    */
   boolean removeLinkedVcGroup(LinkedVcGroup linkedVcGroup);

   /**
    * Gets a {@link LinkedVcGroup} having a matching {@link ServiceEndpoint}
    * with provided instance UUID.
    *
    * @param serviceUuid - identifier of a {@link VcService}
    * @return the matching {@link LinkedVcGroup} or null otherwise.
    */
   LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid);

   /**
    * Adds register change listeners. Listeners will be notified once a
    * {@link LinkedVcGroup} is added to or removed from the registry.
    * @param listener
    *           the listener to add.
    */
   void addLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener);

   /**
    * Removes the specified registry listener.
    * @param listener
    *           the listener to be removed.
    */
   void removeLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener);

   /**
    * Get the {@link StartupGroupUtils}.
    * @return the {@link StartupGroupUtils} instance or null
    */
   StartupGroupUtils getUtils();

   /**
    * @return true if hosting this registry in a hostClient scenario
    */
   boolean isHostClient();
}
