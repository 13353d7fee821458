package com.vmware.vsphere.client.common.error;

/**
 * Gives the error stacks of failed tasks and events.
 */
public interface ErrorReportService {

   /**
    * @return the error stack of the task or event that args names
    */
   ErrorStack getErrorStack(ErrorReportArgs args) throws Exception;
}
