package com.vmware.vise.mvc.issues.model;

import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.core.model.optional;

import java.util.List;

/**
 * Holds a minimal set of information related to an issue
 * <p>
 * This is the class that the media serializers serialize. Such objects are sent in JSON format to the client after a
 * getIssueSummary API call.
 * <p>
 * Instances of this class are exposed to clients and UI plug-ins. The media serializers serialize them in JSON format
 * to be handled by the Client. This is why we need to be careful when we change an instance var or add a new one here
 */
public class IssueSummaryItem {

   /**
    * The uid of the issue.
    */
   public String issueUid;

   /**
    * The id of the entity that the issue is set to.
    */
   public String entityId;

   /**
    * The name of the entity that the issue is set to.
    */
   public String entityName;

   /**
    * Sent to the client under this field name, so renaming it changes the JSON that the client and
    * UI plug-ins read.
    */
   public String description;

   /**
    * This field represents the issue event text date (when event type is online/offline date of the event, when event
    * type is color changed, startDate of monitoring activity).
    */
   @optional
   public String dateText;

   /**
    * Plain string: this class does not check it against any set of values.
    */
   public String issueType;

   public IssueStatus status;

   /**
    * A set of key-value pairs with information that is specific for the issuer of the issue, the Service that has
    * produced the issue or the UI that displays the issue
    */
   @optional
   public Object details;

   /**
    * A list of actions that can be used to resolve the issues
    */
   public List<ActionEvaluation> actionEvaluations;

   /**
    * The entity that this issue is raised on.
    * <p>
    * Entity can be a reference to a managed object.
    */
   public Object entity;
}
