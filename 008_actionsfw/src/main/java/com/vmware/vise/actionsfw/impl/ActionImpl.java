/*
 * Wraps an ActionSpec as an Action and decides, for a context, whether the action fits the targets
 * (evaluateApplicability) and whether it can run on each target (evaluateAvailability).
 * ActionsEvaluator first filters actions with evaluateApplicability, merges
 * getPropsNeededForEvaluation and getOperationIds across them to fetch one PropertyValueMap, then
 * hands that map to evaluateAvailability. The per-target checks are privileges, disabled
 * operations and the availability property, and each failed check can add a message. Spec strings
 * are normalized on read: empty text becomes null and comma lists are split and trimmed.
 */
package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.actionsfw.ActionSpec;
import com.vmware.vise.actionsfw.EvaluationStatus;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.util.PropertyValueMap;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ActionImpl implements Action {
   private static final Log _logger = LogFactory.getLog(ActionImpl.class);
   private static final String DEFAULT_BUNDLE = "actionsService";
   /**
    * Property read from each target when the spec lists required privileges; it holds the
    * privileges granted on that target.
    */
   private static final String PRIVILEGES_PROPERTY = "grantedPrivileges";
   /**
    * Public because ActionsEvaluator adds it to the fetched properties when any action has
    * operation ids.
    */
   public static final String DISABLED_METHODS = "disabledMethod";

   private final ActionSpec _spec;
   private final ObjectReferenceService _objRefService;
   /**
    * Empty for a global action; applicableToType and evaluateApplicability call size() on it, so
    * it must be non-null when they run.
    */
   private List<String> _applicableTargetTypes;

   /**
    * Throws NullPointerException both for a null spec and for a blank uid. Missing label and icon,
    * or a missing invoker, only log a warning and the action is still built.
    */
   ActionImpl(ActionSpec spec, List<String> applicableTargetTypes, ObjectReferenceService objRefService) {
      // validate inputs
      String errMsg = null;
      if (spec == null) {
         errMsg = "ActionSpec must not be null";
      } else if (StringUtil.isNullOrWhitespace(spec.getUid())) {
         errMsg = "ActionSpec.getUid() must not be null or empty";
      }
      if (errMsg != null) {
         throw new NullPointerException(errMsg);
      }

      _spec = spec;
      _objRefService = objRefService;
      _applicableTargetTypes = applicableTargetTypes;

      // getLabel and getIcon read _spec, so these checks must follow the assignment above.
      if (this.getLabel() == null && this.getIcon() == null) {
         _logger.warn("Action " + this.getUid() + " has no visual representation.");
      }
      if (this.getInvoker() == null) {
         _logger.warn("Action " + this.getUid() + " is a no-op as it does not specify an invoker.");
      }
   }

   @Override
   public String getUid() {
      return _spec.getUid();
   }

   public void setUid(String uid) {
      // NO-OP: the uid always comes from the spec.
   }

   @Override
   public String getLabel() {
      // An empty label counts as absent, so the constructor also warns for "".
      return StringUtil.returnNullIfEmpty(_spec.label);
   }

   @Override
   public String getDescription() {
      return StringUtil.returnNullIfEmpty(_spec.description);
   }

   @Override
   public String getIcon() {
      return StringUtil.returnNullIfEmpty(_spec.icon);
   }

   @Override
   public String getConfirmationTitle() {
      // Unlike label and icon, the confirmation texts are returned as stored, without turning ""
      // into null.
      return _spec.confirmationTitle;
   }

   @Override
   public String getConfirmationText() {
      return _spec.confirmationText;
   }

   @Override
   public String getConfirmationTextNone() {
      return _spec.confirmationTextNone;
   }

   @Override
   public String getConfirmationTextSome() {
      return _spec.confirmationTextSome;
   }

   @Override
   public String getConfirmationTextAll() {
      return _spec.confirmationTextAll;
   }

   @Override
   public List<String> getApplicableTargetTypes() {
      return _applicableTargetTypes;
   }

   /**
    * Example: two targets of type VM, with acceptsMultipleTargets set and applicable types [VM],
    * never enter the mismatch branch and end with applicableToType("VM") = true. A null context
    * throws NullPointerException.
    */
   boolean evaluateApplicability(ActionContext context) {
      if (context == null) {
         throw new NullPointerException("context must not be null");
      }
      List<Object> targetObjects = context.getTargetObjects();

      // No targets: only actions with no applicable target types pass; the private flag is not
      // consulted here.
      if (ArrayUtil.isNullOrEmpty(targetObjects)) {
         // if there are no target objects, accept only global actions (i.e. actions which do not apply to a specific
         // target type)
         return getApplicableTargetTypes().size() == 0;
      }
      // Rejects several targets before any type lookup when the spec allows only one.
      if (targetObjects.size() > 1 && !acceptsMultipleTargets()) {
         return false;
      }

      String previousType = null;
      for (Object target : targetObjects) {
         String actualType = ActionsServiceUtil.getTargetType(target,
               _objRefService);

         // if they are unequal, this means it's either heterogeneous or the
         // action wants to be applied to only one of them and not the others.
         if (previousType != null && !previousType.equals(actualType)) {
            // On a type change both types must be applicable and heterogeneous targets accepted;
            // e.g. [VM, Host] against applicable types [VM] fails at Host.
            if (!acceptsHeterogeneousTargets() || !applicableToType(previousType)
                  || !applicableToType(actualType)) {
               return false;
            }
         }
         previousType = actualType;
      }

      // For a single-typed list only this final check tests the shared type; mixed lists already
      // had each changing pair checked in the loop.
      return applicableToType(previousType);
   }

   /**
    * The context must not be null. The action is available when there are no targets, or when at
    * least one target passes every check. propertyMap may be null when nothing needed fetching and
    * is passed through unchanged.
    */
   ActionEvaluation evaluateAvailability(ActionContext context, PropertyValueMap propertyMap) {
      ActionEvaluationImpl actionEvaluation = new ActionEvaluationImpl (this, context);

      actionEvaluation.available = false;
      if (ArrayUtil.isNullOrEmpty(context.getTargetObjects())) {
         // if we have no target objects, then we consider the action available
         actionEvaluation.available = true;
      } else {
         actionEvaluation.evaluationStatusMap = new HashMap <String, EvaluationStatus> ();

         for (Object target : context.getTargetObjects()) {
            EvaluationStatus status = evaluateAvailability(target, propertyMap);
            // Keyed by uid, so two targets with the same uid keep only the later status, while
            // either one can still set available.
            actionEvaluation.evaluationStatusMap.put(_objRefService.getUid(target), status);
            if (status.isAvailable()) {
               actionEvaluation.available = true;
            }
         }
      }

      actionEvaluation.timestamp = new Date();
      actionEvaluation.invoker = _spec.invoker;

      if (actionEvaluation.isAvailable()) {
         actionEvaluation.additionalData = _spec.additionalData;
      }

      return actionEvaluation;
    }

   /**
    * @return a list of property names this Action needs for evaluation,
    *    empty if none is needed
    */
   List<String> getPropsNeededForEvaluation() {
      // A Set removes duplicates. E.g. availabilityProperty "!isOn" with privileges "a,b" gives
      // isOn and grantedPrivileges, in no fixed order, because getAvailabilityProperty strips the
      // "!".
      Set<String> neededProps = new HashSet <String> ();

      if (getAvailabilityProperty() != null) {
         neededProps.add(getAvailabilityProperty());
      }
      if (getRequiredPrivileges() != null) {
         neededProps.add(PRIVILEGES_PROPERTY);
      }
      return new ArrayList<String> (neededProps);
   }

   /**
    * @return method IDs specified in the action spec or null if no methods were specified
    */
   String[] getOperationIds() {
      // Blank text is treated as no operations; "opA, opB" becomes ["opA", "opB"].
      if (StringUtil.isNullOrWhitespace(_spec.operationIds)) {
         return null;
      }
      return StringUtil.splitAndTrim(_spec.operationIds, ",");
   }

   boolean acceptsMultipleTargets() {
      return _spec.acceptsMultipleTargets;
   }

   boolean acceptsHeterogeneousTargets() {
      return _spec.acceptsHeterogeneousTargets;
   }

   boolean isPrivateAction() {
      return _spec.privateAction;
   }

   /**
    * All three checks run even after one fails, so messages accumulate: a privilege failure plus a
    * state failure gives two messages. A failed availability property adds a message only when
    * notAvailableText is non-empty.
    */
   private EvaluationStatus evaluateAvailability(Object target,
         PropertyValueMap propertyMap) {

      EvaluationStatusImpl evaluationStatus = new EvaluationStatusImpl();
      evaluationStatus.available = true;

      // check does the user have the necessary permission
      if (!checkPrivileges(target, propertyMap)) {
         evaluationStatus.available = false;
         String message = ResourceUtil.getString(DEFAULT_BUNDLE,
               "actionsService.notAvailable.privilege");
         evaluationStatus.messages.add(message);
      }

      // check if the selected operation is disabled
      if (!checkDisabledOperations(target, propertyMap)) {
         evaluationStatus.available = false;
         String message = ResourceUtil.getString(DEFAULT_BUNDLE,
               "actionsService.notAvailable.state");
         evaluationStatus.messages.add(message);
      }

      // check if the action is available for the selected object
      if (!checkAvailableProperty(target, propertyMap)) {
         evaluationStatus.available = false;
         if(getNotAvailableText() != null) {
            // check is there is explicitly provided not available message
            evaluationStatus.messages.add(getNotAvailableText());
         }
      }
      return evaluationStatus;
   }

   /**
    * With no required privileges the check passes. Otherwise the target's granted privileges are
    * compared with the required list by ActionsServiceUtil.isPrivilegeGranted; any exception is
    * logged and the check passes.
    */
   private boolean checkPrivileges(Object target, PropertyValueMap propertyMap) {
      if (getRequiredPrivileges() == null) {
         return true;
      }

      try {
         String[] grantedPrivileges = ActionsServiceUtil.extractStringArrayProperty(target,
               PRIVILEGES_PROPERTY, _objRefService, propertyMap);
         return ActionsServiceUtil.isPrivilegeGranted(getRequiredPrivileges(), grantedPrivileges);
      } catch (Exception e) {
         _logger.error("Error evaluating action " + getUid(), e);
         // fall through and return true on error
      }

      return true;
   }

   /**
    * Passes when the spec names no operations; otherwise the target's disabledMethod values are
    * checked against the spec's ids by isOperationAllowed. Exceptions are logged and the check
    * passes.
    */
   private boolean checkDisabledOperations (Object target, PropertyValueMap propertyMap) {
      if (getOperationIds() == null) {
         return true;
      }

      try {
         String[] disabledOperations = ActionsServiceUtil.extractStringArrayProperty(target,
               DISABLED_METHODS, _objRefService, propertyMap);

         return ActionsServiceUtil.isOperationAllowed(getOperationIds(), disabledOperations);
      } catch (Exception e) {
         _logger.error("Error evaluating action " + getUid(), e);
         // fall through and return true on error
      }

      return true;
   }

   private boolean checkAvailableProperty(Object target, PropertyValueMap propertyMap) {
      if (getAvailabilityProperty() == null) {
         // no availability property is set so by default this action is available
         return true;
      }

      try {
         boolean availableProperty = ActionsServiceUtil.extractBooleanProperty(target,
               getAvailabilityProperty(), _objRefService, propertyMap);

         // Example: "!isAvailable" with the property false gives available = false, and false ==
         // false, so the check passes; with the property true it fails.
         boolean available = !isAvailabilityPropertyNegated();
         return availableProperty == available;
      } catch (Exception e) {
         _logger.error("Error evaluating action " + getUid(), e);
         // fall through and return true on error
      }

      return true;
   }

   private String getAvailabilityProperty() {
      String value = StringUtil.returnNullIfEmpty(_spec.availabilityProperty);

      if (value == null) {
         return null;
      }

      // "! foo" yields "foo"; the property name is fetched without the negation mark.
      if (value.startsWith("!")) {
         value = value.substring(1).trim();
      }

      return value;
   }

   private boolean isAvailabilityPropertyNegated() {
      // Reads the raw spec again, so negation is detected from the same leading "!" that
      // getAvailabilityProperty strips.
      String value = StringUtil.returnNullIfEmpty(_spec.availabilityProperty);
      return value != null && value.startsWith("!");
   }

   private String getNotAvailableText() {
      return StringUtil.returnNullIfEmpty(_spec.notAvailableText);
   }

   private String[] getRequiredPrivileges() {
      if (StringUtil.isNullOrWhitespace(_spec.requiredPrivileges)) {
         return null;
      }

      return StringUtil.splitAndTrim(_spec.requiredPrivileges, ",");
   }

   private boolean applicableToType(String targetType) {
      // Empty applicable types mean any type, unless the action is private; a private action with
      // an empty list matches no type here.
      return (getApplicableTargetTypes().size() == 0 && !isPrivateAction())
            || getApplicableTargetTypes().contains(targetType);
   }

   private String getInvoker() {
      // Used only for the constructor warning; evaluateAvailability copies _spec.invoker directly.
      return StringUtil.returnNullIfEmpty(_spec.invoker);
   }
}
