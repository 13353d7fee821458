package com.vmware.vise.mvc.tasks;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;

/**
 * Static helpers that build Data Service queries for Task objects. Every filter is an EQUALS
 * property constraint, and all of them are joined with AND.
 */
public class TaskQueryUtil {
   public final static String TASK_TYPE_NAME = "Task";
   public final static String MANAGED_ENTITY = "ManagedEntity";

   /**
    * Creates a query spec for Task objects, part of the info.
    * 
    * @param entity
    *           if not null the query will retrieve only the tasks that are
    *           matched with the entity. If entity is null, the query will get
    *           all entities that are matching with the other parameters
    * @param activeTasks
    *           if true the query will match tasks that are active.
    * @param recentTasks
    *           if true the query will match tasks that are recent.
    * @param rootTasks
    *           if not null the query will get only children from the given
    *           parent task
    * @param userName
    *           user name; currently not applied to the query.
    * @param maxResultCount
    *           max number of items in the result set after the filter
    *           criteria are applied.
    * @param currentPage
    *           page number of the page to fetch
    * @return The built query spec for the call to the Data Service
    */
   public static QuerySpec createTaskQuerySpec(final Object entity,
         final boolean activeTasks, final boolean recentTasks,
         final String[] rootTasks, final String userName,
         final int maxResultCount, final int currentPage) {
      // currentPage is boxed to Integer when passed on, so on this path the page constraint is
      // always added.
      final QuerySpec querySpec = new QuerySpec();
      final ResourceSpec resource = new ResourceSpec();
      final PropertySpec propertySpec = new PropertySpec();

      final ResultSpec resultSpec = new ResultSpec();

      // Caps the number of items returned after the filters are applied.
      resultSpec.maxResultCount = maxResultCount;

      final CompositeConstraint constraint =
            createTaskSearchConstraint(entity, activeTasks, recentTasks,
                  rootTasks, userName, currentPage);
      // This replaces the "vsphere:Task" target type set by createTaskSearchConstraint with
      // TASK_TYPE_NAME. The nested constraints keep "vsphere:Task".
      constraint.targetType = TASK_TYPE_NAME;

      resource.constraint = constraint;

      // query the Task extension 'info' field
      propertySpec.propertyNames = new String[1];
      propertySpec.propertyNames[0] = "info";
      // The info property is requested against the task type.
      propertySpec.type = TASK_TYPE_NAME;

      resource.propertySpecs = new PropertySpec[1];
      resource.propertySpecs[0] = propertySpec;

      querySpec.name = "vsphere:Task-info";
      querySpec.resourceSpec = resource;
      querySpec.resultSpec = resultSpec;

      return querySpec;
   }

   /**
    * Creates a composite constraint to be used to get a list of Task objects
    * from a server.
    * 
    * @param entity
    *           if not null the query will retrieve only the tasks that are
    *           matched with the entity.
    * @param activeTasks
    *           if true the query will match tasks that are active.
    * @param recentTasks
    *           if true the query will match tasks that are recent.
    * @param rootTasks
    *           if not null the query will get only children from the given
    *           parent task
    * @param userName
    *           user name; currently not applied to the query.
    * @param currentPage
    *           page number of the page to fetch
    * @return CompositeConstraint
    */
   public static CompositeConstraint createTaskSearchConstraint(
         final Object entity, final boolean activeTasks,
         final boolean recentTasks, final String[] rootTasks,
         final String userName, final Integer currentPage) {

      CompositeConstraint compositeConstraint;

      final ArrayList<Constraint> constraints = new ArrayList<>();

      compositeConstraint = new CompositeConstraint();
      compositeConstraint.conjoiner = Conjoiner.AND;
      compositeConstraint.targetType = "vsphere:Task";

      // A false flag adds no constraint at all rather than one matching false, so false means no
      // filter on this property.
      if (recentTasks) {
         constraints.add(createPropertyConstraint("info.recentTasks",
               Boolean.valueOf(recentTasks), null));
      }

      if (entity != null) {
         constraints.add(createPropertyConstraint("info.entity", entity, null));
      }

      if (activeTasks) {
         constraints.add(createPropertyConstraint("info.activeTasks",
               Boolean.valueOf(activeTasks), null));
      }

      // Null and empty arrays alike leave the root task filter off.
      if (!ArrayUtil.isNullOrEmpty(rootTasks)) {
         constraints.add(createPropertyConstraint("info.rootTasks", rootTasks,
               null));
      }

      if (!StringUtil.isNullOrEmpty(userName)) {
         applyUserName(constraints, userName);
      }

      // This is null only when a caller passes null directly. createTaskQuerySpec always supplies
      // a value.
      if (currentPage != null) {
         constraints.add(createPropertyConstraint("info.currentPage", currentPage,
               null));
      }

      // With no filters the nested array is empty, and only the conjoiner and target type remain.
      compositeConstraint.nestedConstraints =
            constraints.toArray(new Constraint[constraints.size()]);

      return compositeConstraint;
   }

   /**
    * Build a property constraint for the given parameters.
    * 
    * @param propertyName
    *           property name
    * @param comparableValue
    *           comparable value
    * @param taskType
    *           task type name
    * @return built property constraint
    */
   public static PropertyConstraint createPropertyConstraint(
         final String propertyName, final Object comparableValue,
         String taskType) {
      /*
       * Issue a string constant task type name if task type is not provided
       */
      if (taskType == null) {
         // Every constraint built without an explicit type targets "vsphere:Task", the same type
         // as the composite.
         taskType = "vsphere:Task";
      }

      final PropertyConstraint propertyConstraint = new PropertyConstraint();

      propertyConstraint.propertyName = propertyName;
      propertyConstraint.comparableValue = comparableValue;
      propertyConstraint.targetType = taskType;
      propertyConstraint.comparator = Comparator.EQUALS;

      return propertyConstraint;
   }

   // adds no constraint; user name filtering is not applied
   private static void applyUserName(ArrayList<Constraint> constraints,
         String userName) {
   }
}
