package com.vmware.vise.core.model.monitor;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.util.Date;

/**
 * Represents a VSphere Issue which can be logged, core.UI.monitor'ed, etc.
 */
@data
public class IssueInfo {
   /**
    * Fixed serialization version number. Java serialization rejects stored instances whose value
    * differs, so change it only when the fields change in a way older serialized forms cannot be
    * read.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Custom provider specific type, such as event type
    */
   public String typeDisplayName;

   /**
    * Entity for which issue is target or related.
    */
   public Object entity;

   /**
    * Entity name at the time of issue creation
    */
   public String entityName;

   /**
    * Issue short description
    */
   public String description;

   /**
    * Timestamp at which issue was reported
    */
   @optional
   public Date timestamp;

   /**
    * Severity level of this issue
    */
   @optional
   public IssueStatus status;

   /**
    * Source of this issue: Event manager, vc-alarm provider...
    */
   @optional
   public String source;

   /**
    * Issue extra info.
    */
   @optional
   public Object details;

   /**
    * Additional info that providers can attach to IssueInfo, e.g. service
    * specific identifiers
    */
   @optional
   public Object service;

}
