package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for converting, comparing and typing ManagedObjectReferences, and for building not-found
 * faults.
 */
public class ManagedObjectUtil {
   public static final String MOREF_UID_PREFIX = "urn:vmomi";
   private static volatile String _defaultNamespace = null;
   private static final Log _logger = LogFactory.getLog(ManagedObjectUtil.class);

   /**
    * The namespace can be set only once per class loader. Synchronization with the volatile field
    * makes sure only the first caller wins and later readers see its value. The already-set check
    * comes first, so a second call throws IllegalStateException even when passed null.
    */
   public synchronized static void setDefaultNamespace(String defaultNamespace) {
      if (_defaultNamespace != null) {
         throw new IllegalStateException(
               "Default Namespace has already been set.");
      }

      if (defaultNamespace == null) {
         throw new IllegalArgumentException(
               "Param defaultNamespace cannot be null.");
      }

      _defaultNamespace = defaultNamespace;
   }

   public static boolean isDefaultNamespace(String namespace) {
      if (namespace == null) {
         return false;
      }

      // Until setDefaultNamespace has run, the field is null and this returns false for every
      // namespace.
      return namespace.equals(_defaultNamespace);
   }

   public static String morefToString(String type, String value, String serverGuid) {
      // Generate uid of mor in the format "urn:vmomi:<mobRef.type>:<mobRef.value>:<serverGuid>"
      return MOREF_UID_PREFIX + ":" + type + ":" + value + ":" + serverGuid;
   }

   public static String morefToString(ManagedObjectReference moRef) {
      if (moRef == null) {
         return "";
      }

      return morefToString(moRef.getType(), moRef.getValue(),
            moRef.getServerGuid());
   }

   /**
    * Reverses morefToString by splitting twice from the right: first off the server guid, then off
    * the value. Whatever is left becomes the type. Example: "urn:vmomi:VirtualMachine:vm-12:abc"
    * gives type "VirtualMachine", value "vm-12" and guid "abc". Input without the prefix yields
    * null.
    */
   public static ManagedObjectReference stringToMoref(String entityUid) {
      if (entityUid == null) {
         return null;
      }

      // Ensure well-formattedness of the Mor String
      if (!entityUid.startsWith(MOREF_UID_PREFIX + ":")) {
         return null;
      }

      // Remove "urn:vmomi" prefix and leading colon(1)
      entityUid = entityUid.substring(MOREF_UID_PREFIX.length() + 1);
      // Remove the serverGuid
      Pair<String, String> split = StringUtil.removeLastWord(entityUid, ':');
      // A null split means the expected part is absent, so null is returned rather than a partial
      // reference.
      if (split == null) {
         return null;
      }

      String serverGuid = split.second;
      // An empty trailing guid ("...:vm-12:") is stored as null, as for references with no server
      // guid.
      if (serverGuid != null && serverGuid.isEmpty()) {
         serverGuid = null;
      }

      entityUid = split.first;

      // Remove the Mor value
      split = StringUtil.removeLastWord(entityUid, ':');
      if (split == null) {
         return null;
      }

      String morValue = split.second;

      entityUid = split.first;

      String morType = entityUid;

      return new ManagedObjectReference(morType, morValue, serverGuid);
   }

   public static ManagedObjectReference deepCopy(ManagedObjectReference moRef) {
      if (moRef == null) {
         return null;
      }

      return new ManagedObjectReference(moRef.getType(), moRef.getValue(),
            moRef.getServerGuid());
   }

   /**
    * Construct instances of ManagedObjectNotFound
    */
   public static ManagedObjectNotFound newObjectNotFoundFault(Object[] args) {
      ManagedObjectNotFound fault;

      for (Object arg : args) {
         _logger.error(String.format(
               "The following object cannot be found: %s", arg.toString()));
      }

      Object arg = args[0];

      ManagedObjectReference moref = null;
      // Only a ManagedObjectReference can be attached to the fault; other argument types just
      // produce the message.
      if (arg instanceof ManagedObjectReference) {
         moref = (ManagedObjectReference) arg;
         fault = new ManagedObjectNotFound(moref);
      } else {
         fault = new ManagedObjectNotFound();
      }

      String key = "error.objectNotFound";
      String messageFormat = MixedUtil.getLocalizedString(key);
      String message = String.format(messageFormat, arg.toString());

      fault.setMessage(message);

      return fault;
   }

   /**
    * Gets the vmodl method call parameter / return value type given a
    * ManagedObjectReference
    *
    * @param moref
    * @return the type
    */
   public static Class<?> getType(ManagedObjectReference moref) {
      if (moref == null) {
         return null;
      }

      return ManagedObjectUtil.getType(moref.getType());
   }

   /**
    * Gets the vmodl method call parameter / return value java type given a vmodl
    * type name
    *
    * @param typeName, the vmodl method call parameter / return value type in
    *        string
    * @return java type for vmodl type
    */
   public static Class<?> getType(String typeName) {
      if (StringUtil.isNullOrEmpty(typeName)) {
         return null;
      }

      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      // The type map is used through raw types, so the unchecked warnings are suppressed here.
      @SuppressWarnings({ "rawtypes", "unchecked" })
      VmodlType vmodlType = typeMap.getVmodlType(typeName);
      if (vmodlType == null) {
         return null;
      }

      return vmodlType.getTypeClass();
   }

   /**
    * Checks whether the {@link ManagedObjectReference} belongs to the particular
    * vSphere type in the parameter.
    *
    * @param moref
    * @param type
    */
   public static boolean isOfType(ManagedObjectReference moref, String type) {
      if (moref == null || StringUtil.isNullOrEmpty(type)) {
         return false;
      }
      return type.equalsIgnoreCase(moref.getType());
   }

   /**
    * Checks whether the {@link ManagedObjectReference} belongs to the particular
    * vSphere type in the parameter.
    *
    * @param moref
    * @param type
    */
   public static boolean isOfType(ManagedObjectReference moref, Class<?> type) {
      if (moref == null || type == null) {
         return false;
      }
      // Matches the class's simple name against the reference type, ignoring case. The Java class
      // must therefore be named exactly like the vmodl type.
      return type.getSimpleName().equalsIgnoreCase(moref.getType());
   }

   /**
    * Compare the value, type, and server guid of two ManagedObjectReferences
    * Requires to perform null-safe check
    *
    * @param moref1
    * @param moref2
    */
   public static Boolean areEqual(ManagedObjectReference moref1,
         ManagedObjectReference moref2) {
      // A null on either side, including both null, counts as not equal.
      if (moref1 == null || moref2 == null) {
         return false;
      }

      // Each property treats null and "" as equal, so a missing server guid matches an empty one.
      return isMorPropertyEqual(moref1.getValue(), moref2.getValue())
            && isMorPropertyEqual(moref1.getType(), moref2.getType())
            && isMorPropertyEqual(moref1.getServerGuid(),
                  moref2.getServerGuid());
   }

   private static Boolean isMorPropertyEqual(String property1, String property2) {
      // Consider null value and the empty string equal
      if (StringUtil.isNullOrEmpty(property1)) {
         return StringUtil.isNullOrEmpty(property2);
      }

      // Compare the values
      return property1.equals(property2);
   }

   /**
    * Given the type of an entity, it returns the localized text of the type.
    *
    * @param entityType
    */
   public static String getLocalizedEntityType(String entityType) {
      // entityType must be non-null. The two compute resource types use the "Cluster.text" and
      // "Host.text" keys instead of "<type>.text".
      String localizedKey = String.format("%s.text", entityType);

      if (entityType.equals("ClusterComputeResource")) {
         localizedKey = MixedUtil.getLocalizedString("Cluster.text");
      } else if (entityType.equals("ComputeResource")) {
         localizedKey = MixedUtil.getLocalizedString("Host.text");
      } else {
         localizedKey = MixedUtil.getLocalizedString(localizedKey);
      }

      return localizedKey;
   }
}
