package com.vmware.vise.actionsfw;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.IUID;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an action specification setup using an xml file.
 * It contains all of the necessary information for a particular
 * action like availability, visual parameteres, additional data, etc.
 *
 */
@XmlRootElement(name = "object")
public class ActionSpec implements IUID {
   private String _uid;

   /**
    * The uid of the action should match the {@link ActionMethodSpec}
    */
   @Override
   public String getUid() {
      return _uid;
   }
   public void setUid(String uid) {
      _uid = uid;
   }

   /**
    * Label of the ActionSpec to be displayed to the user.
    * Used if no button or menu item is entered for this.
    */
   @optional
   public String label;

   /**
    * Description of the ActionSpec to be displayed to the user.
    */
   @optional
   public String description;

   /**
    *
    * @return relative url to the icon to use in the action buttons.
    * In case of multiple resolutions, the following naming convention must be used for Action-Icons:
    * *For ActionIcons the segment "@2x" is appended after the filename,
    * e.g. "/vise/images/ic_clone_vm_16.png" and "/vise/images/ic_clone_vm_16@2x.png"
    */
   @optional
   public String icon;

   /**
    * The name of the property used for evaluating the availability of the action
    * This only works on boolean properties.
    * A value such as "!isAvailable" means it is available if the property "isAvailable"
    * evaluates to false.
    * Empty or null means it is always available.
    */
   @optional
   public String availabilityProperty;

   public boolean privateAction;

   /**
    * Translatable text to be used when notAvailable
    */
   @optional
   public String notAvailableText;

   /**
    * Required permissions to be executed, comma separated
    */
   @optional
   public String requiredPrivileges;

   /**
    * 1..n method IDs, comma separated
    */
   @optional
   public String operationIds;

   /**
    * Specifies whether the action accepts multiple targets
    */
   @optional
   public boolean acceptsMultipleTargets;

   /**
    * Specifies whether the action accepts heterogeneous targets
    */
   @optional
   public boolean acceptsHeterogeneousTargets;

   /**
    * If set, a confirmation popup will be shown with the title to the use and the yes-no-text.
    */
   @optional
   public String confirmationTitle;

   /**
    * The yes-no-text to be shown if a confirmation popup is shown.
    */
   @optional
   public String confirmationText;


   /**
    * The text to be shown if the action will not be applied on any of the selected objects in the confirmation message.
    * (e.g. {actionLabel} will not be applied on any of the selected objects.)
    */
   @optional
   public String confirmationTextNone;

   /**
    * The text to be shown if the action will be applied on some of the selected objects in the confirmation message.
    * (e.g. {actionLabel} will be applied on some of the selected objects.)
    */
   @optional
   public String confirmationTextSome;


   /**
    * The text to be shown if the action will be applied on all objects in the confirmation message.
    * (e.g. {actionLabel} will be applied on all of the selected objects.)
    */
   @optional
   public String confirmationTextAll;

   /**
    * Client-side extension point identifier that provides the ActionInvoker.
    * It is used to identify which extension point will fill the InvokerService with client-side action invokers.
    */
   public String invoker;

   /**
    * Translatable mapping to be used by the Invoker and the matching extension points when
    * fulfilling an action.
    */
   @optional
   public Map<String, String> additionalData;

}
