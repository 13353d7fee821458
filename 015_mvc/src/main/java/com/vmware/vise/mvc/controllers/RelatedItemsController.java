package com.vmware.vise.mvc.controllers;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.mvc.relateditems.RelatedItemsManager;
import com.vmware.vise.mvc.relateditems.model.RelatedItemSummary;
import com.vmware.vise.mvc.relateditems.model.SimpleRelatedItemResult;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Maps /relateditems requests onto RelatedItemsManager. Endpoints that take an objectId resolve it
 * to a reference through ObjectReferenceService. Endpoints that take an objectType build a URI
 * from the type instead, so the manager sees one argument shape either way.
 */
@Controller
@RequestMapping("/relateditems")
public class RelatedItemsController extends ExceptionHandler {
   private final RelatedItemsManager _relatedItemsManager;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * The qualifier selects the bean named "objectReferenceService" in case several
    * ObjectReferenceService beans are registered.
    */
   @Autowired
   public RelatedItemsController(
            RelatedItemsManager relatedItemsManager,
            @Qualifier("objectReferenceService")
            ObjectReferenceService objectReferenceService) {
      _relatedItemsManager = relatedItemsManager;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Retrieves a summary of all the related items of a given object.
    *
    * @param objectId the id of the object which related items are being retrieved.
    * @param relationId if provided, returns the related items summary only for the given relation
    *                   or return null if the relation is not valid for the given object
    * @param onlyFavorites if set true, returns only the favorite related items summaries of the
    *                      given object
    * @param fetchCount if set true, from the returned related items summary,
    *                   we will also get the count of the related items for each relation.
    * @return the RelatedItemSummary array of the given object
    * @throws Exception
    */
   @RequestMapping("/summary/{objectId:.*}")
   @ResponseBody
   public RelatedItemSummary[] getRelatedItemsSummary(@PathVariable("objectId") String objectId,
            @RequestParam(value="relationId", required=false) String relationId,
            @RequestParam(value="onlyFavorites", defaultValue="true") boolean onlyFavorites,
            @RequestParam(value="fetchCount", defaultValue="true") boolean fetchCount)
               throws Exception {

      // The {objectId:.*} pattern lets objectId take the rest of the path, dots included, so
      // dotted ids arrive whole.
      Object ref = _objectReferenceService.getReference(objectId, true);
      return getRelatedItemsFromManager(ref, relationId,
               onlyFavorites, fetchCount);
   }

   /**
    * Retrieves a summary of all the related items of a given object type.
    * @param objectType the object type which related items are being retrieved.
    * @param relationId if provided, returns the related items summary only for the given relation
    *                   or return null if the relation is not valid for the given type
    * @param onlyFavorites if set true, returns only the favorite related items summaries of the
    *                      given object
    * @param fetchCount if set true, from the returned related items summary,
    *                   we will also get the count of the related items for each relation.
    * @return the RelatedItemSummary array of the given type
    * @throws Exception
    */
   @RequestMapping("/summary")
   @ResponseBody
   public RelatedItemSummary[] getRelatedItemsSummaryByType(
            @RequestParam(value="objectType", required=true) String objectType,
            @RequestParam(value="relationId", required=false) String relationId,
            @RequestParam(value="onlyFavorites", defaultValue="true") boolean onlyFavorites,
            @RequestParam(value="fetchCount", defaultValue="true") boolean fetchCount)
               throws Exception {
      // The type string is passed as both arguments of createUri, so the reference names the type
      // itself rather than one instance of it.
      URI ref = DefaultUriSchemeUtil.createUri(objectType, objectType);
      return getRelatedItemsFromManager(ref, relationId,
               onlyFavorites, fetchCount);
   }

   /**
    * Retrieves a summary of all the related items of a given Object
    * with the grouping configured in view registry configuration of
    * list-view extension point with given relationsViewId
    *
    * @param objectId the id of the object which related items are being retrieved.
    * @param relationsViewId the id of the configured list-view view object
    * @param onlyFavorites if set true, returns only the favorite related items summaries of the
    *                      given object
    * @return the RelatedItemSummary array of the given object arranged
    *         in groups as configured in view registry
    * @throws Exception
    */
   @RequestMapping("/list/{objectId:.*}")
   @ResponseBody
   public RelatedItemSummary[] getRelatedItemsList(
            @PathVariable("objectId") String objectId,
            @RequestParam(value="relationsViewId", defaultValue="null") String relationsViewId,
            @RequestParam(value="onlyFavorites", defaultValue="false") boolean onlyFavorites)
               throws Exception {

      // When relationsViewId is omitted, Spring binds the four-character string "null", not a null
      // reference, and that string is what reaches the manager.
      Object ref = _objectReferenceService.getReference(objectId, true);
      // The relation id is null and fetchCount is false here, so grouping comes only from the view
      // registry entry named by relationsViewId.
      return _relatedItemsManager
               .getRelatedItemsSummary(ref, null, onlyFavorites, false, relationsViewId);
   }

   /**
    * Retrieves a summary of all the related items of a given Object type
    * with the grouping configured in view registry configuration of
    * list-view extension point with given relationsViewId
    *
    * @param objectType the type of the object which related items are being retrieved.
    * @param relationsViewId the id of the configured list-view view object
    * @param onlyFavorites if set true, returns only the favorite related items summaries of the
    *                      given object
    * @return the RelatedItemSummary array of the given object type arranged
    *         in groups as configured in view registry
    * @throws Exception
    */
   @RequestMapping("/listspec/{objectType:.*}")
   @ResponseBody
   public RelatedItemSummary[] getRelatedItemsListSpecByType(
            @PathVariable("objectType") String objectType,
            @RequestParam(value="relationsViewId", required=true) String relationsViewId,
            @RequestParam(value="onlyFavorites", defaultValue="false") boolean onlyFavorites)
               throws Exception {

      // Same type URI as the summary-by-type endpoint, but relationsViewId is required here, so a
      // missing value is rejected during binding.
      URI ref = DefaultUriSchemeUtil.createUri(objectType, objectType);
      return _relatedItemsManager
               .getRelatedItemsSummary(ref, null, onlyFavorites, false, relationsViewId);
   }

   /**
    * Retrieves a list of related items of a given object for a given relation id
    *
    * @param relationId the id of the relation. Only related items of this relation
    *                   should be returned.
    * @param objectId the id of the object whose related items are being retrieved.
    * @param defaultProperties if set true, returns all related items with default properties,
    *                          otherwise return all related items with name and description.
    * @return the list of related items
    * @throws Exception
    */
   @RequestMapping("/{relationId}/{objectId:.*}")
   @ResponseBody
   public List<Map<String, Object>> getRelatedItemsByRelationId(
            @PathVariable("relationId") String relationId,
            @PathVariable("objectId") String objectId,
            @RequestParam(value="defaultProperties", defaultValue="false") boolean defaultProperties)
               throws Exception {

      // Literal paths such as /summary/... and /simple/... are more specific than this variable
      // pattern, so Spring routes them to their own handlers. A relationId named like those
      // literals never reaches this method.
      Object ref = _objectReferenceService.getReference(objectId, true);
      return getRelatedItemsByRelationIdFromManager(ref, relationId, defaultProperties);
   }

   /**
    * Retrieves a list of related items of all objects of a given type for a given relation id
    *
    * @param relationId the id of the relation. Only related items of this relation
    *                   should be returned.
    * @param objectType the type of the object. Only related items of this type
    *                   should be returned.
    * @param defaultProperties if set true, returns all related items with default properties,
    *                          otherwise return all related items with name and description.
    * @return the list of related items
    * @throws Exception
    */
   @RequestMapping("/{relationId}")
   @ResponseBody
   public List<Map<String, Object>> getRelatedItemsByRelationIdAndType(
            @PathVariable("relationId") String relationId,
            @RequestParam(value="objectType", required=true) String objectType,
            @RequestParam(value="defaultProperties", defaultValue="false") boolean defaultProperties)
               throws Exception {
      // A request to /relateditems/summary goes to the literal /summary mapping, not here, even
      // though "summary" would also fit {relationId}.
      URI ref = DefaultUriSchemeUtil.createUri(objectType, objectType);
      return getRelatedItemsByRelationIdFromManager(ref, relationId, defaultProperties);
   }

   /**
    * Retrieves a list of all related items identifers and their names
    * for a given object id
    *
    * @param objectId the id of the object. We are looking for this object's
    *                   related items
    * @return the list of related items identifers and their names
    * @throws Exception
    */
   @RequestMapping("/simple/{objectId:.*}")
   @ResponseBody
   public List<SimpleRelatedItemResult>
   getSimpleRelatedItems(@PathVariable("objectId") String objectId)
            throws Exception {

      // Unlike the summary endpoints, there are no favorites or count flags; the manager receives
      // the reference alone.
      Object ref = _objectReferenceService.getReference(objectId, true);
      return _relatedItemsManager.getSimpleRelatedItems(ref);
   }

   /**
    * Retrieves a summary of a related item of a given object,
    * for a given list view id and for target type
    *
    * @param sourceObjectId the id of the object which related item is being retrieved.
    * @param listViewId the id of a list view configured in view registry configuration
    * @param targetType the type of the related item, which we want to retrieve.
    * @return the RelatedItemSummary of the related item.
    * @throws Exception
    */
   @RequestMapping("/relateditem/{objectId:.*}")
   @ResponseBody
   public RelatedItemSummary getRelatedItemSummary(
            @PathVariable("objectId") String sourceObjectId,
            @RequestParam(value="listViewId", required=true) String listViewId,
            @RequestParam(value="targetType", required=true) String targetType)
               throws Exception {

      // The {objectId:.*} pattern keeps dotted ids whole, as on the other id paths in this controller.
      Object sourceRef = _objectReferenceService.getReference(sourceObjectId, true);
      return _relatedItemsManager.getRelatedItemSummary(sourceRef, listViewId, targetType);
   }

   /**
    * Retrieves a list of related items for a given relation id and a given object ref.
    * @param objRef the reference of the object whose related items are being retrieved.
    * @param relationId the id of the relation. Only related items of this relation
    *                   should be returned.
    * @param defaultProperties if set true, returns all related items with default properties,
    *                          otherwise return all related items with name and description.
    * @return the list of related items
    */
   private List<Map<String, Object>> getRelatedItemsByRelationIdFromManager(
            Object objRef, String relationId, boolean defaultProperties) {
      // defaultProperties picks between the manager's DEFAULT_PROPERTIES list and no property list
      // at all. Per the contract above, no list means name and description only.
      List<Map<String, Object>> relatedItems;
      if (defaultProperties) {
         relatedItems = _relatedItemsManager.getRelatedItems(objRef, relationId,
                  RelatedItemsManager.DEFAULT_PROPERTIES);
      } else {
         // The null goes through a typed local, so the argument's static type is String[] rather
         // than an untyped null literal.
         String[] propsList = null;
         relatedItems = _relatedItemsManager.getRelatedItems(objRef, relationId, propsList);
      }
      return relatedItems;
   }

   /**
    * Retrieves a summary of all the related items of a given object.
    *
    * @param objRef the reference of the object which related items are being retrieved.
    * @param relationId if provided, returns the related items summary only for the given relation
    *                   or return null if the relation is not valid for the given object
    * @param onlyFavorites if set true, returns only the favorite related items summaries of the
    *                      given object
    * @param fetchCount if set true, from the returned related items summary,
    *                   we will also get the count of the related items for each relation.
    * @return the RelatedItemSummary array of the given object
    */
   private RelatedItemSummary[] getRelatedItemsFromManager(Object objRef, String relationId,
            boolean onlyFavorites, boolean fetchCount) throws Exception {
      // The trailing null means no relations view, so results are not grouped by a view registry
      // entry. The /list endpoints are the ones that pass a view id.
      return _relatedItemsManager.getRelatedItemsSummary(objRef,
               relationId, onlyFavorites, fetchCount, null);

   }
}
