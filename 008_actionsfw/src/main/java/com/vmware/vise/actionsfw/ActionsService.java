package com.vmware.vise.actionsfw;

import java.util.List;

/**
 * The public API of the Action framework.
 *
 */
public interface ActionsService {

   /**
    * Returns a list of the correspondent Actions. It applies the widest context
    * and only uses target types (if present). The pointed action uids will
    * be included in the list.
    * User can specify if only globals, type-specific or all actions are needed.
    *
    * If null is passed as ActionContext, it is ignored in the getting process.
    *
    * Returns a list of unique Actions.
    *
    * The determination whether the action is available is more an on-demand feature.
    *
    */
   List<Action> getActions(ActionsRequestSpec actionsReqSpec, boolean checkApplicability);

   /**
    * Returns a list of unique action evaluations.
    */
   List<ActionEvaluation> getEvaluatedActions(ActionsRequestSpec actionsReqSpec, boolean checkApplicability)
         throws Exception;

   /**
    * Returns a list of ActionMenuItem corresponding to the requested region Id of
    * the ActionMenuRequestSpec.
    */
   List<ActionMenuItem> getMenus(ActionMenusRequestSpec actionReqSpec) throws NullPointerException;

   ActionMenuItem getOrBuildMenu(ActionMenusRequestSpec actionReqSpec) throws NullPointerException;

   /**
     * Returns a list of toolbar actions
     *
     * If null is passed as ActionContext, it is ignored in the getting process.
     *
     * @return List of toolbar's actions with priority grouped actions in child node
     */
   List<ActionMenuItem> getToolbarActions(ActionToolbarRequestSpec actionMenuRequestSpec)
         throws NullPointerException;
}
