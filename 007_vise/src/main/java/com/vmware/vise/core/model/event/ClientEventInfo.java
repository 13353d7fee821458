package com.vmware.vise.core.model.event;

import com.vmware.vise.core.model.data;

import java.util.Date;
import java.util.Map;

/**
 * A client-event info class.
 *
 */
@data
public class ClientEventInfo {

   public Object serverEvent;

   public String eventType;

   public String primaryIconId;
   public String labelIds;

   public ClientEventDetailInfo eventDetail;

   /**
    * Entity which exists on the server
    */
   public Object[] existingEntities;

   public Boolean isTaskEvent;

   public Date createdTime;

   public String userName;

   public String fullFormattedMessage;

   public String categoryKey;

   public String categoryName;

   public String serverGuid;

   public String targetEntityName;

   /**
    * Stored as Object, like serverEvent and existingEntities, so no type is enforced on
    * assignment.
    */
   public Object targetEntityMor;

   public String linkableFormattedMessage;

   public String eventTypeId;

   public String longDescription;

   /**
    * chainId and key are primitives and read 0 when never set, unlike the Boolean isTaskEvent,
    * which stays null.
    */
   public int chainId;

   public int key;

   /**
    * A mapping from a placeholder name defined in a full formatted message
    * to an actual entity argument associated with the event and the placeholder where it appears.
    */
   public Map<String, ClientEventEntityInfo> associatedEntities;
}
