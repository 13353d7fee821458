package com.vmware.vise.vim.commons.vcservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple implementation o the {@link VcServiceDirectory} interface.
 * The implementation can be configured with a single set of VC GUIDs
 * at creation time.
 */
public class SimpleVcServiceDirectory implements VcServiceDirectory {

   ////////////////////////////////////////////////////////////////////////////
   // Private Members
   ////////////////////////////////////////////////////////////////////////////

   private final Set<String> _serviceGuids;

   ////////////////////////////////////////////////////////////////////////////
   // Constructors
   ////////////////////////////////////////////////////////////////////////////

   /**
    * Constructs a directory instance for dynamic service GUIDs.
    */
   public SimpleVcServiceDirectory() {
      // The cast passes a null array rather than an array holding a null element, so no fixed set
      // is configured.
      this((String[]) null);
   }

   /**
    * Constructs a directory instance having a fixed set of service GUIDs.
    * Whenever asked for a service GUID, the returned set of VC GUIDs will be
    * the same (as the constructor argument).
    */
   public SimpleVcServiceDirectory(String... serviceGuids) {
      // A null or empty argument selects the mode where each service GUID maps to itself.
      if ((serviceGuids == null) || (serviceGuids.length <= 0)) {
         _serviceGuids = null;
      } else {
         // The arguments are copied into a set, so duplicates collapse and later changes to the
         // caller's array have no effect. Every call returns this same mutable set.
         _serviceGuids = new HashSet<String>(Arrays.asList(serviceGuids));
      }
   }

   ////////////////////////////////////////////////////////////////////////////
   // VcServiceDirectory Methods
   ////////////////////////////////////////////////////////////////////////////

   @Override
   public Set<String> findVcGuidsByServiceGuid(String serviceGuid) {
      if (_serviceGuids != null) {
         // Return the same constant VC GUID list *regardless* of the argument
         // value
         return _serviceGuids;
      }

      // Without a fixed set, the service GUID itself is used as the VC GUID
      return Collections.singleton(serviceGuid);
   }
}
