/*
 * Holds one event's data as plain public fields for sending to the client. It has no methods, so
 * callers fill and read the fields directly. Any field left unset stays null, zero or false.
 */
package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;

import java.util.Date;
import java.util.Map;

/**
 * Simple data structure for sending
 * event data to the client.
 */
@data
public class ClientEventInfo {

   public Object serverEvent;
   public String categoryKey;
   public String categoryName;
   public String serverGuid;
   public String primaryIconId;
   public String labelIds;
   public String eventType;
   public String eventTypeId;
   public String longDescription;
   /**
    * Boxed Boolean, so this flag can be null as well as true or false.
    */
   public Boolean isTaskEvent;
   public String fullFormattedMessage;
   public String linkableFormattedMessage;

   public Date createdTime;
   public int key;
   public int chainId;
   public String userName;
   public String targetEntityName;
   public Object targetEntityMor;

   public Map<String, ClientEventEntityInfo> associatedEntities;
   public Object[] existingEntities;

   public ClientEventDetailInfo eventDetail;

}
