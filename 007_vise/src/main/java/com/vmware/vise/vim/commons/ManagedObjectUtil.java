package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.util.VmodlUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for {@link ManagedObjectReference}(Moref) and {@link ManagedObject} data objects.
 *
 */
public class ManagedObjectUtil {
   /** @deprecated in favor of {@link #stringToMoref(String)} */
   @Deprecated
   public static final String MOREF_UID_PREFIX = "urn:vmomi";

   /**
    * Shared zero-length array. It cannot hold elements, so handing it out needs no copy.
    */
   public static final ManagedObjectReference[] EMPTY_MANAGED_OBJECT_ARR = {};

   /* Default namespace for Moref, unset (null) until setDefaultNamespace is called.
    * It can be set only once.
    */
   private static volatile String _defaultNamespace = null;

   private static final Log _logger = LogFactory.getLog(ManagedObjectUtil.class);
   /**
    * These prefixes are matched with contains, so any folder value such as "group-v1028" counts.
    * Only the root name below is compared exactly.
    */
   private static final String VM_FOLDER_VALUE = "group-v";
   private static final String NETWORK_FOLDER_VALUE = "group-n";
   private static final String HOST_FOLDER_VALUE = "group-h";
   private static final String DATASTORE_FOLDER_VALUE = "group-s";
   private static final String DATACENTER_FOLDER_VALUE = "group-d";
   private static final String VC_CLIENT_FOLDER_ROOT_NAME = "group-d1";

   /**
    * Sets the default namespace for Moref. It can be set only once.
    * @param defaultNamespace
    */
   public synchronized static void setDefaultNamespace(String defaultNamespace) {
      // The method is synchronized so this check and the assignment act as one step. The field is
      // volatile so isDefaultNamespace can read it without the lock.
      if (_defaultNamespace != null) {
         throw new IllegalStateException("Default Namespace has already been set.");
      }
      // Checked after the already-set test, so a second call fails with IllegalStateException even
      // when it passes null.
      if (defaultNamespace == null) {
         throw new IllegalArgumentException("Param defaultNamespace cannot be null.");
      }
      _defaultNamespace = defaultNamespace;
   }

   /**
    * Checks if moref has a default namespace that is the one which has been set
    * through the method {@code setDefaultNamespace}
    *
    * @param ns
    * @return
    */
   public static boolean isDefaultNamespace(String ns) {
      if (ns == null) {
         return false;
      }
      // Until setDefaultNamespace is called the field is null, so every namespace is reported as
      // non-default.
      return ns.equals(_defaultNamespace);
   }

   /**
    * Translates a {@link ManagedObjectReference} into a {@link ManagedObject} using the
    * current session.
    *
    * @param moref
    *           A valid {@link ManagedObjectReference}
    * @param <Type>
    *           The return type
    * @return A valid {@link ManagedObject}
    * @throws IllegalStateException
    *           If there is no session, client id, registry, linked group or entity.
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   public static <Type extends ManagedObject> Type getManagedObject(ManagedObjectReference moref) throws Exception {
      // The cast is unchecked. A wrong Type surfaces as a ClassCastException at the caller's
      // assignment, not here.
      return (Type) getManagedObject(moref, null);
   }

   /**
    * Translates a {@link ManagedObjectReference} to {@link ManagedObject} using the provided session.
    *
    * Note: If the session parameter is null, it uses the current session.
    *
    * @param moref
    *           A valid {@link ManagedObjectReference}
    * @param session
    *          if session is null, {@code SessionUtil#getHttpSession(boolean)} will be used.
    * @param <Type>
    *           The return type
    * @return A valid {@link ManagedObject}
    * @throws IllegalStateException
    *           If there is no session, client id, registry, linked group or entity.
    * @throws Exception
    */
   public static <Type extends ManagedObject> Type getManagedObject(ManagedObjectReference moref,
         HttpSession session)
   throws Exception {

      ValidationUtil.paramsNotNull(moref);

      // A passed session takes precedence. Only a null one falls back to the session from
      // SessionUtil, and a missing one of those is an error.
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
         if (session == null) {
            throw new IllegalStateException("Session is null");
         }
      }
      String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         throw new IllegalStateException("ClientId is null");
      }
      return getManagedObjectByClientId(moref, clientId);
   }

   @SuppressWarnings("unchecked")
   public static <Type extends ManagedObject> Type getManagedObjectByClientId(
         ManagedObjectReference moref, String clientId)
   throws Exception {

      ValidationUtil.paramsNotNull(moref);

      // Resolution goes registry, then linked group by the moref's server GUID, then object. Each
      // missing step throws IllegalStateException, so a returned object is never null.
      LinkedVcGroupRegistry lRegistry =
         VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId);
      if (lRegistry == null) {
         throw new IllegalStateException("null registry");
      }
      LinkedVcGroup lGroup = lRegistry.getLinkedGroupByServiceUuid(moref.getServerGuid());
      if (lGroup == null) {
         throw new IllegalStateException(String.format(
               I18nUtil.getLocalizedString("error.invalidLinkedGroup"), morefToString(moref)));
      }
      ManagedObject mObj = lGroup.getManagedObject(moref);
      if (mObj == null) {
         throw new IllegalStateException(String.format(
               I18nUtil.getLocalizedString("error.invalidEntity"), morefToString(moref)));
      }
      return (Type) mObj;
   }

   /**
    * The VMODL 2.0 URN of the type, value and server guid of a reference.
    */
   public static String morefToString(String type, String value, String serverGuid) {
      return VmodlUtil.morefToString(type, value, serverGuid);
   }

   /**
    * Converts the MOREF to a VMODL 2.0 URN string.
    * <p>
    * If the moref is <code>null</code>, an empty string is returned.
    * </p>
    *
    * @param moref The Moref
    * @return The VMODL 2.0 specific URN string for the MOREF
    */
   public static String morefToString(ManagedObjectReference moref) {
      if (moref == null) {
         return "";
      }
      return VmodlUtil.morefToString(moref.getType(), moref.getValue(), moref.getServerGuid());
   }

   /**
    * Converts a VMODL 2.0 Managed Object Reference string to a Moref instance.
    * String value is of the following format:
    *   urn:vmomi:&lt;type&gt;:&lt;value&gt;:&lt;[serverGuid]&gt;
    * <p>
    * If the serverGuid part of the VMODL 2.0 string is empty, the serverGuid
    * is left null in the built ManagedObjectReference.
    * If the value is invalid, null is often returned but this is not guaranteed.
    * </p>
    *
    * @param value The vmodl 2.0 string representing a Moref to parse, for
    * example: "urn:vmomi:Folder:group-v1028:&lt;serverGuid&gt;"
    * @return A parsed Moref from the given string
    */
   public static ManagedObjectReference stringToMoref(String value) {
      if (value == null) {
         return null;
      }
      // The prefix check and the substring both rely on the exact prefix "urn:vmomi:"; the
      // substring skips those 10 characters.
      if (!value.startsWith("urn:vmomi:")) {
         return null;
      }
      String mainPart = value.substring("urn:vmomi".length() + 1);
      // The first split takes the server GUID from the end. The second separates what remains into
      // type and value.
      Pair<String, String> serverPartPair = StringUtil.removeLastWord(mainPart, ':');
      if (serverPartPair == null) {
         return null;
      }
      String serverGuid = serverPartPair.second;
      // An empty trailing part, as in "urn:vmomi:Folder:group-v1:", leaves serverGuid null rather
      // than "".
      if (serverGuid != null && serverGuid.isEmpty()) {
         serverGuid = null;
      }
      Pair<String, String> objectTypePair =
            StringUtil.removeLastWord(serverPartPair.first, ':');
      if (objectTypePair == null) {
         return null;
      }
      // The constructor order is (type, value, serverGuid). Example:
      // "urn:vmomi:Folder:group-v1028:abc" gives type "Folder", value "group-v1028" and serverGuid
      // "abc".
      String morefValue = objectTypePair.second;
      if (morefValue != null && morefValue.isEmpty()) {
         morefValue = null;
      }
      String morefType = objectTypePair.first;
      return new ManagedObjectReference(morefType, morefValue, serverGuid);
   }

   /**
    * Deep copy of MOREF
    * @param moref
    * @return
    */
   public static ManagedObjectReference deepCopy(ManagedObjectReference moref) {
      if (moref == null) {
         return null;
      }
      // Builds a new reference from the three strings; the strings themselves are shared.
      return new ManagedObjectReference(
            moref.getType(), moref.getValue(), moref.getServerGuid());
   }

   /**
    * Returns {@link ManagedObjectNotFound} bundled fault with a moref field about the first object.
    * @param values
    * @return
    */
   public static ManagedObjectNotFound newObjectNotFoundFault(Object[] values) {
      // values must be non-empty with non-null elements. An empty array fails at values[0] and a
      // null element fails at toString. Every value is logged, but the fault describes only the
      // first.
      for (Object value : values) {
         _logger.error(String.format("The following object cannot be found: %s",
               value.toString()));
      }
      Object errObject = values[0];
      ManagedObjectNotFound notFound;
      // The fault's moref field is filled only when the first value is a ManagedObjectReference.
      if (errObject instanceof ManagedObjectReference) {
         notFound = new ManagedObjectNotFound((ManagedObjectReference) errObject);
      } else {
         notFound = new ManagedObjectNotFound();
      }
      notFound.setMessage(I18nUtil.getLocalizedString("error.objectNotFound", errObject.toString() ));
      return notFound;
   }

   /**
    * Return the type of the MOREF.
    *
    * @param matchThis
    * @return
    */
   public static Class<?> getType(ManagedObjectReference matchThis) {
      return VmodlUtil.getType(matchThis);
   }

   /**
    * Returns the type of a vCenter object given its type name string.
    *
    * @param typeName The type name string representing the wanted type
    * @return The vCenter object class type for the type name string
    */
   public static Class<?> getType(String typeName) {
      return VmodlUtil.getType(typeName);
   }

   /**
    * Check if moref is an instance of the type.
    *
    * @param moref
    * @param type
    * @return
    */
   public static boolean isOfType(ManagedObjectReference moref, String type) {
      if (moref == null || StringUtil.isNullOrEmpty(type)) {
         return false;
      }
      // The comparison ignores case, so "folder" matches a moref typed "Folder".
      return type.equalsIgnoreCase(moref.getType());
   }

   /**
    * Check if moref is an instance of the type.
    *
    * @param moref
    * @param type
    * @return
    */
   public static boolean isOfType(ManagedObjectReference moref, Class<?> type) {
      if (moref == null || type == null) {
         return false;
      }
      // Uses the Java simple name, so this matches only when that name equals the moref's type,
      // ignoring case.
      return type.getSimpleName().equalsIgnoreCase(moref.getType());
   }

   /**
    * Check if moref represents the virtual center root folder. The naming convention for groups
    * is as follows :
    * <li>group-v = Vm Folder</li>
    * <li>group-h = Host Folder</li>
    * <li>group-d = Datacenter Folder</li>
    * <li>group-s = Datastore Folder</li>
    * <li>group-n = Network Folder</li>
    *
    * @param moref
    * @return true if moref is instance of {@link Folder} and its value is
    *         group-d1
    */
   public static boolean isRootFolder(ManagedObjectReference moref) {
      // isOfType rejects a null moref first, so the value is read only for a Folder moref. The
      // type name comes from Folder's wsdlName annotation. The match is exact: "group-d1" is the
      // root, "group-d10" is not.
      return isOfType(moref, Folder.class.getAnnotation(wsdlName.class).value())
            && moref.getValue().equals(VC_CLIENT_FOLDER_ROOT_NAME);
   }

   /**
    * Gets Managed Object Reference to Datacenter Folder which is the virtual
    * root folder in this installation.
    *
    * @param targetServer
    * @return
    */
   public static ManagedObjectReference getRootFolder(String targetServer) {
      // The value is always "group-d1"; targetServer becomes the server GUID unchanged, null
      // included.
      return new ManagedObjectReference(Folder.class.getAnnotation(wsdlName.class).value(),
            VC_CLIENT_FOLDER_ROOT_NAME, targetServer);
   }

   /**
    * Check if the mormefObj represents the virtual network root folder.
    *
    * @param mormefObj Mo reference object
    * @return true if mormefObj is of type {@link Folder} and its value contains
    *         "group-n".
    */
   public static boolean isNetworkFolder(ManagedObjectReference mormefObj) {
      return isOfType(mormefObj, Folder.class.getAnnotation(wsdlName.class).value())
            && mormefObj.getValue().contains(NETWORK_FOLDER_VALUE);
   }

   /**
    * Check if the mormefObj represents the virtual host root folder.
    *
    * @param mormefObj
    * @return true if mormefObj is of type {@link Folder} and its value contains
    *         "group-h".
    */
   public static boolean isHostFolder(ManagedObjectReference mormefObj) {
      return isOfType(mormefObj, Folder.class.getAnnotation(wsdlName.class).value())
            && mormefObj.getValue().contains(HOST_FOLDER_VALUE);
   }

   /**
    * Check if the mormefObj represents the virtual storage root folder.
    *
    * @param mormefObj
    * @return true if mormefObj is of type {@link Folder} and its value contains
    *         "group-s".
    */
   public static boolean isStorageFolder(ManagedObjectReference mormefObj) {
      return isOfType(mormefObj, Folder.class.getAnnotation(wsdlName.class).value())
            && mormefObj.getValue().contains(DATASTORE_FOLDER_VALUE);
   }

   /**
    * Check if the mormefObj represents the virtual datacenter root folder.
    *
    * @param mormefObj
    * @return true if mormefObj is of type {@link Folder} and its value contains
    *         "group-d".
    */
   public static boolean isDatacenterFolder(ManagedObjectReference mormefObj) {
      // Uses contains, so the root folder "group-d1" is also reported as a datacenter folder.
      return isOfType(mormefObj, Folder.class.getAnnotation(wsdlName.class).value())
            && mormefObj.getValue().contains(DATACENTER_FOLDER_VALUE);
   }

   /**
    * Check if the mormefObj represents a group vm folder.
    *
    * @param mormefObj Mo reference object
    * @return true if moref is of type {@link Folder} and its value contains
    *       "group-v".
    */
   public static boolean isVmFolder(ManagedObjectReference mormefObj) {
      return isOfType(mormefObj, Folder.class.getAnnotation(wsdlName.class).value())
            && mormefObj.getValue().contains(VM_FOLDER_VALUE);
   }

   /**
    *
    * Compares two MOREFs for equality.
    *
    * @param m1 First {@link ManagedObjectReference}
    * @param m2 Second {@link ManagedObjectReference}
    * @return True if moref equals, otherwise - false
    */
   public static Boolean areEqual(ManagedObjectReference m1, ManagedObjectReference m2) {
      // Either moref being null gives false, even when both are null.
      if (m1 == null || m2 == null) {
         return false;
      }
      return ManagedObjectUtil.isMorPropertyEqual(m1.getValue(), m2.getValue())
            && ManagedObjectUtil.isMorPropertyEqual(m1.getType(), m2.getType())
            && ManagedObjectUtil.isMorPropertyEqual(m1.getServerGuid(), m2.getServerGuid());
   }

   /**
    * A null and an empty string count as equal. Otherwise the comparison is exact and
    * case-sensitive, unlike isOfType.
    */
   private static Boolean isMorPropertyEqual(String p1, String p2) {
      boolean equalExact = true;
      if (StringUtil.isNullOrEmpty(p1)) {
         equalExact = StringUtil.isNullOrEmpty(p2);
      } else {
         equalExact = p1.equals(p2);
      }
      return equalExact;

   }

   /**
    * Converts name of actual Entities using some well-known names. Used to ignore
    * implementation differences between Backend and the client (ex. ClusterComputeResource -> Cluster)
    *
    * @param entityTypeName
    * @return
    */
   public static String getLocalizedEntityType(String entityTypeName) {
      // entityTypeName must be non-null. The two compute resource names map to fixed keys. Any
      // other name becomes "<name>.text", so "VirtualMachine" looks up "VirtualMachine.text". The
      // initial assignment is always overwritten.
      String result = entityTypeName;
      if (entityTypeName.equals("ClusterComputeResource")) {
         result = I18nUtil.getLocalizedString("Cluster.text");
      } else if (entityTypeName.equals("ComputeResource")) {
         result = I18nUtil.getLocalizedString("Host.text");
      } else {
         result = I18nUtil.getLocalizedString(String.format("%s.text", entityTypeName));
      }
      return result;
   }
}
