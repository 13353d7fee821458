/*
 * Copies a ClientEventInfo into an EventListItemData for display. setEventListItemData first
 * copies the plain fields and formats the creation time. It builds linkable entities with a new
 * LinkableEntityParser and parses the optional long-description XML into a description and a cause
 * list. When the event has a target entity, it resolves the entity's uid through
 * ObjectReferenceService and its icon through ObjectTypesManager. One XML factory and one date
 * formatter are held per instance and reused on every call.
 */
package com.vmware.vise.mvc.events;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.event.ClientEventInfo;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.mvc.events.model.EventCause;
import com.vmware.vise.mvc.events.model.EventListItemData;
import com.vmware.vise.mvc.model.ObjectTypeSpec;
import com.vmware.vise.mvc.objecttypes.ObjectTypesManager;
import com.vmware.vise.util.DocumentBuilderFactorySource;
import com.vmware.vise.util.StringUtil;

import java.io.StringReader;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EventFormatter {

   private ObjectReferenceService _objectReferenceService;

   private ObjectTypesManager _objectTypesManager;

   /**
    * A fresh DocumentBuilder is created from this factory on each parse.
    */
   private DocumentBuilderFactory dbFactory =
      DocumentBuilderFactorySource.INSTANCE.createDocumentBuilderFactory();

   /**
    * Month/day/year with a 12-hour clock and an AM/PM marker, with no zero padding on month, day
    * or hour.
    */
   private SimpleDateFormat dateFormatter = new SimpleDateFormat(
         "M/d/yyyy h:mm:ss a");

   private static final Log _logger = LogFactory.getLog(EventFormatter.class);


   public EventFormatter(ObjectReferenceService objectReferenceService,
         ObjectTypesManager objectTypesManager) {
      this._objectReferenceService = objectReferenceService;
      this._objectTypesManager = objectTypesManager;
   }

   private void parseLongDescription(EventListItemData itemData,
         ClientEventInfo clientEvent) {

      // With no XML, longDescription and causes on the item are left as they were.
      if (StringUtil.isNullOrEmpty(clientEvent.longDescription)) {
         return;
      }

      Document doc;
      try {
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         doc = dBuilder.parse(new InputSource(
               new StringReader(clientEvent.longDescription)));

         // get the first description tag
         NodeList descriptions = doc.getElementsByTagName("description");
         // getElementsByTagName lists all descendants in document order, and i < 1 keeps only the
         // first, which could be a description inside a cause element if that one comes first.
         for (int i = 0; i < descriptions.getLength() && i < 1; i++) {
            itemData.longDescription = descriptions.item(i).getTextContent();
         }

         // get the cause tags with their action and description children
         NodeList causes = doc.getElementsByTagName("cause");
         // One EventCause per cause element; a cause with neither child keeps null fields.
         EventCause[] eventCauses = new EventCause[causes.getLength()];
         for (int i = 0; i < causes.getLength(); i++) {
            NodeList actionDescriptions = causes.item(i).getChildNodes();
            eventCauses[i] = new EventCause();
            // Only direct children are checked; whitespace text nodes match neither name and are
            // skipped.
            for (int j = 0; j < actionDescriptions.getLength(); j++) {
               String nodeName = actionDescriptions.item(j).getNodeName();
               String nodeContent = actionDescriptions.item(j).getTextContent();
               if (nodeName.equals("description")) {
                  eventCauses[i].description = nodeContent;
               } else if (nodeName.equals("action")) {
                  eventCauses[i].action = nodeContent;
               }
            }
         }
         // Reached only if the whole loop succeeds; an earlier failure leaves causes unset even
         // when longDescription was already filled.
         itemData.causes = eventCauses;
      } catch (SAXException e) {
         //do nothing
      } catch (Exception e) {
         // Any non-SAX failure is logged with the event type id, while malformed XML
         // (SAXException) is dropped by the branch above without a log.
         _logger.warn("Failed to deserialize event long description XML for eventTypeId: " + clientEvent.eventTypeId);
      }
   }

   public void setEventListItemData(EventListItemData itemData,
         ClientEventInfo clientEvent) {
      // The parser holds no state, so a new one per call is enough.
      LinkableEntityParser entityParser = new LinkableEntityParser();
      itemData.associatedEntities = clientEvent.associatedEntities;
      itemData.linkableEntities = entityParser.getLinkableEntities(clientEvent);
      itemData.linkableFormattedMessage = clientEvent.linkableFormattedMessage;
      itemData.fullFormattedMessage = clientEvent.fullFormattedMessage;
      itemData.categoryKey = clientEvent.categoryKey;
      itemData.categoryName = clientEvent.categoryName;
      // Stores the same timestamp both as epoch milliseconds and as formatted text; createdTime
      // must be non-null or this line throws.
      itemData.createdTime = clientEvent.createdTime.getTime();
      itemData.createdTimeText = dateFormatter.format(clientEvent.createdTime);
      itemData.userName = clientEvent.userName;
      itemData.nativeEventType = clientEvent.eventTypeId;
      itemData.serverGuid = clientEvent.serverGuid;
      itemData.key = clientEvent.key;
      itemData.chainId = clientEvent.chainId;
      // Runs after the plain fields are copied, so a bad XML description cannot stop them from
      // being set.
      parseLongDescription(itemData, clientEvent);

      // The cast requires targetEntityMor to be either null or a ManagedObjectReference.
      ManagedObjectReference targetEntityRef = (ManagedObjectReference) clientEvent.targetEntityMor;
      if (targetEntityRef != null) {
         String targetEntityId = _objectReferenceService.getUid(
               targetEntityRef);
         itemData.targetEntityId = targetEntityId;
         itemData.targetEntityName = clientEvent.targetEntityName;
         itemData.labelIds = clientEvent.labelIds;
         // The spec is looked up by the reference's type string; a missing spec only logs a
         // warning and leaves targetIcon unset.
         ObjectTypeSpec targetObjectTypeSpec = _objectTypesManager.getObjectTypeSpec(
               targetEntityRef.getType());
         if (targetObjectTypeSpec != null) {
            itemData.targetIcon  = targetObjectTypeSpec.icon;
         } else {
            _logger.warn("No ObjectTypeSpec registered for: "+ targetEntityRef.getType());
         }
      }
   }

}
