package com.vmware.vise.core.model;

/**
 * Constants used in server side
 */
public class CoreModelConstants {

   /**
    * Recursion info: only elements directly related to the triggering entity.
    */
   public static final String INFO_RECURSION_SELF = "recursion.self";

   /**
    * Recursion info: only elements indirectly related to the triggering entity
    * (the entity's child elements).
    */
   public static final String INFO_RECURSION_CHILDREN = "recursion.children";

   /**
    * Recursion info: all the elements related to the triggering entity.
    */
   public static final String INFO_RECURSION_ALL = "recursion.all";

   /**
    * The name of the type of vSphere task.
    */
   public static final String TASK_TYPE = "vsphere:Task";

   /**
    * The name of the type of vSphere event.
    */
   public static final String EVENT_TYPE = "vsphere:Event";

   /**
    * The name of the type of vSphere scheduled task.
    */
   public static final String SCHEDULED_TASK_TYPE = "vsphere:ScheduledTask";

   /**
    * The name of the property queried from vSphere to obtain an info object.
    */
   public static final String INFO_PROPERTY = "info";

   /**
    * The name of the property queried from vSphere to obtain the name of an
    * info object.
    */
   public static final String TASK_INFO_NAME_PROPERTY = "taskInfoName";

   /*
    * The name of the property queried from vSphere to obtain an info object
    * which has a context sensitive message
    */
   public static final String CONTEXT_SENSITIVE_MESSAGE_PROPERTY =
         "contextSensitiveMessage";

   /*
    * The name of the property queried from vSphere to obtain info object
    * which contains info about the configuration of the task
    */
   public static final String SCHEDULED_TASK_INFO_PROPERTY =
      "scheduledTaskInfo";

   /*
    * The name of the property queried from vSphere to obtain info object
    * which contains info about the execution of the task
    */
   public static final String SCHEDULED_TASK_EXECUTION_INFO_PROPERTY =
         "scheduledTaskExecutionInfo";

   /**
    * The name of the property which provides a readable name of an object.
    */
   public static final String NAME_PROPERTY = "name";

   /**
    * The name of the property queried from vSphere to obtain scheduler task
    * object
    */
   public static final String SCHEDULED_TASK_PROPERTY = "scheduledTask";

   /*
    * The name of the property queried from vSphere to obtain execution info
    * object which contains info about the execution
    */
   public static final String EXECUTION_INFO_PROPERTY = "executionInfo";

   /**
    * The name of the property queried from vSphere, containing initiator data
    */
   public static final String INFO_INITIATOR_PROPERTY = INFO_PROPERTY + "."
         + "initiator";

   /**
    * The name of the property queried from vSphere, containing an entity
    * reference
    */
   public static final String INFO_ENTITY_PROPERTY = INFO_PROPERTY + ".entity";

   /**
    * The name of the property queried from vSphere, containing all elements
    * related to the triggering entity
    */
   public static final String INFO_RECURSION_PROPERTY = INFO_PROPERTY +
         ".recursion";

   /**
    * The name of the property queried from vSphere, containing a systemUser
    */
   public static final String INFO_SYSTEMUSER_PROPERTY = INFO_PROPERTY + "." +
         "systemUser";

   /**
    * The name of the property queried from vSphere, containing a list of users
    */
   public static final String INFO_USERLIST_PROPERTY = INFO_PROPERTY + "." +
         "userList";

   /**
    * The name of the property queried from vSphere, containing a category of
    * an event
    */
   public static final String INFO_CATEGORY_PROPERTY = INFO_PROPERTY + "." +
         "category";

   /**
    * The name of the property queried from vSphere to obtain the begin time
    * of scheduled tasks
    */
   public static final String INFO_BEGINTIME_PROPERTY = "beginTime";

   /**
    * The name of the property queried from vSphere to obtain the end time of
    * scheduled tasks
    */
   public static final String INFO_ENDTIME_PROPERTY = "endTime";

   /**
    * The name of the property queried from vSphere, containing a list of tasks
    */
   public static final String INFO_RECENTTASKS_PROPERTY = INFO_PROPERTY + "."
         + "recentTasks";

   /**
    * The name of the property queried from vSphere, containing a list of tasks
    */
   public static final String INFO_ACTIVETASKS_PROPERTY = INFO_PROPERTY + "."
         + "activeTasks";

   /**
    * The name of the property queried from vSphere, containing a list of root
    * tasks
    */
   public static final String INFO_ROOTTASKS_PROPERTY = INFO_PROPERTY + "."
         + "rootTasks";

   /**
    * The name of the property queried from vSphere, containing the event chain
    * id of a task
    */
   public static final String INFO_EVENTCHAINID_PROPERTY = INFO_PROPERTY + "."
         + "eventChainId";

   /**
    * The name of the property queried from vSphere, containing a server guid
    */
   public static final String INFO_SERVERGUID_PROPERTY = INFO_PROPERTY + "."
         + "serverGuid";

   /**
    * The name of the property stored in session, containing current page of
    * a dataset
    */
   public static final String INFO_CURRENTPAGE_PROPERTY = INFO_PROPERTY + "."
         + "currentPage";

   /**
    * The name of the property stored in session, indicating whether we are
    * requesting the prev page
    */
   public static final String INFO_REQUESTING_PREVPAGE = "requestingPrevPage";

   /**
    * The name of the property queried from vSphere, containing max results
    *  per source
    */
   public static final String INFO_MAXRESULTSPERSOURCE_PROPERTY =
         INFO_PROPERTY + "." + "maxResultsPerSource";

   /**
    * The name of the parameter to be set to the context object of an extension
    * invocation
    */
   public static final String CONTEXT_OBJECT_PARAMETER_NAME =
         "contextObject";

}
