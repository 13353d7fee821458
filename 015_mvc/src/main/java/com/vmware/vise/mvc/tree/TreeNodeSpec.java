package com.vmware.vise.mvc.tree;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;

/**
 * Base class for the node which contains query criteria for collecting data for tree nodes
 */
public abstract class TreeNodeSpec {

   /**
    * The id is the runtime subclass's simple name, for example "HostNodeSpec". It becomes the
    * QuerySpec name, which formatResult uses for nodeTypeId and the hasChildren lookup. Two
    * subclasses with the same simple name would collide.
    */
   private final String _id = getClass().getSimpleName();

   /**
    * Get id of the tree node spec.
    * @return id of the tree node
    */
   public String getId() {
      return _id;
   }

   /**
    * Returns properties, those will be gotten from data service
    * @return properties, those will be gotten from data service
    */
   public String[] getProperties() {
      // This returns the shared constant array itself, so changing its elements changes the
      // default for every spec.
      return TreeManager.DEFAULT_PROPERTIES;
   }

   /**
    * Returns array of result resource types
    * @return array of result resource types
    */
   public String[] getResultTypes() {
      // getQuerySpec does not read the result types.
      return new String[]{};
   }

   /**
    * Return constraint. Constraints define the type of resources to be returned by the query as well as
    * additional optional criteria. Based on criteria in this object, individual property values may differ across
    * requests and the input argument is object reference.
    *
    * @param rootObj the root object
    * @return constraint
    */
   public abstract Constraint getConstraint(Object rootObj);

   /**
    * Return query specification.
    * @param rootObj the root object
    * @return QuerySpec prepared QuerySpec for data service
    */
   public QuerySpec getQuerySpec(Object rootObj) {
      QuerySpec spec = QueryUtil.buildQuerySpec(getConstraint(rootObj), getProperties());
      spec.name = getId();
      spec.resultSpec = getResultSpec();
      return spec;
   }


   protected ResultSpec getResultSpec() {
      ResultSpec res = new ResultSpec();

      res.maxResultCount = -1;
      res.order = getOrderingCriteria();

      return res;
   }

   /**
    * Nodes are sorted by name within one query only. getChildren concatenates result sets, so
    * nodes stay grouped by child type in the tree's declared order.
    */
   protected OrderingCriteria getOrderingCriteria()  {
      OrderingPropertySpec nameSpec = new OrderingPropertySpec();
      nameSpec.propertyNames = new String[] {TreeManager.PROPERTY_NAME};
      nameSpec.orderingType = SortType.ASCENDING;

      OrderingCriteria criteria = new OrderingCriteria();
      criteria.orderingProperties = new OrderingPropertySpec[] {nameSpec};

      return criteria;
   }
}
