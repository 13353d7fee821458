package com.vmware.vise.mvc.relateditems;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.mvc.relateditems.model.RelatedItemSummary;
import com.vmware.vise.mvc.relateditems.model.SimpleRelatedItemResult;

import java.util.List;
import java.util.Map;

/**
 * Manager class for related items
 */
public interface RelatedItemsManager {
   // property name to use as the display name
   public static final String DISPLAY_NAME_PROPERTY = "name";
   // 'name' property is used to display the related items
   // 'primaryIconId' is used to retrieve the object icon
   // 'labelIds' property is used to retrieve info about the object label
   public static final String[] DEFAULT_PROPERTIES = {
      DISPLAY_NAME_PROPERTY, 
      "primaryIconId", 
      "labelIds" };

   /**
    * Get the related items for the given root and relation ids.
    * @param root The root ResourceObject for which the related items should be
    * retrieved
    * @param relationId The relation id for which related items should be
    * retrieved
    * @param forceRefresh Set to true to invalidate associated cached data when
    * querying.
    * @param favoritesOnly Additional flag for the summary calculation.
    * @param conditionalProperty to be used in "isFavorite" calculation.
    * @return An array of RelationItemSummary with each entry representing a
    * tab.
    * @throws Exception for DataServiceExceptions
    */
   public RelatedItemSummary[] getRelatedItemsSummary(
         Object root,
         String relationId,
         boolean forceRefresh,
         boolean favoritesOnly,
         String conditionalProperty) throws Exception;

   /**
    * Get the tab definition for the given root object's list view id.
    * @param root
    * @param listViewId
    * @param targetType
    */
   public RelatedItemSummary getRelatedItemSummary(
         Object root,
         String listViewId,
         String targetType) throws Exception;

   /**
    * Get a list of related items for the given relationId.
    *
    * @param root The root ResourceObject for which the related items should be
    * retrieved
    * @param relationId Which relation to run
    * @param properties The list of properties to be included in the ResultSpec.
    */
   public List<Map<String, Object>> getRelatedItems(Object root,
         String relationId, String[] properties);

   /**
    * Get a list of all related items for the given root.
    *
    * @param root The root ResourceObject for which the related items should be
    * retrieved
    * @return A list of the related items of the given root.
    */
   public List<SimpleRelatedItemResult> getSimpleRelatedItems(
         Object root);

   /**
    * Builds a relation constraint using the passed in information.
    * @param root the root object
    * @param relationId the requested relationship id
    * @return the constructed relation constraint
    */
   public Constraint getConstraintByRelationId(Object root, String relationId);
}
