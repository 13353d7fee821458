/*
 * Serves alarm issues as JSON: /entityAlarms returns the alarms of one entity and /alarms returns
 * alarms for all entities. Both build a QuerySpec for the AlarmIssue type that fetches only its
 * info property, cap the number of results through a ResultSpec, and run the query on the
 * QueryExecutor. formatResults then flattens the result set into a list of IssueInfo objects.
 */
package com.vmware.vise.mvc.controllers;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Contoller used to handle alarm queries
 *
 */
@Controller
public class AlarmsController extends ExceptionHandler {

   /**
    * AlarmIssue is the queried type. The entity query compares info.entity against the entity's
    * reference, and info is the only property requested.
    */
   private static final String ALARM_ISSUE_TYPE = "AlarmIssue";
   private static final String INFO_PROPERTY = "info";
   private static final String ALARM_ENTITY_PROPERTY = "info.entity";

   private final QuerySpecBuilder _querySpecBuilder;
   private final QueryExecutor _queryExecutor;
   private final ObjectReferenceService _objectReferenceService;

   @Autowired
   public AlarmsController(final QuerySpecBuilder qsb,
         final QueryExecutor queryExecutor,
         final ObjectReferenceService objectReferenceService) {
      _querySpecBuilder = qsb;
      _queryExecutor = queryExecutor;
      _objectReferenceService = objectReferenceService;

   }

   /**
    * Returns triggered alarms for the entity represented by objectId.
    *
    * @param objectId
    *           String id of entity for which to return triggered alarms.
    * @param count
    *           maximum number of results
    * @return
    *          List of IssueInfo objects
    * @throws Exception
    */
   @RequestMapping("/entityAlarms")
   public @ResponseBody final List<IssueInfo> getTriggerredAlarms(
         @RequestParam("objectId") final String objectId,
         @RequestParam(value = "count",
                       defaultValue = "-1") final int count) throws Exception {
      Constraint constraint = null;
      PropertyConstraint pc = null;

      // objectId is a required request parameter with no default, so Spring supplies it. It is
      // resolved to a reference and matched with EQUALS against the alarm's entity property.
      if (null != objectId) {
         Object objRef = _objectReferenceService.getReference(objectId, true);
         pc = QueryUtil.createPropertyConstraint(ALARM_ISSUE_TYPE,
               ALARM_ENTITY_PROPERTY, Comparator.EQUALS, objRef);

         constraint = pc;
      }

      String[] data = new String[] { INFO_PROPERTY };

      // This overload also receives the AlarmIssue type as a singleton set, in addition to the
      // constraint and the requested property.
      QuerySpec qSpec = _querySpecBuilder.buildQuerySpec(constraint, data,
            Collections.singleton(ALARM_ISSUE_TYPE));

      pc.targetType = ALARM_ISSUE_TYPE;

      ResultSpec rSpec = new ResultSpec();
      // count is -1 when the request omits it, and the value is passed to the query unchanged.
      rSpec.maxResultCount = count;

      qSpec.resultSpec = rSpec;

      ResultSet resultSet = _queryExecutor.getData(qSpec);

      return formatResults(resultSet);
   }


   /**
    * Returns list of IssueInfo objects for all alarm issues
    *
    * @param count
    *            number of results
    * @return List of IssueInfo objects for all alarm issues
    * @throws Exception
    */
   @RequestMapping("/alarms")
   public @ResponseBody final List<IssueInfo> getAlarms(
         @RequestParam(value = "count", defaultValue = "150") final int count)
         throws Exception {
      // The constraint names only the target type and has no property condition, so this queries
      // every alarm issue; count defaults to 150.
      Constraint constraint = new Constraint();
      constraint.targetType = ALARM_ISSUE_TYPE;

      ResultSpec rSpec = new ResultSpec();
      rSpec.maxResultCount = count;

      String[] data = new String[] { INFO_PROPERTY };
      QuerySpec qSpec = _querySpecBuilder.buildQuerySpec(constraint, data);
      qSpec.resultSpec = rSpec;

      ResultSet resultSet = _queryExecutor.getData(qSpec);

      return formatResults(resultSet);
   }

   /**
    * Adds every property value of every result item to one list, in result order, casting each to
    * IssueInfo. An empty result set gives an empty list, and a value of any other type raises
    * ClassCastException.
    */
   private List<IssueInfo> formatResults(final ResultSet resultSet) {
      List<IssueInfo> issues = new ArrayList<IssueInfo>();

      for (ResultItem item : resultSet.items) {

         for (PropertyValue pv : item.properties) {
            IssueInfo info = (IssueInfo) pv.value;
            issues.add(info);
         }
      }
      return issues;
   }
}
