package com.vmware.vise.mvc.telemetry;

/**
 * Reports whether telemetry collection for the Customer Experience Improvement Program may run.
 */
public interface DataCollectionConfigurator {

   /**
    * Checks if the user has enabled collection of telemetry data for the
    * Customer Experience Improvement Program.
    * 
    * @return true if Customer Experience Improvement Program is enabled.
    */
   boolean isCeipEnabled();

}
