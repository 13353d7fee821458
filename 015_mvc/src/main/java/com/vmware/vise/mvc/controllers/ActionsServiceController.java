/*
 * Exposes the actions framework over HTTP GET under /actionsService, returning toolbar items,
 * menus, action descriptions and action evaluations as response bodies. Each handler fills a
 * request spec from its parameters and passes it to the injected ActionsService. Handlers that
 * accept targetUids first resolve them to object references through getObjectRefsForTargets and
 * attach them to the spec in an ActionContext. Handlers that fetch a single action or menu by id
 * throw IllegalArgumentException on a blank id or an empty result, and leave the error response to
 * the inherited exception handling.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.actionsfw.ActionMenuItem;
import com.vmware.vise.actionsfw.ActionMenusRequestSpec;
import com.vmware.vise.actionsfw.ActionToolbarRequestSpec;
import com.vmware.vise.actionsfw.ActionsRequestSpec;
import com.vmware.vise.actionsfw.ActionsService;
import com.vmware.vise.actionsfw.RequestPolicy;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/actionsService")
public class ActionsServiceController extends ExceptionHandler {
   /**
    * Used only for warnings: targets that cannot be resolved and menu uids that match more than
    * one menu.
    */
   private static final Log _logger = LogFactory.getLog(ActionsServiceController.class);
   private final ActionsService _actionsService;
   private final ObjectReferenceService _objectReferenceService;

   @Autowired
   public ActionsServiceController(
         final ActionsService actionsService,
         @Qualifier("objectReferenceService") final ObjectReferenceService objectReferenceService) {
      _actionsService = actionsService;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Spring rejects a request without listViewId. When targetUids is absent, the context gets null
    * target objects, not an empty list.
    */
   @RequestMapping(value = "/toolbar", method = RequestMethod.GET)
   @ResponseBody
   public List<ActionMenuItem> getToolbarActions(
      @RequestParam(value = "listViewId", required = true) final String listViewId,
      @RequestParam(value = "targetUids", required = false) final String[] targetUids) {
      final ActionToolbarRequestSpec spec = new ActionToolbarRequestSpec();
      spec.listViewId = listViewId;

      final ActionContext context = new ActionContext();
      context.setTargetObjects(getObjectRefsForTargets(targetUids));
      spec.context = context;

      return _actionsService.getToolbarActions(spec);
   }

   @RequestMapping(value = "/menu", method = RequestMethod.GET)
   @ResponseBody
   public ActionMenuItem getOrBuildMenu(
         @RequestParam(value = "menuType", required = true) final String menuType,
         @RequestParam(value = "targetUids", required = false) final String[] targetUids) {
      final ActionMenusRequestSpec spec = new ActionMenusRequestSpec();
      // The menuType value is split at commas and each part becomes one entry in spec.menuTypes,
      // so a single request can build a menu from several types.
      spec.menuTypes = ArrayUtil.toArrayList(StringUtil.splitAndTrim(menuType, ","));

      final ActionContext context = new ActionContext();
      context.setTargetObjects(getObjectRefsForTargets(targetUids));
      spec.context = context;

      return _actionsService.getOrBuildMenu(spec);
   }

   /**
    * The ":.*" pattern keeps the whole uid, dots included; otherwise Spring's suffix matching
    * could drop the text after the last dot.
    */
   @RequestMapping(value = "/actions/descriptions/{actionUid:.*}", method = RequestMethod.GET)
   @ResponseBody
   public Action getAction(@PathVariable("actionUid") final String actionUid) {
      if (StringUtil.isNullOrWhitespace(actionUid)) {
         throw new IllegalArgumentException("Action identifer must not be null or empty.");
      }

      final ActionsRequestSpec spec = new ActionsRequestSpec();
      spec.actionUids = ArrayUtil.toArrayList(new String[] { actionUid });
      // The spec names exactly one uid, so the caller expects a list of zero or one action.
      final List<Action> actions = _actionsService.getActions(spec, false);

      if (actions.size() == 0) {
         throw new IllegalArgumentException("No Action registered with ID " + actionUid + ".");
      }
      // The assert runs only when the JVM has assertions enabled. Without them, extra matches are
      // ignored and the first one is returned.
      assert actions.size() == 1 : "Received more than one action with ID " + actionUid + ".";

      return actions.get(0);
   }

   @RequestMapping(value = "/actions/descriptions", method = RequestMethod.GET)
   @ResponseBody
   public List<Action> getActions(
         @RequestParam(value = "actionUids", required = false)
         final String[] actionUids,
         @RequestParam(value = "targetTypes", required = false)
         final String targetTypes,
         @RequestParam(value = "globalActions", required = false)
         final String globalActions)
   {
      final ActionsRequestSpec spec = new ActionsRequestSpec();
      spec.actionUids = ArrayUtil.toArrayList(actionUids);
      spec.targetTypes = ArrayUtil.toArrayList(StringUtil.splitAndTrim(targetTypes, ","));
      if (!StringUtil.isNullOrWhitespace(globalActions)) {
         // The name is uppercased, so the parameter matches a RequestPolicy constant in any letter
         // case. A name that matches no constant makes Enum.valueOf throw
         // IllegalArgumentException.
         spec.globalActions = RequestPolicy.valueOf(globalActions.toUpperCase());
      }

      return _actionsService.getActions(spec, false);
   }

   @RequestMapping(value = "/actions/evaluations/{actionUid:.*}", method = RequestMethod.GET)
   @ResponseBody
   public ActionEvaluation getActionEvaluation(
         @PathVariable("actionUid") final String actionUid,
         @RequestParam(value = "targetUids", required = false) final String[] targetUids)
                   throws Exception {
      if (StringUtil.isNullOrWhitespace(actionUid)) {
         throw new IllegalArgumentException("Action identifer must not be null or empty.");
      }

      final ActionContext actionContext = new ActionContext();
      actionContext.setTargetObjects(getObjectRefsForTargets(targetUids));

      final ActionsRequestSpec spec = new ActionsRequestSpec();
      spec.context = actionContext;
      spec.actionUids = ArrayUtil.toArrayList(new String[] { actionUid });
      // Unlike getAction, the spec here carries the target context, so the result depends on which
      // objects the action is evaluated against.
      final List<ActionEvaluation> evaluations = _actionsService.getEvaluatedActions(spec, false);

      if (evaluations.size() == 0) {
         throw new IllegalArgumentException("No Action registered with ID " + actionUid + ".");
      }

      assert evaluations.size() == 1 : "Found more than one action with ID " + actionUid + ".";
      return evaluations.get(0);
   }

   /**
    * Unlike the single-uid endpoint, an empty result is returned as an empty list rather than
    * raised as an error.
    */
   @RequestMapping(value = "/actions/evaluations", method = RequestMethod.GET)
   @ResponseBody
   public List<ActionEvaluation> getActionEvaluations(
         @RequestParam(value = "actionUids", required = false) final String[] actionUids,
         @RequestParam(value = "targetUids", required = false) final String[] targetUids,
         @RequestParam(value = "globalActions", required = false) final String globalActions,
         @RequestParam(value = "skipActionFilteringStage", required = false, defaultValue = "false") boolean skipActionFilteringStage)
               throws Exception {
      final ActionContext actionContext = new ActionContext();
      actionContext.setTargetObjects(getObjectRefsForTargets(targetUids));

      final ActionsRequestSpec spec = new ActionsRequestSpec();
      spec.context = actionContext;
      // spec.actionUids is set only for a non-empty array; otherwise the spec keeps the value it
      // was constructed with.
      if (!ArrayUtil.isNullOrEmpty(actionUids)) {
         spec.actionUids = ArrayUtil.toArrayList(actionUids);
      }
      if (!StringUtil.isNullOrEmpty(globalActions)) {
         spec.globalActions = RequestPolicy.valueOf(globalActions.toUpperCase());
      }

      return _actionsService.getEvaluatedActions(spec, skipActionFilteringStage);
   }

   @RequestMapping(value = "/menus", method = RequestMethod.GET)
   @ResponseBody
   public List<ActionMenuItem> getMenus() {
      final ActionMenusRequestSpec spec = new ActionMenusRequestSpec();
      return _actionsService.getMenus(spec);
   }

   @RequestMapping(value = "/menus/{menuType:.*}", method = RequestMethod.GET)
   @ResponseBody
   public List<ActionMenuItem> getMenus(
         @PathVariable("menuType") final String menuType,
         @RequestParam(value = "targetUids", required = false) final String[] targetUids) {
      if (StringUtil.isNullOrWhitespace(menuType)) {
         throw new IllegalArgumentException("Menu type must not be null or empty.");
      }

      List<ActionMenuItem> hMenus = null;
      final ActionMenusRequestSpec spec = new ActionMenusRequestSpec();
      spec.menuTypes = ArrayUtil.toArrayList(StringUtil.splitAndTrim(menuType, ","));

      // With no targets, the spec is sent without a context; with targets, getApplicableMenus adds
      // one before the call.
      if (ArrayUtil.isNullOrEmpty(targetUids)) {
         hMenus = _actionsService.getMenus(spec);
      } else {
         hMenus = getApplicableMenus(targetUids, spec);
      }

      return hMenus;
   }

   @RequestMapping(value = "/menus/{menuType:.*}/{menuUid:.*}", method = RequestMethod.GET)
   @ResponseBody
   public ActionMenuItem getMenu(
         @PathVariable("menuType") final String menuType,
         @PathVariable("menuUid") final String menuUid,
         @RequestParam(value = "targetUids", required = false) final String[] targetUids) {
      if (StringUtil.isNullOrWhitespace(menuType)) {
         throw new IllegalArgumentException("Menu type must not be null or empty.");
      }
      if (StringUtil.isNullOrWhitespace(menuUid)) {
         throw new IllegalArgumentException("Menu uid must not be null or empty.");
      }

      List<ActionMenuItem> hMenus = null;
      final ActionMenusRequestSpec spec = new ActionMenusRequestSpec();
      // Unlike getMenus, menuType is not split here, so "a,b" is treated as one type name.
      spec.menuTypes = ArrayUtil.toArrayList(new String[] { menuType });
      spec.menuIds = ArrayUtil.toArrayList(new String[] { menuUid });

      if (ArrayUtil.isNullOrEmpty(targetUids)) {
         hMenus = _actionsService.getMenus(spec);
      } else {
         hMenus = getApplicableMenus(targetUids, spec);
      }

      // Zero matches is an error. More than one only logs a warning, and the first menu the
      // service returned is used.
      if (hMenus.size() == 0) {
         throw new IllegalArgumentException("No menu registered with uid " + menuUid + ".");
      }

      if (hMenus.size() > 1) {
         _logger.warn("More than one menu registered with uid " + menuUid);
      }

      return hMenus.get(0);
   }

   /**
    * Writes the context into the caller's spec object, so the spec passed in is changed by this
    * call.
    */
   private List<ActionMenuItem> getApplicableMenus(
         final String[] targetUids,
         final ActionMenusRequestSpec spec)
   {
      final ActionContext context = new ActionContext();
      context.setTargetObjects(getObjectRefsForTargets(targetUids));
      spec.context = context;

      return _actionsService.getMenus(spec);
   }

   /**
    * Returns null, not an empty list, for a null or empty array. Uids that resolve to no reference
    * are logged and skipped; for example, ["a","b"] with only "a" resolvable gives a one-element
    * list and one warning. If no uid resolves, the result is an empty list.
    */
   private List<Object> getObjectRefsForTargets(final String[] targetUids) {
      if (ArrayUtil.isNullOrEmpty(targetUids)) {
         return null;
      }

      final List<Object> targets = new ArrayList<Object>(targetUids.length);

      for (final String uid : targetUids) {
         final Object objectRef = _objectReferenceService.getReference(uid, true);
         if (objectRef == null) {
            _logger.warn("Object " + uid + " could not be found.");
         } else {
            targets.add(objectRef);
         }
      }

      return targets;
   }

}
