package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.PropertyValueMap;

/**
 * Class providing helper methods for extraction of properties of target
 * objects and for evaluating the conditions expressed by the
 * {@link com.vmware.vise.actionsfw.ActionSpec} object.
 */
class ActionsServiceUtil {
   /**
    * Extracts a boolean property of the given object from the property map
    * based on the provided property name. <br />
    * If the property couldn't be found, {@link NullPointerException} is thrown.
    * If the property is of invalid type, {@link ClassCastException} is thrown.
    *
    * @param obj the object whose property is retrieved
    * @param propertyName name of the property to be retrieved
    * @param objRefService service used to get the object's UID
    * @param propertyMap map holding the property values
    * @return boolean value of the property
    * @throws NullPointerException when the property couldn't be found
    * @throws ClassCastException when the type of the property is invalid
    */
   static boolean extractBooleanProperty(Object obj, String propertyName,
         ObjectReferenceService objRefService, PropertyValueMap propertyMap) {
      // Values are looked up by the object's uid, so the map must be keyed the same way.
      String objUid = objRefService.getUid(obj);
      PropertyValue pv = propertyMap.getProperty(objUid, propertyName);
      Object rawValue = null;
      if (pv != null) {
         rawValue = pv.value;
      }

      // An absent property and a property whose value is null both end up here.
      if (rawValue == null) {
         throw new NullPointerException("Property " + propertyName
               + " not found on object " + objUid + ".");
      }
      if (!(rawValue instanceof Boolean)) {
         throw new ClassCastException("Property " + propertyName
               + " is not of type boolean.");
      }
      // Unboxing cannot fail because the value was checked above to be a non-null Boolean.
      return (Boolean) rawValue;
   }

   /**
    * Extracts a String[] property of the given object from the property map
    * based on the provided property name. <br />
    * If the property couldn't be found, {@link NullPointerException} is thrown.
    * If the property is of invalid type, {@link ClassCastException} is thrown.
    *
    * @param obj the object whose property is retrieved
    * @param propertyName name of the property to be retrieved
    * @param objRefService service used to get the object's UID
    * @param propertyMap map holding the property values
    * @return String[] value of the property
    * @throws NullPointerException when the property couldn't be found
    * @throws ClassCastException when the type of the property is invalid
    */
   static String[] extractStringArrayProperty(Object obj,
         String propertyName, ObjectReferenceService objRefService,
         PropertyValueMap propertyMap) {
      String objUid = objRefService.getUid(obj);
      PropertyValue pv = propertyMap.getProperty(objUid, propertyName);
      Object rawValue = null;
      if (pv != null) {
         rawValue = pv.value;
      }

      if (rawValue == null) {
         throw new NullPointerException("Property " + propertyName
               + " not found on object " + objUid + ".");
      }
      // The check is on the exact array type, so a List or an Object[] is rejected.
      if (!(rawValue instanceof String[])) {
         throw new ClassCastException("Property " + propertyName
               + " is not of type String[].");
      }
      return (String[]) rawValue;
   }

   /**
    * Returns the target type of the object.
    *
    * @param obj
    *           ActionContext object
    * @param objRefService
    *           ObjectReferenceService implementation used to resolve
    *           the object's resource type
    * @return the object's target type (using the objRef service)
    *         or the obj class name
    */
   static String getTargetType(Object obj,
         ObjectReferenceService objRefService) {
      if (obj == null) {
         throw new NullPointerException(
               "ActionContext.targetObjects must not contain null");
      }

      // Objects with no resource type fall back to the simple class name, so the type keys used in
      // metadata must match that name.
      String type = objRefService.getResourceObjectType(obj);
      if (type == null) {
         return obj.getClass().getSimpleName();
      }
      return type;
   }

   /**
    * Checks if the required privileges are present in the provided list of
    * granted privileges.
    *
    * @param requiredPrivileges
    *           An array with the all privileges required for an
    *           {@link com.vmware.vise.actionsfw.ActionSpec}.
    * @param grantedPrivileges
    *           An array with the privileges the current user has on the target
    *           object.
    * @return `true` if the required privileges are present in the granted
    *         privileges or `false` if not.
    */
   public static boolean isPrivilegeGranted(String requiredPrivileges[],
         String grantedPrivileges[]) {
      // A null or empty requirement means nothing is required, so the check passes even when
      // granted is null.
      if (requiredPrivileges == null || requiredPrivileges.length == 0) {
         return true;
      }

      // Any other requirement fails against null granted privileges.
      if (grantedPrivileges == null) {
         return false;
      }

      // Every required privilege must appear among the granted ones. With required {A, B} and
      // granted {A}, the result is false. A null entry in the required array throws.
      for (String reqPriv : requiredPrivileges) {
         Boolean isSupported = false;
         for (String gntPriv : grantedPrivileges) {
            if (reqPriv.equals(gntPriv)) {
               isSupported = true;
               break;
            }
         }
         if (!isSupported) {
            return false;
         }
      }

      return true;
   }

   /**
    * Checks if the forbidden operations are absent from the provided list of
    * requested operations.
    *
    * @param forbiddenOperations
    *           An array with the all operations that must be forbidden for an
    *           {@link com.vmware.vise.actionsfw.ActionSpec}.
    * @param requestedOperations
    *           An array with the operations to check against the forbidden
    *           ones.
    * @return `true` if the forbidden operations are absent from the requested
    *         operations or `false` if not.
    */
   public static boolean isOperationAllowed(String forbiddenOperations[],
         String requestedOperations[]) {
      // No forbidden operations means any request is allowed.
      if (forbiddenOperations == null) {
         return true;
      }

      // A null request list is rejected whenever forbidden is non-null, even if forbidden is
      // empty.
      if (requestedOperations == null) {
         return false;
      }

      // A single forbidden operation among the requested ones makes the whole check false.
      for (String forOp : forbiddenOperations) {
         Boolean isAllowed = true;
         for (String reqOp : requestedOperations) {
            if (forOp.equals(reqOp)) {
               isAllowed = false;
               break;
            }
         }
         if (!isAllowed) {
            return false;
         }
      }

      return true;
   }
}
