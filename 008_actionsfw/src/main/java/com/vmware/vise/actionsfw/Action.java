package com.vmware.vise.actionsfw;

import com.vmware.vise.util.IUID;

import java.util.List;

/**
 * Represents an action and contains information about it.
 *
 */
public interface Action extends IUID {

   /**
    * @return list of the target types that this action applies to. If it is a global action
    * (i.e. not related to specific objects), returns an empty list. Otherwise, it returns one or more targetTypes,
    * of which it returns in most cases just one. For actions that can be used to get type-independent information
    * it can return more than one targetTypes.
    */
   List<String> getApplicableTargetTypes();

   /**
    * If the action can is displayed in the user interface, the label should be translated to the current locale.
    * @return The label of the action which is be used when displaying the action in a list or a menu
    */
   String getLabel();

   /**
    * If the action can is displayed in the user interface, the description should be translated to the current locale.
    * @return The description of the action which is be used by the UI for example as link title
    */
   String getDescription();

  /**
    * @return the relative url to the icon button as specified in the ActionSpec or null if no icon was set.
    *         In case of multiple resolutions the segment "@2x" is appended after the filename, e.g.
    *         "/vise/images/ic_clone_vm_16.png" and "/vise/images/ic_clone_vm_16@2x.png".
    */
   String getIcon();

   /**
    * The confirmation title should be translated to the current locale.
    * @return if null, no confirmation dialog must be shown.
    */
   String getConfirmationTitle();

   /**
    * The confirmation text should be translated to the current locale.
    * @return If there is no explicit confirmation text for none, some and all.
    * If this method returns null and explicit confirmation texts are not set
    * no confirmation dialog is shown.
    */
   String getConfirmationText();

   /**
    * The confirmation text for none should be translated to the current locale.
    * @return the text for the case when no object fulfills the availability settings of the action.
    * (e.g. {actionLabel} will not be applied on any of the selected objects.)
    */
   String getConfirmationTextNone();

   /**
    * The confirmation text for some should be translated to the current locale.
    * @return the text for the case when some but not all objects fulfill the availability settings of the action.
    * (e.g. {actionLabel} will be applied on some of the selected objects.)
    */
   String getConfirmationTextSome();

   /**
    * The confirmation text for all should be translated to the current locale.
    * @return the text for the case when all objects fulfill the availability settings of the action.
    * (e.g. {actionLabel} will be applied on all of the selected objects.)
    */
   String getConfirmationTextAll();
}
