package com.vmware.vise.mvc.events.model;

import com.vmware.vise.core.model.event.ClientEventEntityInfo;

import java.util.Map;

/**
 * One event of the events list, sent as a Json object.
 */
public class EventListItemData {
   public String taskInfoName;
   public String contextSensitiveMessage;

   public Map<String, ClientEventEntityInfo> associatedEntities;
   public Map<String, ClientEventEntityInfo> linkableEntities;
   public String linkableFormattedMessage;
   public String fullFormattedMessage;
   public String categoryKey;
   public String categoryName;

   /**
    * Milliseconds since the epoch.
    */
   public long createdTime;
   public String createdTimeText;
   public String userName;
   public String nativeEventType;
   public String serverGuid;
   public int key;
   public int chainId;

   /**
    * The first description of the long description.
    */
   public String longDescription;
   public EventCause[] causes;

   public String targetEntityId;
   public String targetEntityName;
   public String labelIds;
   public String targetIcon;
}
