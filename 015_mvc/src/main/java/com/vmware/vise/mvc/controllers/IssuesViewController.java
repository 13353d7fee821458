package com.vmware.vise.mvc.controllers;

import com.vmware.vise.actionsfw.Action;
import com.vmware.vise.actionsfw.ActionContext;
import com.vmware.vise.actionsfw.ActionEvaluation;
import com.vmware.vise.actionsfw.ActionsRequestSpec;
import com.vmware.vise.actionsfw.ActionsService;
import com.vmware.vise.actionsfw.RequestPolicy;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.issues.model.IssueSummaryItem;
import com.vmware.vise.mvc.issues.model.IssueSummaryItemResultSet;
import com.vmware.vise.mvc.util.VmToolsUtil;
import com.vmware.vise.util.ArrayUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller class that serves the issues for the Issues view.
 *
 */
@Controller
public class IssuesViewController extends ExceptionHandler {
   private static final Log _logger =
         LogFactory.getLog(IssuesViewController.class);

   private final ObjectReferenceService _objectReferenceService;
   private final QuerySpecBuilder _querySpecBuilder;
   private final QueryExecutor _queryExecutor;
   private final ActionsService _actionsService;

   /**
    * "info" is the only property queried, so each result item carries one IssueInfo. Issues are
    * tied to their entity through "info.entity".
    */
   private final static String ISSUE_TYPE = "Issue";
   private final static String ISSUE_INFO_PROPERTY = "info";
   private final static String ISSUE_ENTITY_PROPERTY = "info.entity";

   @Autowired
   public IssuesViewController(ObjectReferenceService objRefService,
         QuerySpecBuilder querySpecBuilder, QueryExecutor queryExecutor,
         ActionsService actionsService) {
      _objectReferenceService = objRefService;
      _querySpecBuilder = querySpecBuilder;
      _queryExecutor = queryExecutor;
      _actionsService = actionsService;
   }

   /**
    * Get issues for the given context object. If the context object is not specified (i.e.
    * objectId = null) all issues will be returned.
    *
    * @param objectId The id of the context object for which to get issues.
    * @param count The maximum number of issues to return.
    * @param getActionEvaluations flag if action evaluations for each issue should be retrieved as
    *           well.
    * @return An {@link IssueSummaryItemResultSet} holding the {@link IssueSummaryItem}s.
    * @throws Exception
    */
   @RequestMapping(value = "/issues")
   public @ResponseBody final IssueSummaryItemResultSet getIssues(
         @RequestParam(value = "objectId", required = false) String objectId,
         @RequestParam(value = "count",
               defaultValue = "-1") int count,
         @RequestParam(value = "getActionEvaluations", required = false,
               defaultValue = "false") boolean getActionEvaluations)
         throws Exception {
      Constraint constraint = new Constraint();
      constraint.targetType = ISSUE_TYPE;
      Object contextObject = null;
      String[] propNames = { ISSUE_INFO_PROPERTY };
      ResultSpec rs = new ResultSpec();

      // Only a non-null objectId narrows the query to issues whose info.entity equals the resolved
      // object. With the type constraint alone, every issue is queried. contextObject is kept for
      // formatResults.
      if (objectId != null) {
         contextObject = _objectReferenceService.getReference(objectId, true);
         constraint = createPropertyConstraint(contextObject);
      }

      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint,
            propNames, Collections.singleton(ISSUE_TYPE));
      // count is passed through unchanged, including its default of -1.
      rs.maxResultCount = count;
      querySpec.resultSpec = rs;

      ResultSet rSet = _queryExecutor.getData(querySpec);
      return formatResults(rSet, contextObject, getActionEvaluations);
   }

   private PropertyConstraint createPropertyConstraint(final Object entity) {
      return QueryUtil.createPropertyConstraint(ISSUE_TYPE,
            ISSUE_ENTITY_PROPERTY, Comparator.EQUALS, entity);
   }

   /**
    * Builds one summary item per property value of each result item. With only "info" requested,
    * that is one item per issue. Every value must be an IssueInfo, or the cast fails. The total
    * comes from the query, not from the list size.
    */
   private IssueSummaryItemResultSet formatResults(ResultSet rSet,
         Object contextObject, boolean getActionEvaluations) {
      IssueSummaryItemResultSet formattedRSet =
            new IssueSummaryItemResultSet();
      List<IssueSummaryItem> issueList = new ArrayList<IssueSummaryItem>();

      for (ResultItem item : rSet.items) {
         PropertyValue[] properties = item.properties;

         for (PropertyValue property : properties) {
            IssueInfo issueInfo = (IssueInfo)property.value;

            IssueSummaryItem summaryItem = new IssueSummaryItem();
            summaryItem.issueUid =
                  _objectReferenceService.getUid(item.resourceObject);
            summaryItem.entity = issueInfo.entity;
            summaryItem.entityId =
                  _objectReferenceService.getUid(issueInfo.entity);

            // Display entity name only if it's specified and the issue is for an entity other than
            // the context object, which is specified.
            if (contextObject != null &&
               !contextObject.equals(issueInfo.entity)) {
               summaryItem.entityName = issueInfo.entityName;
            }

            summaryItem.description = issueInfo.description;
            summaryItem.status = issueInfo.status;
            summaryItem.issueType = issueInfo.typeDisplayName;
            summaryItem.details = issueInfo.details;
            if (issueInfo.timestamp != null) {
               // A new SimpleDateFormat is created per item because the class is not thread-safe
               // and this controller serves concurrent requests. The pattern puts the month first
               // and uses a 12-hour clock with an AM/PM marker.
               SimpleDateFormat df =
                     new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
               summaryItem.dateText = df.format(issueInfo.timestamp);
            } else {
               // A missing timestamp gives an empty string rather than null.
               summaryItem.dateText = "";
            }

            if (getActionEvaluations) {
               // Actions are looked up with the issue itself as target, then evaluated against the
               // context object.
               ActionsRequestSpec actionsRequestSpec =
                     createActionsSpec(item.resourceObject);
               try {
                  List<Action> actions =
                        _actionsService.getActions(actionsRequestSpec, false);
                  actions =
                     filterIssueActions(actions, issueInfo.details,
                           item.resourceObject, contextObject);
                  List<ActionEvaluation> actionEvaluations =
                        evaluateActions(actions, contextObject);
                  summaryItem.actionEvaluations = actionEvaluations;
               } catch (Exception ex) {
                  // The failure is logged and the item is still added, without action evaluations,
                  // so one issue cannot fail the whole response.
                  _logger.error("Error while evaluating available actions for: "
                        + item.resourceObject, ex);
               }
            }

            issueList.add(summaryItem);
         }
      }

      formattedRSet.totalMatchedObjectCount = rSet.totalMatchedObjectCount;
      formattedRSet.summaryItemSpecs = issueList;

      return formattedRSet;
   }

   /**
    * Returns the input list unchanged when the details, the context object or the issue object is
    * null.
    */
   private List<Action> filterIssueActions(List<Action> actions,
         Object issueDetails, Object issueObject, Object contextObject) {
      // Filter out the non-applicable actions for the issue
      if (issueDetails == null || contextObject == null ||
          issueObject == null) {
         return actions;
      }

      String issueEntityType =
         _objectReferenceService.getResourceObjectType(issueObject);
      String contextObjectType =
         _objectReferenceService.getResourceObjectType(contextObject);
      // This is the simple class name, so an action's target types must list the unqualified name
      // to match.
      String issueDetailsType = issueDetails.getClass().getSimpleName();

      List<Action> applicableActions = new ArrayList<Action>();
      for (Action action : actions) {
         List<String> actionTargetTypes = action.getApplicableTargetTypes();
         /*
          * An action is not applicable to an issue if:
          * 1. VmToolsUtil reports it as inapplicable for the issue details, or
          * 2. the action is defined for exactly three types, including the issue type and the
          * context object type, but not the issue details type
          */
         if (VmToolsUtil.isVmIssueActionInapplicable(action, issueDetails) ||
             (actionTargetTypes.size() == 3
             && actionTargetTypes.contains(issueEntityType)
             && actionTargetTypes.contains(contextObjectType)
             && !actionTargetTypes.contains(issueDetailsType))) {
            // Example: target types [T1, T2, T3], where T1 is the issue's type, T2 is the context
            // object's type and the details class name is absent, so the action is dropped.
            continue;
         } else {
            // all other actions are applicable to the corresponding issue
            applicableActions.add(action);
         }
      }
      return applicableActions;
   }

   private List<ActionEvaluation> evaluateActions(List<Action> actions,
         Object contextObject) throws Exception {
      // Stays null, not empty, when there are no actions to evaluate.
      List<ActionEvaluation> evaluations = null;

      if (!ArrayUtil.isNullOrEmpty(actions)) {
         ActionsRequestSpec actionsRequestSpec =
               createActionsSpec(contextObject);
         actionsRequestSpec.actionUids = new ArrayList<String>(actions.size());
         for (Action action : actions) {
            actionsRequestSpec.actionUids.add(action.getUid());
         }
         evaluations = _actionsService.getEvaluatedActions(actionsRequestSpec,
               false);
      }
      return evaluations;
   }

   /**
    * Targets exactly one object and excludes global actions from the request.
    */
   private static ActionsRequestSpec createActionsSpec(Object targetObj) {
      ActionsRequestSpec requestSpec = new ActionsRequestSpec();
      requestSpec.context = new ActionContext();
      requestSpec.globalActions = RequestPolicy.EXCLUDE;
      requestSpec.context.setTargetObjects(Arrays.asList(targetObj));
      return requestSpec;
   }
}
