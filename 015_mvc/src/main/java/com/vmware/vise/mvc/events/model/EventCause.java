package com.vmware.vise.mvc.events.model;

/**
 * One possible cause of an event, from the event's long description.
 */
public class EventCause {

   /**
    * What may have caused the event.
    */
   public String description;

   /**
    * What to do about it.
    */
   public String action;
}
