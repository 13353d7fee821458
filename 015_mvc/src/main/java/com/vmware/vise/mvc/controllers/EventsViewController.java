package com.vmware.vise.mvc.controllers;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.event.ClientEventInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.events.EventFormatter;
import com.vmware.vise.mvc.events.model.EventListItemData;
import com.vmware.vise.mvc.objecttypes.ObjectTypesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller that provides JSON data for the events view.
 * 
 */
@Controller
public class EventsViewController extends ExceptionHandler {

   private final ObjectReferenceService _objectReferenceService;

   private final ObjectTypesManager _objectTypesManager;

   private final QuerySpecBuilder _querySpecBuilder;
   
   private final QueryExecutor _queryExecutor;
   
   private final EventFormatter _eventFormatter;
   
   /**
    * Simple name of the binding class, "Event". It serves as the resource type for both the
    * constraints and the query.
    */
   private static final String EVENT_TYPE = Event.class.getSimpleName();
   

   @Autowired
   public EventsViewController(ObjectReferenceService objectReferenceService,
         DataService dataService,  ObjectTypesManager objectTypesManager, 
         QuerySpecBuilder querySpecBuilder, QueryExecutor queryExecutor) {
      _objectReferenceService = objectReferenceService;
      _objectTypesManager = objectTypesManager;
      _querySpecBuilder = querySpecBuilder;
      _queryExecutor = queryExecutor;
      _eventFormatter = new EventFormatter(_objectReferenceService, _objectTypesManager);
   }
   
   /**
    * Handler method. Returns the events for the current 
    * page (for the given object).
    * 
    * @param objectId optional id of the object the events relate to
    * @param requestedPage the requested page number
    * @param requestingPrevPage whether the previous page is requested
    * @param serverGuid optional server guid to filter by
    * @param chainId optional event chain id to filter by
    * @return the formatted events, or null if the query returned no data
    */
   @ResponseBody
   @RequestMapping(value = "/events")
   public List<EventListItemData> getEvents(
         @RequestParam(value = "objectId",
               required = false)
         String objectId,
         @RequestParam(value = "requestedPage",
               defaultValue = "0")
         int requestedPage,
         @RequestParam(value = "requestingPrevPage",
               defaultValue = "false")
         boolean requestingPrevPage,
         
         @RequestParam(value = "serverGuid",
               required = false)
         String serverGuid, 
         
         @RequestParam(value = "chainId",
               required = false)
         Integer chainId
         )
         throws Exception {
      
      // create conjoiner
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      // All nested constraints must hold together. If objectId and serverGuid are both given, each
      // adds its own info.serverGuid constraint, and both must match.
      compositeConstraint.conjoiner = Conjoiner.AND;
      
      List<Constraint> nestedConstraints = new ArrayList<Constraint>();
      
      // constraint on page (number)
      nestedConstraints.add(createPropertyConstraint("info.currentPage",
            requestedPage));
      
      // constraint on requestingPrevPage
      nestedConstraints.add(createPropertyConstraint("requestingPrevPage",
            requestingPrevPage));
      
      // constraint on the related object (if any)
      ManagedObjectReference morObject = null;
      // A given objectId restricts events to that entity, with recursion set to recursion.all.
      // When the id resolves to a ManagedObjectReference, that reference's server guid is added as
      // a constraint as well.
      if (objectId != null) {
         Object objectRef = _objectReferenceService.getReference(objectId, true);
         
         nestedConstraints.add(createPropertyConstraint("info.entity", objectRef));
         nestedConstraints.add(createPropertyConstraint("info.recursion", "recursion.all"));
         
         // morObject stays null when objectId is absent or does not resolve to a
         // ManagedObjectReference. It is still passed as the contextObject parameter below.
         if (objectRef instanceof ManagedObjectReference) {
            morObject = (ManagedObjectReference) objectRef;
            nestedConstraints.add(createPropertyConstraint("info.serverGuid",
                  morObject.getServerGuid()));
         }
      }
      
      // optional constraints passed by the caller
      if (serverGuid != null) {
         nestedConstraints.add(createPropertyConstraint("info.serverGuid",
               serverGuid));
      }
      if (chainId != null) {
         nestedConstraints.add(createPropertyConstraint("info.eventChainId",
               chainId));
      }
      
      // add nested constraints the compositeConstraint
      compositeConstraint.nestedConstraints = nestedConstraints.toArray(new Constraint[nestedConstraints.size()]);
      
      // requested properties of the event resource type
      String[] propertyNames = new String[] { 
            "info",
            "taskInfoName",
            "contextSensitiveMessage",
            };
      
      // create the querySpec
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(compositeConstraint,
            propertyNames, Collections.singleton(EVENT_TYPE));
      
      // set param MOR for contextObject
      ParameterSpec contextObjectParam = new ParameterSpec();
      contextObjectParam.propertyName = "contextObject";
      contextObjectParam.parameter = morObject;
      // Only the first property spec receives the contextObject parameter.
      querySpec.resourceSpec.propertySpecs[0].parameters = 
            new ParameterSpec[]{contextObjectParam};
      
      // get the result of the query after it has been run
      ResultSet resultSet = _queryExecutor.getData(querySpec);
      // A missing result set returns null, while a set with no items returns an empty list.
      if (resultSet == null) {
         return null;
      }
      
      // "pretty print" the result set
      return formatResults(resultSet, morObject, serverGuid);
   }

   private PropertyConstraint createPropertyConstraint(String propertyName, 
         Object propertyValue) {
      return QueryUtil.createPropertyConstraint(EVENT_TYPE,
            propertyName, Comparator.EQUALS, propertyValue);
   }
   
   /**
    * Formats the result set into a List of formatted information for each event
    * 
    * @param resultSet the query result
    * @param morObject the related object, may be null
    * @param serverGuid the requested server guid, may be null
    * @return the list of formatted events
    */
   private List<EventListItemData> formatResults(final ResultSet resultSet, 
         final ManagedObjectReference morObject, 
         final String serverGuid) {
      List<EventListItemData> eventList = new ArrayList<EventListItemData>();
      
      // Properties are matched by name, so their order within an item does not matter, and unknown
      // names are ignored. Each result item yields exactly one list entry, even when none of its
      // properties match.
      for (ResultItem item : resultSet.items) {
         EventListItemData eventListItem = new EventListItemData();
         
         for (PropertyValue property : item.properties) {
            if (property.propertyName.equals("taskInfoName")) {
               eventListItem.taskInfoName = (String) property.value;
               
            } else if (property.propertyName.equals("contextSensitiveMessage")) {
               eventListItem.contextSensitiveMessage = (String) property.value;
               
            } else if (property.propertyName.equals("info")) {
               _eventFormatter.setEventListItemData(eventListItem, 
                     (ClientEventInfo) property.value);
            }
         }
         eventList.add(eventListItem);
      }
      return eventList;
   }
}
