package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;

import java.util.Date;

/**
 * The client-side adaption for the server-side
 * Task model data object.
 */
@data
public class ClientTaskInfo {

   public String key;
   public Object taskRef;
   public String serverGuid;
   public String source;
   public String description;
   public String details;
   public String primaryIconId;
   public String labelIds;
   public Object entity;
   public String entityName;
   public String entityType;
   public Object result;
   public String resultName;
   public String resultType;
   /**
    * Null until set, like the other object fields here.
    */
   public TaskState state;
   public String initiator;
   public String service;
   public boolean cancelable;
   public boolean pausable;
   public Exception error;
   /**
    * progress, cancelable, pausable and eventChainId are primitives, so they default to 0 or false
    * when never set.
    */
   public int progress;
   public Date queueTime;
   public Date startTime;
   public Date completionTime;
   public int eventChainId;

   public String parentTaskKey;
   public String rootTaskKey;

   /**
    * Uids of taskRef, entity and result, and the icon of the entity type; filled in for the
    * client from the fields above.
    */
   public String taskUid;
   public String entityUid;
   public String resultEntityUid;
   public String entityIconId;


}
