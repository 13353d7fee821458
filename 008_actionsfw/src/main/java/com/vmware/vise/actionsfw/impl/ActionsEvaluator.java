package com.vmware.vise.actionsfw.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.PropertyValueMap;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ActionsEvaluator is responsible for ActionContext applicability and ActionSpec.availabilityProperty evaluation.
 * It filters all actions for which the context is not acceptable by the action, and finally it evaluates the
 * availability of the remaining actions.
 */
public class ActionsEvaluator {

   private static final Log _logger = LogFactory.getLog(ActionsEvaluator.class);

   private QueryService _queryService;
   private ObjectReferenceService _objectRefService;

   /**
    * @param queryServiceFactory - It is used to get the query service,
    * which is necessary to retrieve the data for the evaluation.
    *
    * @param refService - It is used to retrieve infromation about an object,
    * such as the type and the uid.
    */
   public ActionsEvaluator(QueryServiceFactory queryServiceFactory, ObjectReferenceService refService) {
      _queryService = queryServiceFactory.getQueryService();
      _objectRefService = refService;
   }

   /**
    * Handles filtering of actions according to two steps:
    *    1. If checkApplicability, removes from the given list every action that is not applicable
    *    to the context (target types and target cardinality).
    *
    *    2. For each remaining action evaluate the availability of the action.
    * @param actions - List of actions to be evaluated; non-applicable actions are removed from it
    * @param context - The context to evaluate the actions against
    * @param checkApplicability - Determins if the actions are filtered by applicability first.
    * @return List<ActionEvaluation> - List of non-null action evaluations, taking into account all targets in the
    * context
    * @throws Exception
    */
   public List<ActionEvaluation> evaluate(List<Action> actions, ActionContext context, boolean checkApplicability)
         throws Exception {
      Set<String> propsToEvaluate = new HashSet<String>();

      boolean getMethodsDisabled = false;

      ListIterator<Action> actionIterator = actions.listIterator();
      while (actionIterator.hasNext()) {
         Action action = actionIterator.next();
         ActionImpl actionImpl = null;
         try {
            // We use functions of ActionImpl to filter and evaluate the actions
            actionImpl = (ActionImpl) action;
         } catch (ClassCastException e) {
            _logger.error("ActionsEvaluator asked to evaluate an Action with an unknown implementation: "
                  + action.getUid() + " " + action.getClass());
            throw e;
         }

         if (checkApplicability) {
            if (!actionImpl.evaluateApplicability(context)) {
               actionIterator.remove();
               continue;
            }
         }

         propsToEvaluate.addAll(actionImpl.getPropsNeededForEvaluation());

         if (actionImpl.getOperationIds() != null) {
            getMethodsDisabled = true;
         }
      }

      PropertyValueMap propertyMap = getDataForEvaluation(context, new ArrayList<String> (propsToEvaluate),
            getMethodsDisabled);

      List<ActionEvaluation> evaluations = new ArrayList<ActionEvaluation> (actions.size());
      ListIterator<Action> filteredActionIterator = actions.listIterator();
      while (filteredActionIterator.hasNext()) {
         ActionImpl actionImpl = (ActionImpl) filteredActionIterator.next();
         ActionEvaluation actionEvaluation = actionImpl.evaluateAvailability(context, propertyMap);
         evaluations.add(actionEvaluation);
      }

      return evaluations;
   }

   /**
    * Retrieves the Data Services data for the evaluation process.
    *
    * @param context - action context that consists of the target objects list
    * @param properties - list of the properties which are necessary for the data needed
    * @param getDisabledOperations - flag that defines whether the disable method property
    * should be fetched
    * @return PropertyValueMap which contains all of the necessary data for action evaluation,
    * fetched from Data Services, or null if there are no necessary properties list or
    * if the target objects list is null or empty.
    * @throws Exception
    */
   private PropertyValueMap getDataForEvaluation(ActionContext context, List<String> properties,
         boolean getDisabledOperations) throws Exception {
      List<Object> targetObjects = context.getTargetObjects();

      if(ArrayUtil.isNullOrEmpty(targetObjects)) {
         return null;
      }

      String objectsType = _objectRefService.getResourceObjectType(targetObjects.get(0));
      if(isContextHeterogeneous(targetObjects, objectsType)) {
         throw new UnsupportedOperationException("Cannot evaluate actions for multiple object types!");
      }

      List<String> propertiesToFetch = new ArrayList<String> ();
      if (getDisabledOperations) {
         propertiesToFetch.add(ActionImpl.DISABLED_METHODS);
      }
      if (!ArrayUtil.isNullOrEmpty(properties)) {
         propertiesToFetch.addAll(properties);
      }

      if(ArrayUtil.isNullOrEmpty(propertiesToFetch)) {
         // if we have to fetch nothing
         return null;
      }

      // Add the modelKey in order to link the value to the correct object.
      propertiesToFetch.add("@modelKey");

      ResultSet resultSet = _queryService.select(propertiesToFetch).from(objectsType).where(
            "@modelKey", PropertyPredicate.ComparisonOperator.IN, targetObjects).fetch();

      return transformResultSetToMap(resultSet);
   }

   private boolean isContextHeterogeneous(List<Object> targets, String type) {
      for (Object target : targets) {
         if(!type.equals(_objectRefService.getResourceObjectType(target))){
            return true;
         }
      }

      return false;
   }

   /**
    * Transforms the CIS-API ResultSet to a PropertyValueMap according to the PropertyValueMap's used structure
    * @param resultSet - ResultSet fetched by CIS-API Query Service
    * @return PropertyValueMap with the necessary information in it.
    */
   private PropertyValueMap transformResultSetToMap(ResultSet resultSet) {

      List<String> properties = resultSet.getProperties();
      List<ResourceItem> items = resultSet.getItems();
      PropertyValueMap propertyValueMap = new PropertyValueMap();

      if (! items.isEmpty()) {
         for (ResourceItem item : items) {
            Object obRef = item.getKey();
            String uid = _objectRefService.getUid(obRef);

            for (int i = 0; i < item.getPropertyValues().size(); i++) {
               PropertyValue propertyValue = new PropertyValue();
               propertyValue.propertyName = properties.get(i);
               propertyValue.value = item.getPropertyValues().get(i);
               propertyValueMap.putProperty(uid, propertyValue);
            }
         }
      }

      return propertyValueMap;
   }

}
