package com.vmware.vise.search.model;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides common util methods to handle inventory properties and resource models.
 *
 */
public final class ModelUtils {
   private static final Log _logger = LogFactory.getLog(ModelUtils.class);

   /**
    * Checks whether an inventory property is qualified with the name of the resource model
    * that may use it on UI, e.g. com.company.example.SomeModel/PropertyName,
    * e.g. RegisteredVM.Registration.Vc.VM/Config.Template
    * @param qualifiedInventoryPropertyName  the inventory property name possibly qualified
    *                                        with a namespace.
    * @return true if the inventory property name is qualified with namespace,
    *         false otherwise
    */
   public static boolean isQualifiedWithResourceModel(String qualifiedInventoryPropertyName) {
      // Null gives false. Names with a leading or trailing first slash throw
      // IllegalArgumentException from getModelInfo.
      if (qualifiedInventoryPropertyName == null) {
         return false;
      }
      return getResourceModel(qualifiedInventoryPropertyName) != null;
   }

   /**
    * Gets the namespace prefixing the given inventory property.
    * @param inventoryPropertyName  the inventory property name possibly qualified with a namespace
    * @return the namespace or null if the given inventory property name is not qualified
    *         with a namespace
    */
   public static String getResourceModel(String inventoryPropertyName) {
      if (inventoryPropertyName == null) {
         return null;
      }
      return getModelInfo(inventoryPropertyName).getModel();
   }

   /**
    * Gets the plain inventory property name if the given one is qualified. Otherwise, returns
    * the already plain inventory property name as are, that is
    * if a NS/InventoryP1 is given, this method returns InventoryP1;
    * for input like InventoryP1, the method returns InventoryP1.
    * @param qualifiedInventoryPropertyName   the inventory property name possibly qualified
    *                                         with a namespace
    * @return  the inventory property name without namespace or the same inventory property
    *          name if it is not qualified
    */
   public static String getSimplePropertyName(String qualifiedInventoryPropertyName) {
      if (qualifiedInventoryPropertyName == null) {
         return null;
      }
      return getModelInfo(qualifiedInventoryPropertyName).getPropertyName();
   }

   /**
    * Returns the text after the last colon, e.g. "x:y:Vc.VM" gives "Vc.VM". Returns null with a
    * warning when there is no colon, the colon comes first or the colon comes last. The docId must
    * not be null.
    */
   public static String parseResourceModelCanonicalNameFromDocId(String docId) {
      int ind = docId.lastIndexOf(":");
      if (ind <= 0 || ind == docId.length() - 1) {
         _logger.warn("Invalid VMODL2 document id: " + docId);
         return null;
      }
      return docId.substring(ind + 1);
   }

   /**
    * Supported formats: model/property, where the model is a dotted VMODL2 name;
    * otherwise the whole name is treated as a property without model.
    * @param modelName  the possibly model-qualified property name
    * @return the model and property parts of the given name
    */
   public static ModelInfo getModelInfo(String modelName) {
      // Only the first slash splits, so "a.b/c/d" gives model "a.b" and property "c/d". If the
      // prefix has no dot, the whole name is kept as the property. For example, "Host/name" stays
      // "Host/name" with a null model.
      int delimiterInd = getModelPropertyDelimiterIndex(modelName);
      if (delimiterInd == -1) { // a property without model
         return new ModelInfo(modelName);
      }

      String modelPart = modelName.substring(0, delimiterInd);
      String propPart = modelName.substring(delimiterInd + 1);
      if (!isVmodl2Name(modelPart)) { // prefix is not a model name
         return new ModelInfo(modelName);
      }
      return new ModelInfo(modelPart, propPart);
   }

   /**
    * Returns -1 when there is no slash. Only the first slash is checked, so "a.b/c/" passes while
    * "/c" and "c/" throw.
    */
   private static int getModelPropertyDelimiterIndex(String model) {
      int delimiterInd = model.indexOf("/");
      if (delimiterInd == 0 || delimiterInd == model.length() - 1) {
         throw new IllegalArgumentException("Property name cannot start or end with: " + "/");
      }
      return delimiterInd;
   }

   /**
    * Any dot qualifies a name, e.g. "Vc.VM" is VMODL2 and "VM" is not.
    */
   public static boolean isVmodl2Name(String name) {
      if (name == null) {
         return false;
      }
      return name.contains(".");
   }

   /**
    * True as soon as one element qualifies. A null or empty collection gives false, and null
    * elements count as non-VMODL2.
    */
   public static boolean hasVmodl2Name(Collection<String> names) {
      if (names == null) {
         return false;
      }
      for (String name : names) {
         if (isVmodl2Name(name)) {
            return true;
         }
      }
      return false;
   }
}
