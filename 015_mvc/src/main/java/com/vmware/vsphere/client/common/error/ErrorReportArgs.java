package com.vmware.vsphere.client.common.error;

/**
 * Names the failed task or event whose error stack is asked for, and its server.
 */
public class ErrorReportArgs {
   /** The key of the event, or null. */
   public String eventId;
   /** The key of the task, or null. */
   public String taskId;
   /** The key of the parent task, or null. */
   public String parentTaskId;
   /** The guid of the server of the task or event. */
   public String serverGuid;
}
