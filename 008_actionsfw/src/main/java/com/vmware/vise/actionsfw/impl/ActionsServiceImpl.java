/*
 * Answers action, menu and toolbar requests by combining action extensions that are cached in
 * memory with menu specs fetched on demand from the extension service. loadExtensions rebuilds
 * three shared caches under the write lock: the action extension info by UID, the UIDs by object
 * type, and the global UIDs. Requests read these caches under the read lock. getActions narrows
 * the candidate UIDs by global policy, explicit UIDs and target types, then turns the surviving
 * extension infos into ActionImpl objects. The menu paths build item trees from menu extension
 * points, drop items whose feature is off, empty submenus, inapplicable actions and stray
 * separators, and can fall back to a flat menu built from actions.
 */
package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.actionsfw.ActionMenuItem;
import com.vmware.vise.actionsfw.ActionMenuItemSpec;
import com.vmware.vise.actionsfw.ActionMenuItemType;
import com.vmware.vise.actionsfw.ActionMenusRequestSpec;
import com.vmware.vise.actionsfw.ActionPriorityGroup;
import com.vmware.vise.actionsfw.ActionSpec;
import com.vmware.vise.actionsfw.ActionToolbarRequestSpec;
import com.vmware.vise.actionsfw.ActionsRequestSpec;
import com.vmware.vise.actionsfw.ActionsService;
import com.vmware.vise.actionsfw.RequestPolicy;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.FeatureUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link ActionsService} which provides functionality of
 * Actions FW.
 */
class ActionsServiceImpl implements ActionsService, ExtensionListener {

   /**
    * Menu extension points queried when the request specifies no menu types.
    */
   private final List<String> MENU_EXT_POINTS;

   /**
    * Key under which the context's target objects are passed to the extension service as a filter.
    */
   private static final String CONTEXT_OBJECTS_FILTER_PROPERTY =
         "contextObjects";
   private static final Log _logger = LogFactory.getLog(ActionsServiceImpl.class);
   private final ExtensionService _extensionService;
   private final ActionsEvaluator _actionsEvaluator;
   private final ObjectReferenceService _objRefService;
   private final FeatureStateService _featureStateService;

   /**
    * Extension point whose extension infos are loaded into the action caches.
    */
   private final String ACTIONS_EXT_POINT;
   /**
    * Key is an action UID (unique ID), {@link ExtensionInfo} is the extension
    * info corresponding to a single {@link ActionSpec} object.
    */
   private final Map<String, ExtensionInfo> _eiByUid;
   /**
    * Metadata key on an action's extension info holding its comma-separated applicable object
    * types.
    */
   private static final String OBJECT_TYPE = "objectType";

   /**
    * Extension point providing the prioritized list actions for list views.
    */
   private static final String GLOBAL_LIST_ACTIONS =
         "vmware.prioritization.listActions";

   /**
    * Key is the object type, value is the set of action UIDs applicable
    * to that type.
    */
   private final Map<String, Set<String>> _actionUidsByType;

   /**
    * Action uids which are global (with no applicable object types).
    */
   private final Set<String> _globalActionUids;

   /**
    * The constructor leaves the three caches empty, and only loadExtensions fills them. Readers
    * hold the read lock while the cache rebuild holds the write lock, so a request never sees a
    * half-rebuilt cache. The lock is reentrant, so getEvaluatedActions can call getActions while
    * it already holds the read lock.
    */
   private final ReadWriteLock _readWriteLock =
         new ReentrantReadWriteLock();
   private final Lock _readLock = _readWriteLock.readLock();
   private final Lock _writeLock = _readWriteLock.writeLock();

   /**
    * @param extensionService
    *           Used for retrieving ActionsFW extensions.
    */
   public ActionsServiceImpl(final ExtensionService extensionService,
         ActionsEvaluator actionsEvaluator,
         ObjectReferenceService objRefService,
         FeatureStateService featureStateService,
         String actionExtPoint,
         List<String> menuExtPoints) {
      ACTIONS_EXT_POINT = actionExtPoint;
      MENU_EXT_POINTS = menuExtPoints;
      _extensionService = extensionService;
      _actionsEvaluator = actionsEvaluator;
      _objRefService = objRefService;
      _featureStateService = featureStateService;
      _eiByUid = new HashMap<>();
      _actionUidsByType = new HashMap<>();
      _globalActionUids = new HashSet<>();
   }

   /**
    * Handles plugin package events by reloading the caches with the
    * information of the registered actions.
    */
   @Override
   public void handleEvent(PluginPackageEvent event) {
      // The event's contents are not inspected: any plugin package event clears and rebuilds every
      // cache from scratch.
      loadExtensions();
   }

   @Override
   public List<Action> getActions(final ActionsRequestSpec actionsSpec,
         boolean includeServerAction) throws NullPointerException {
      if (actionsSpec == null) {
         throw new NullPointerException(
               "ActionsRequestSpec must not be null when requesting Actions");
      }
      try {
         _readLock.lock();

         Collection<String> candidateActionIds;
         boolean actionUidsSpecified = false;

         // This starts from a view of a live cache set (keySet or _globalActionUids) and not from
         // a copy, so the later steps only intersect it and never modify it.
         candidateActionIds = getCandidateActions(actionsSpec.globalActions);

         // Explicit UIDs narrow the candidates. For example, with EXCLUDE policy, candidates
         // {a,b,g} where g is global, and actionUids [b,g,z], the candidates become {b}. The flag
         // then turns off applicability filtering in getActionsList.
         if (!ArrayUtil.isNullOrEmpty(actionsSpec.actionUids)) {
            candidateActionIds = CollectionUtil.intersection(
                  candidateActionIds, actionsSpec.actionUids);
            actionUidsSpecified = true;
         }

         // A null result means neither the spec nor the context gives target types, so no type
         // filtering is applied at all.
         List<String> targetTypes = getApplicableTargetTypes(actionsSpec);

         if (targetTypes != null) {
            List<String> applicableTypes = targetTypes;
            Set<String> actionsByType = getActionIdsByTargetType(applicableTypes);
            // actionsByType is a fresh set, so adding the global UIDs here leaves the cache
            // unchanged. Without this step, global actions would be dropped by the intersection
            // below, because they are registered under no type.
            if (actionsSpec.globalActions == RequestPolicy.INCLUDE
                  || actionsSpec.globalActions == RequestPolicy.ONLY) {
               actionsByType.addAll(_globalActionUids);
            }
            // For example, types [A,B] with A→{x,y} and B→{y,z} give {y} plus the globals.
            // Intersecting with the candidates keeps the global policy intact.
            candidateActionIds = CollectionUtil.intersection(candidateActionIds,
                  actionsByType);
         }

         // ActionImpl is a subtype of Action, but generic lists are invariant, so the list is cast
         // through List<?> rather than copied.
         return (List<Action>) (List<?>) getActionsList(candidateActionIds,
               actionsSpec.context, actionUidsSpecified, includeServerAction);
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public List<ActionEvaluation> getEvaluatedActions(ActionsRequestSpec spec,
         boolean includeServerAction) throws Exception {
      if (spec == null) {
         throw new NullPointerException(
               "ActionsRequestSpec must not be null when evaluating Actions.");
      }
      if (spec.context == null) {
         throw new NullPointerException(
               "ActionContext must not be null when evaluating Actions.");
      }

      try {
         _readLock.lock();

         // A request with an empty result returns a new empty list and never calls the evaluator.
         final List<Action> actions = getActions(spec, includeServerAction);
         if (actions.size() < 1) {
            return new ArrayList<>();
         }

         // The third argument is the inverse of includeServerAction, and the same flag also
         // controls whether private actions were kept by getActions.
         return _actionsEvaluator.evaluate(actions, spec.context,
               !includeServerAction);
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public List<ActionMenuItem> getMenus(ActionMenusRequestSpec menusSpec) {
      try {
         _readLock.lock();

         // A null spec makes getMenusInternal throw NullPointerException. Sanitizing afterwards
         // removes submenus left empty and cleans up the separators at the top level.
         List<ActionMenuItem> menus = getMenusInternal(menusSpec);
         sanitizeActionsList(menus);
         return menus;
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public ActionMenuItem getOrBuildMenu(ActionMenusRequestSpec menusSpec) {
         try {
            _readLock.lock();

            // Only the first provider menu is used. Any others are logged and ignored, so their
            // order from the extension service decides which one wins.
            List<ActionMenuItem> providerMenus = getMenusInternal(menusSpec);
            sanitizeActionsList(providerMenus);
            final int menusSize = providerMenus.size();
            if (menusSize > 0) {
               if (menusSize > 1) {
                  _logger.error(
                        "More than one menu available for the selected objects.");
                  // Skipping the others..
                  for (int i = 1; i < menusSize; i++) {
                     _logger.error("Skipping menu with id: "
                           + providerMenus.get(i).getId());
                  }
               }
               ActionMenuItem menu = providerMenus.get(0);
               if (menu != null) {
                  // The chosen menu is pruned in place, removing actions that are unknown, private
                  // or not applicable to the context, and the same instance is returned.
                  return removeNonApplicableActions(menu, menusSpec.context);
               }
            }

            // Fallback when no provider menu exists: a flat, unnamed menu of the non-global
            // actions for the context, with server actions left out.
            ActionsRequestSpec actionsSpec = new ActionsRequestSpec();
            actionsSpec.globalActions = RequestPolicy.EXCLUDE;
            actionsSpec.context = menusSpec.context;
            List<Action> plainActions = getActions(actionsSpec, false);

            return buildMenu(plainActions);
         } finally {
            _readLock.unlock();
         }
   }

   @Override
   public List<ActionMenuItem> getToolbarActions(ActionToolbarRequestSpec spec) {
      if (spec == null) {
         throw new NullPointerException(
               "ActionToolbarRequestSpec should not be null");
      }

      if (spec.listViewId == null) {
         throw new NullPointerException(
               "listViewId should not be null");
      }

      // The toolbar read of priority groups is not under the read lock, because it uses only the
      // extension service. getActions below takes the lock itself.
      List<ActionPriorityGroup> priorityGroups = null;
      try {
         priorityGroups = _extensionService
               .getExtensionObjects(GLOBAL_LIST_ACTIONS, null, false);
      } catch (IllegalArgumentException e) {
         _logger.error("Malformed list actions request.", e);
      }

      // A malformed request also ends here, because priorityGroups stays null after the caught
      // exception.
      if (priorityGroups == null) {
         return new ArrayList<>();
      }

      List<String> toolbarActionIds = new ArrayList<>();
      // Every group whose regionId matches the list view adds its IDs, so several groups
      // concatenate in their list order and may repeat an ID.
      for (ActionPriorityGroup group : priorityGroups) {
         if (spec.listViewId.equals(group.regionId)) {
            toolbarActionIds.addAll(group.prioritizedIds);
         }
      }

      if (toolbarActionIds.isEmpty()) {
         return new ArrayList<>();
      }

      // With ONLY policy the candidates are the global actions, intersected with the prioritized
      // IDs. The result order follows getActionsList and the extension service, not the priority
      // list.
      ActionsRequestSpec actionSpec = new ActionsRequestSpec();
      actionSpec.globalActions = RequestPolicy.ONLY;
      actionSpec.context = spec.context;
      actionSpec.actionUids = toolbarActionIds;
      return buildMenuItems(getActions(actionSpec, false));
   }

   private ActionMenuItem removeNonApplicableActions(ActionMenuItem menu,
         ActionContext context) {
      // Because the UIDs are treated as specified, the extension lookup runs without a context
      // filter. Because server actions are excluded, private actions are missing from the map and
      // so are removed from the menu.
      List<ActionImpl> actions = getActionsList(getActionIdsFromMenu(menu),
            context, true, false);
      Map<String, ActionImpl> map = buildActionsMap(actions);
      removeNonApplicableActionsInternal(menu, context, map);
      return menu;
   }

   private static void removeNonApplicableActionsInternal(ActionMenuItem menu,
         ActionContext context, Map<String, ActionImpl> map) {
      // The ListIterator removes items in place, so the caller's menu tree itself is changed.
      ListIterator<ActionMenuItem> iterator = menu.getChildren()
            .listIterator();
      while (iterator.hasNext()) {
         ActionMenuItem item = iterator.next();
         switch (item.getType()) {
         // An action stays only if it was resolved and it evaluates as applicable to the context.
         case ACTION:
            ActionImpl action = map.get(item.getId());
            if (action == null || !action.evaluateApplicability(context)) {
               iterator.remove();
            }
            break;
         // Submenus are pruned depth-first, and a submenu left with no children is removed from
         // its parent.
         case MENU:
            removeNonApplicableActionsInternal(item, context, map);
            if (item.getChildren().isEmpty()) {
               iterator.remove();
            }
            break;
         default:
         }
      }
      // Removing items can leave separators side by side or at either end, so they are cleaned up
      // after each level.
      removeUnwantedSeparators(menu.getChildren());
   }

   private static Map<String, ActionImpl> buildActionsMap(
         List<ActionImpl> actions) {
      // If two actions share a UID, the later one in the list replaces the earlier one.
      Map<String, ActionImpl> map = new HashMap<>();
      for (Action action : actions) {
         map.put(action.getUid(), (ActionImpl) action);
      }
      return map;
   }

   /**
    * @return a list of action IDs within a single menu
    */
   private static List<String> getActionIdsFromMenu(ActionMenuItem menu) {
      List<String> actionIds = new ArrayList<>();

      // Items of any other type, such as a separator, contribute no IDs.
      if (ActionMenuItemType.ACTION.equals(menu.getType())) {
         actionIds.add(menu.getId());
      } else if (ActionMenuItemType.MENU.equals(menu.getType())) {
         for (ActionMenuItem item : menu.getChildren()) {
            actionIds.addAll(getActionIdsFromMenu(item));
         }
      }
      return actionIds;
   }

   /**
    * @return a list with all action IDs within multiple menus
    */
   private static List<String> getActionIdsFromMenus(List<ActionMenuItem> menus) {
      List<String> actionIds = new ArrayList<>();
      for (ActionMenuItem item : menus) {
         actionIds.addAll(getActionIdsFromMenu(item));
      }
      return actionIds;
   }

   /**
    * The container gets only a MENU type, with no UID or label, and holds one ACTION item per
    * action in list order.
    */
   private ActionMenuItem buildMenu(List<Action> actions) {
      ActionMenuItemSpec spec = new ActionMenuItemSpec();
      spec.type = ActionMenuItemType.MENU.name();
      ActionMenuItemImpl menu = new ActionMenuItemImpl(spec);
      menu.children = buildMenuItems(actions);
      return menu;
   }

   /**
    * Each item copies icon, label and UID from its action, so the list has the same size and order
    * as the input.
    */
   private List<ActionMenuItem> buildMenuItems(List<Action> actions) {
      List<ActionMenuItem> menuItems = new ArrayList<>(actions.size());
      for (Action action : actions) {
         ActionMenuItemSpec spec = new ActionMenuItemSpec();
         spec.icon = action.getIcon();
         spec.label = action.getLabel();
         spec.type = ActionMenuItemType.ACTION.name();
         spec.setUid(action.getUid());
         ActionMenuItemImpl menuItem = new ActionMenuItemImpl(spec);
         menuItems.add(menuItem);
      }
      return menuItems;
   }

   private List<ActionMenuItem> getMenusInternal(
         ActionMenusRequestSpec menusSpec) {
      if (menusSpec == null) {
         throw new NullPointerException(
               "ActionMenusRequestSpec must not be null.");
      }

      List<ActionMenuItem> menus = new ArrayList<>();
      Map<String, Object> filter = createFilterContext(menusSpec.context);
      // An explicitly empty menuTypes list queries no extension point and yields no menus, while
      // null falls back to the defaults.
      List<String> extensionPoints = menusSpec.menuTypes != null ?
            menusSpec.menuTypes : MENU_EXT_POINTS;
      List<ActionMenuItemSpec> specs;
      for (String extensionPoint : extensionPoints) {
         // The true flag asks for filtered lookups. The filter is null when the context has no
         // target objects.
         try {
            specs = _extensionService
                  .getExtensionObjects(extensionPoint, filter, true);
         } catch (IllegalArgumentException e) {
            _logger.error("Malformed menus request.", e);
            continue;
         }
         // A null menuIds accepts every spec. A non-null list keeps only the specs whose UID is in
         // it.
         for (ActionMenuItemSpec spec : specs) {
            // Check if IDs filter is present and whether it contains this ID
            if (menusSpec.menuIds != null && !menusSpec.menuIds.contains(spec.getUid())) {
               continue;
            }
            // A null result means the spec was filtered out or built an empty menu. Hosted points
            // may add several items.
            List<ActionMenuItem> items = createMenuItems(menusSpec.context, spec, extensionPoint);
            if (items != null) {
               menus.addAll(items);
            }
         }
      }
      return menus;
   }

   /**
    * This method will take the spec and build menu items from it. In most cases,
    * the result list contains 1 item but when the spec is of type "HOSTEDPOINT" it can
    * contain more than 1 item.<br/>
    * This method should return null when the item has been filtered out or
    * the built menu item doesn't have any children.
    */
   private List<ActionMenuItem> createMenuItems(ActionContext context,
         ActionMenuItemSpec spec, String extensionPoint) {
      // For Hosted Point, the extension points are defined under itself
      if (spec.type.equals("HOSTEDPOINT")) {
         // if Hosted point is filtered out, then all menu items under it
         // needs to be filtered out
         if (isItemFilteredOut(spec)) {
            // A hosted point whose feature is off hides everything below it, without querying its
            // nested extension point.
            return null;
         }

         // Recursively process the hosted extension points and return the menu items
         ActionMenusRequestSpec menusSpec = new ActionMenusRequestSpec();
         // The hosted point's UID is used as the extension point to query. The nested request
         // carries only the context, so its menuTypes never fall back to the defaults and no
         // menuIds filter applies below it.
         menusSpec.context = context;
         menusSpec.menuTypes = ArrayUtil.toArrayList(new String[] { spec.getUid() });

         return getMenusInternal(menusSpec);
      } else {
         ActionMenuItem item = createMenuItem(spec, extensionPoint, context);
         if (item == null) {
            return null;
         }

         return ArrayUtil.toArrayList(new ActionMenuItem[] { item });
      }
   }

   private ActionMenuItem createMenuItem(ActionMenuItemSpec spec,
         String extensionPoint, ActionContext context) {
      // The extension point is recorded on top-level items only. Children built from spec.children
      // get null.
      ActionMenuItemImpl item = new ActionMenuItemImpl(spec, extensionPoint);

      if (isItemFilteredOut(item)) {
         return null;
      }

      // An action item with no icon or label is filled from the cached action spec. Values already
      // set on the menu item are kept.
      if (item.getType().equals(ActionMenuItemType.ACTION)) {
         if (item.getIcon() == null || item.getLabel() == null) {
            populateActionMenuItemFromAction(item);
         }
      }

      else if (item.getType().equals(ActionMenuItemType.MENU)
            && !ArrayUtil.isNullOrEmpty(spec.children)) {
         // Children are built recursively, so hosted points and nested menus inside a submenu are
         // expanded as well.
         List<ActionMenuItem> children = new ArrayList<>();
         for (ActionMenuItemSpec childSpec : spec.children) {
            List<ActionMenuItem> menuItems = createMenuItems(context, childSpec, null);
            // don't add empty menus
            if (menuItems != null) {
               children.addAll(menuItems);
            }
         }
         // don't add empty menus
         if (children.isEmpty()) {
            // A submenu whose children were all filtered out is dropped. A MENU spec with no
            // children at all skips this branch and is returned, so later sanitizing may remove
            // it.
            return null;
         }
         item.children = children;
      }
      // if the item type is ACTION,SEPARATOR, it will contain no children
      return item;
   }

   /**
    * Filters out the {@link ActionMenuItem} object if it doesn't have
    * the required feature
    *
    *
    * @param item
    *           {@link ActionMenuItem} object which provides the feature
    * @return true if the {@link ActionMenuItem} object has been filtered out.
    */
   private boolean isItemFilteredOut(ActionMenuItemImpl item) {
      String requiredFeatureExpr = StringUtil
            .returnNullIfEmpty(item.getFeature());
      // The item is hidden when its feature expression does not hold; an empty feature string is
      // normalized to null first, which requires no feature.
      boolean isFilteredOut = !FeatureUtil.evaluateFeatureExpression(
            _featureStateService, requiredFeatureExpr);
      // Filtered items are logged at info level with the expression that failed.
      if (isFilteredOut) {
         _logger.info(item.getId() + " has been filtered out. "
               + "Either feature is disabled or feature does not exist. Feature Expression: "
               + requiredFeatureExpr);
      }
      return isFilteredOut;
   }

   /**
    * Filters out the {@link ActionMenuItem} object if it doesn't have
    * the required feature
    *
    *
    * @param spec
    *           {@link ActionMenuItemSpec} object which provides the feature
    * @return true if the {@link ActionMenuItem} object has been filtered out.
    */
   private boolean isItemFilteredOut(ActionMenuItemSpec spec) {
      // Same rule as the overload above, applied to a spec before any item is built. HOSTEDPOINT
      // specs are checked through this overload.
      String requiredFeatureExpr = StringUtil.returnNullIfEmpty(spec.feature);
      boolean isFilteredOut = !FeatureUtil.evaluateFeatureExpression(
            _featureStateService, requiredFeatureExpr);
      if (isFilteredOut) {
         _logger.info(spec.getUid() + " has been filtered out."
               + " Either feature is disabled or feature does not exist. "
               + "Feature Expression: "
               + requiredFeatureExpr);
      }
      return isFilteredOut;
   }

   /**
    * Recursive: each submenu is sanitized first, and a submenu left empty is removed.
    */
   private void sanitizeActionsList(List<ActionMenuItem> actions) {
      ListIterator<ActionMenuItem> it = actions.listIterator();
      while (it.hasNext()) {
         ActionMenuItem action = it.next();
         if (action.getType().equals(ActionMenuItemType.MENU)) {
            sanitizeActionsList(action.getChildren());
            if (action.getChildren().isEmpty()) {
               _logger.debug("Removed from list while sanitizing menu since submenu was empty"
                     + action.getId());
               it.remove();
            }
         }
      }
      // Separators are cleaned up after the removals, so a removed submenu cannot leave doubled or
      // dangling separators.
      removeUnwantedSeparators(actions);
   }

   private static void removeUnwantedSeparators(List<ActionMenuItem> actions) {
      // One pass removes the later of each pair of adjacent separators. For example, [A,S,S,S,B]
      // becomes [A,S,S,B] after the first match, and since the next S now follows S, it ends as
      // [A,S,B].
      ListIterator<ActionMenuItem> it = actions.listIterator();
      while (it.hasNext()) {
         ActionMenuItem a = it.next();
         if (a.getType().equals(ActionMenuItemType.SEPARATOR) && it.hasPrevious()) {
            // After next(), previousIndex() is the index of the current item, so subtracting 1
            // gives the item before it. For the second element, that is 1 - 1 = 0.
            int previousIdx = it.previousIndex() - 1;
            if (previousIdx > -1 && actions.get(previousIdx).getType()
                  .equals(ActionMenuItemType.SEPARATOR)) {
               _logger.debug("Removed consecutive separators");
               it.remove();
            }
         }
      }
      // Only one leading and one trailing separator are removed. This suffices because the pass
      // above has already collapsed any runs.
      if (actions.size() > 0 && actions.get(0).getType()
            .equals(ActionMenuItemType.SEPARATOR)) {
         actions.remove(0);
      }
      if (actions.size() > 0 && actions.get(actions.size() - 1).getType()
            .equals(ActionMenuItemType.SEPARATOR)) {
         actions.remove(actions.size() - 1);
      }
   }

   private void populateActionMenuItemFromAction(ActionMenuItemImpl item) {
      // An item with no cached extension info, or whose spec resolves to null, keeps its missing
      // fields and only logs an error.
      ExtensionInfo ext = _eiByUid.get(item.getId());
      ActionSpec spec = null;
      if (ext != null) {
         spec = (ActionSpec) _extensionService.getExtensionObject(ext,
               null, true);
      }
      if (spec == null) {
         _logger.error("Action not found: " + item.getId());
      } else {
         // Only missing fields are taken from the action spec, so a label or icon set in the menu
         // spec takes priority.
         if (item.getLabel() == null) {
            item.label = spec.label;
         }
         if (item.getIcon() == null) {
            item.icon = spec.icon;
         }
      }
   }

   /**
    * Will return the list of applicable target types for the provided objects
    */
   private List<String> getTargetTypes(List<Object> objects) {
      // Null means no objects were given, while an empty list yields an empty list.
      if (objects == null) {
         return null;
      }

      if (objects.size() == 0) {
         return new ArrayList<>();
      }

      // A set removes duplicate types, so ten objects of one type give a single entry. The list
      // order is then unspecified.
      Set<String> types = new HashSet<>();
      for (Object obj : objects) {
         types.add(ActionsServiceUtil.getTargetType(obj, _objRefService));
      }
      return new ArrayList<>(types);
   }

   private Collection<String> getCandidateActions(RequestPolicy global) {
      Set<String> candidates;
      // INCLUDE gives every action, ONLY gives just the global ones, and any other policy,
      // including null, gives the non-global ones.
      if (global == RequestPolicy.INCLUDE) {
         candidates = _eiByUid.keySet();
      } else if (global == RequestPolicy.ONLY) {
         candidates = this._globalActionUids;
      } else {
         candidates = CollectionUtil.minus(_eiByUid.keySet(), _globalActionUids);
      }
      return candidates;
   }

   private List<String> getApplicableTargetTypes(ActionsRequestSpec spec) {
      Collection<String> types = null;

      // The spec's own target types come first. If the context also has target objects, only the
      // types found in both are kept.
      if (!ArrayUtil.isNullOrEmpty(spec.targetTypes)) {
         types = new HashSet<>(spec.targetTypes);
      }

      if (spec.context != null && !ArrayUtil.isNullOrEmpty(
            spec.context.getTargetObjects())) {
         List<String> contextTypes = getTargetTypes(
               spec.context.getTargetObjects());
         // types may still be null here if the spec named no target types. This call then decides
         // the result from the context types alone.
         types = CollectionUtil.intersection(contextTypes, types);
      }

      return types == null ? null : new ArrayList<>(types);
   }

   private List<ActionImpl> getActionsList(Collection<String> candidateActionIds,
         final ActionContext context, boolean actionUidsSpecified,
         boolean includeServerAction) {
      // Return early so the extension service is not called for an empty request.
      if (candidateActionIds.size() == 0) {
         return new ArrayList<>(0);
      }

      List<ActionImpl> actions = new ArrayList<>(candidateActionIds.size());
      List<ExtensionInfo> eis = new ArrayList<>(candidateActionIds.size());
      for (String uid: candidateActionIds) {
         // Null UIDs fail the whole request, while unknown UIDs are only logged and skipped.
         if (uid == null) {
            throw new NullPointerException(
                  "ActionsRequestSpec.actionUids must not contain null");
         }
         ExtensionInfo ei = _eiByUid.get(uid);
         if (ei == null) {
            _logger.error("No action with uid" + uid +
                  " registered with the ActionsService");
         } else {
            eis.add(ei);
         }
      }

      List<ActionSpec> specs;
      // Filtered lookups pass the target objects so that extensions can drop actions that do not
      // fit them. An explicit UID list skips that filter.
      if (actionUidsSpecified) {
         // No filtering for applicability.
         // Server should return all actions even if it knows there are not applicable.
         specs = _extensionService.getExtensionObjects(
               eis, null, true);
      } else {
         Map<String, Object> filterCtx = createFilterContext(context);
         specs = _extensionService.getExtensionObjects(
               eis, filterCtx, true);
      }

      for (ActionSpec spec : specs) {
         // Private actions are left out unless server actions are requested.
         if (!includeServerAction && spec.privateAction) {
            continue;
         }

         actions.add(createAction(spec));
      }

      return actions;
   }

   /**
    * Returns the UIDs of actions available for all of the given target types.
    * Global actions are added by the caller.
    */
   private Set<String> getActionIdsByTargetType(List<String> targetTypes) {
      // A null or empty list yields an empty set, which matches no typed actions.
      if (ArrayUtil.isNullOrEmpty(targetTypes)) {
         return new HashSet<>();
      }

      Set<String> result = null;
      for (String objectType : targetTypes) {
         if (objectType == null) {
            throw new NullPointerException(
                  "ActionsRequestSpec.targetTypes should not contain null");
         }

         // An unknown type contributes an empty set. This empties the intersection and logs a
         // warning.
         Set<String> byType = _actionUidsByType.get(objectType);

         if (byType == null) {
            if (!_actionUidsByType.keySet().contains(objectType)) {
               _logger.warn("No Actions registered for target type " + objectType + ".");
            }
            byType = new HashSet<>();
         }

         // The first type seeds a copy of its set, so retainAll on later types never changes the
         // cache.
         if (result == null) {
            result = new HashSet<>(byType);
         } else {
            result.retainAll(byType);
         }

         // Once the intersection is empty, no later type can add to it, so the loop stops. The
         // remaining types are then never checked for null.
         if (result.size() == 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Creates filter for extension point lookups
    */
   private Map<String, Object> createFilterContext(ActionContext context) {
      // The filter maps CONTEXT_OBJECTS_FILTER_PROPERTY to an Object array of the target objects.
      Map<String, Object> filterCtx = null;
      // With no target objects the filter is null, so no extension filter runs.
      if (context != null &&
            !ArrayUtil.isNullOrEmpty(context.getTargetObjects())) {
         filterCtx = new HashMap<>();
         filterCtx.put(CONTEXT_OBJECTS_FILTER_PROPERTY,
               context.getTargetObjects().toArray());
      }
      return filterCtx;
   }

   /**
    * Creates ActionImpl instance from ActionSpec.
    *
    * @param spec Action specification information.
    * @return ActionImpl instance
    */
   private ActionImpl createAction(ActionSpec spec) {
      // Applicable types are read from the cached extension info. If the UID is not cached, ei is
      // null and getApplicableTypes fails.
      ExtensionInfo ei = _eiByUid.get(spec.getUid());
      List<String> applicableTypes = getApplicableTypes(ei);
      return new ActionImpl(spec, applicableTypes, _objRefService);
   }

   private void loadExtensions() {
      try {
         _writeLock.lock();
         // All three caches are cleared together, so extensions no longer registered disappear. A
         // UID seen twice keeps the last extension info in the map.
         _eiByUid.clear();
         _actionUidsByType.clear();
         _globalActionUids.clear();

         for (ExtensionInfo ei : _extensionService.getExtensionInfos(ACTIONS_EXT_POINT)) {
            _eiByUid.put(ei.getId(), ei);

            addEiToTypesCache(ei);
         }

      } finally {
         _writeLock.unlock();
      }
   }

   private void addEiToTypesCache(ExtensionInfo ei) {
      // Actions with no applicable types are global. All others are indexed under each of their
      // types.
      List<String> applicableTypes = getApplicableTypes(ei);
      if (applicableTypes.size() == 0) {
         _globalActionUids.add(ei.getId());
         return;
      }

      for(String type: applicableTypes) {
         Set<String> actions = _actionUidsByType.get(type);
         if (actions == null) {
            actions = new HashSet<>();
            _actionUidsByType.put(type, actions);
         }
         actions.add(ei.getId());
      }
   }

   private List<String> getApplicableTypes(ExtensionInfo ei) {
      // A missing metadata map or objectType entry yields an empty list, which makes the action
      // global.
      Map<String, Object> metadata = ei.getMetadata();
      Object objectTypes = null;
      if (metadata != null) {
         objectTypes = metadata.get(OBJECT_TYPE);
      }
      if (objectTypes == null) {
         return new ArrayList<>();
      }
      // The value is split on commas and each part trimmed, so "A, B" gives ["A","B"].
      return ArrayUtil.toArrayList(StringUtil.splitAndTrim(
            objectTypes.toString(), ","));
   }
}
