package com.vmware.vsphere.client.navigator.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.navigator.NavigatorService;
import com.vmware.vsphere.client.navigator.ObjectChainElement;
import com.vmware.vsphere.client.navigator.PathQueryResultSet;
import com.vmware.vsphere.client.navigator.PathQuerySpec;
import com.vmware.vsphere.client.navigator.QuerySpecChainElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the paths of an object up through a chain of query specs. Each spec selects the children
 * of a placeholder parent: the target of the identity constraint its relations lead to. For each
 * step the parents P whose spec, with P for the placeholder, returns the object are found: the
 * candidates are read along the spec's relations (forward from the object, or by a query for the
 * objects whose relation points to it), and each is checked by running the spec for it. A
 * self-chaining step may repeat any number of times, none included. Paths are returned from the
 * top object down to the start object.
 */
public class NavigatorServiceImpl implements NavigatorService {

   private static final Log _logger = LogFactory.getLog(NavigatorServiceImpl.class);

   /** Bounds the walk up (folders in folders) against cycles. */
   private static final int MAX_DEPTH = 64;

   private final DataService _dataService;
   private final ObjectReferenceService _objRefService;

   public NavigatorServiceImpl(DataService dataService, ObjectReferenceService objRefService) {
      ValidationUtil.paramsNotNull(dataService, objRefService);
      _dataService = dataService;
      _objRefService = objRefService;
   }

   /**
    * A search that fails gives its result set the error.
    */
   @Override
   public PathQueryResultSet[] queryObjectPath(PathQuerySpec[] pathQuerySpecs) {
      PathQueryResultSet[] results = new PathQueryResultSet[pathQuerySpecs.length];
      for (int i = 0; i < pathQuerySpecs.length; i++) {
         results[i] = new PathQueryResultSet();
         try {
            List<ObjectChainElement> paths = new ArrayList<ObjectChainElement>();
            walk(pathQuerySpecs[i].object, pathQuerySpecs[i].querySpecChain, null, paths, 0);
            results[i].paths = paths.toArray(new ObjectChainElement[paths.size()]);
         } catch (Exception e) {
            _logger.warn("Path query failed", e);
            results[i].error = e;
         }
      }
      return results;
   }

   /**
    * Adds the paths from the object, which the step's spec returns, up to the end of the chain.
    *
    * @param below the path from the object's child down to the start object, null at the start
    */
   private void walk(Object object, QuerySpecChainElement step, ObjectChainElement below,
         List<ObjectChainElement> paths, int depth) {
      if (step == null) {
         paths.add(element(object, below));
         return;
      }
      if (depth > MAX_DEPTH) {
         throw new IllegalStateException("Path longer than " + MAX_DEPTH + " steps");
      }
      if (step.selfChaining) {
         walk(object, step.nextObject, below, paths, depth + 1);
      }
      ObjectChainElement here = element(object, below);
      for (Object parent : findParents(object, step)) {
         walk(parent, step.selfChaining ? step : step.nextObject, here, paths, depth + 1);
      }
   }

   private static ObjectChainElement element(Object object, ObjectChainElement next) {
      ObjectChainElement element = new ObjectChainElement();
      element.object = object;
      element.nextObject = next;
      return element;
   }

   /**
    * @return the parents P whose step spec, run for P, returns the object
    */
   private Set<Object> findParents(Object object, QuerySpecChainElement step) {
      Constraint constraint = step.object.resourceSpec.constraint;
      Object token = findToken(constraint);
      Set<Object> parents = new LinkedHashSet<Object>();
      if (token == null) {
         return parents;
      }
      String parentType = step.nextObject == null ? null : targetType(step.nextObject.object);
      Set<Object> candidates = new LinkedHashSet<Object>();
      collectCandidates(constraint, token, parentType, Collections.singletonList(object),
            candidates);
      for (Object candidate : candidates) {
         for (ResultItem item : run(replaceToken(constraint, token, candidate))) {
            if (object.equals(item.resourceObject)) {
               parents.add(candidate);
            }
         }
      }
      return parents;
   }

   private static String targetType(QuerySpec spec) {
      return spec.resourceSpec == null || spec.resourceSpec.constraint == null ? null
            : spec.resourceSpec.constraint.targetType;
   }

   /**
    * @return the placeholder: the target of the identity constraint the relations lead to
    */
   private static Object findToken(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return ((ObjectIdentityConstraint) constraint).target;
      }
      if (constraint instanceof RelationalConstraint) {
         return findToken(((RelationalConstraint) constraint).constraintOnRelatedObject);
      }
      if (constraint instanceof CompositeConstraint) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            Object token = findToken(nested);
            if (token != null) {
               return token;
            }
         }
      }
      return null;
   }

   /**
    * Follows the relations of the constraint from the objects to the placeholder's candidates.
    *
    * @param tokenType the type of the placeholder, for an inverse relation that leads to it
    */
   private void collectCandidates(Constraint constraint, Object token, String tokenType,
         Collection<Object> objects, Set<Object> candidates) {
      if (constraint instanceof ObjectIdentityConstraint) {
         if (token.equals(((ObjectIdentityConstraint) constraint).target)) {
            candidates.addAll(objects);
         }
      } else if (constraint instanceof CompositeConstraint) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collectCandidates(nested, token, tokenType, objects, candidates);
         }
      } else if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         Constraint inner = relational.constraintOnRelatedObject;
         String relatedType = inner instanceof ObjectIdentityConstraint && tokenType != null
               ? tokenType : inner.targetType;
         List<Object> related = new ArrayList<Object>();
         for (Object object : objects) {
            if (!relational.hasInverseRelation) {
               related.addAll(readRelation(object, relational.relation));
            } else if (relatedType != null) {
               related.addAll(findReferring(object, relational.relation, relatedType));
            }
         }
         if (!related.isEmpty()) {
            collectCandidates(inner, token, tokenType, related, candidates);
         }
      }
   }

   /**
    * @return the objects the relation of the object points to
    */
   private List<Object> readRelation(Object object, String relation) {
      List<Object> related = new ArrayList<Object>();
      for (ResultItem item : run(identity(object), relation)) {
         for (PropertyValue value : item.properties) {
            if (relation.equals(value.propertyName) && value.value instanceof Object[]) {
               related.addAll(Arrays.asList((Object[]) value.value));
            } else if (relation.equals(value.propertyName) && value.value != null) {
               related.add(value.value);
            }
         }
      }
      return related;
   }

   /**
    * @return the objects of the type whose relation points to the object
    */
   private List<Object> findReferring(Object object, String relation, String type) {
      RelationalConstraint constraint = new RelationalConstraint();
      constraint.targetType = type;
      constraint.relation = relation;
      constraint.constraintOnRelatedObject = identity(object);
      List<Object> referring = new ArrayList<Object>();
      for (ResultItem item : run(constraint)) {
         referring.add(item.resourceObject);
      }
      return referring;
   }

   private ObjectIdentityConstraint identity(Object object) {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = object;
      constraint.targetType = _objRefService.getResourceObjectType(object);
      return constraint;
   }

   /**
    * Keeps the items of a result that failed in part (another adapter of the type failed).
    */
   private List<ResultItem> run(Constraint constraint, String... properties) {
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { QueryUtil.buildQuerySpec(constraint, properties) };
      Response response = _dataService.getData(request);
      List<ResultItem> items = new ArrayList<ResultItem>();
      for (ResultSet resultSet : response.resultSet) {
         if (resultSet.error != null && (resultSet.items == null || resultSet.items.length == 0)) {
            throw new IllegalStateException("Query of a path step failed", resultSet.error);
         }
         if (resultSet.items != null) {
            items.addAll(Arrays.asList(resultSet.items));
         }
      }
      return items;
   }

   /**
    * @return a copy of the constraint with the object for the placeholder
    */
   private static Constraint replaceToken(Constraint constraint, Object token, Object object) {
      if (constraint instanceof ObjectIdentityConstraint) {
         if (!token.equals(((ObjectIdentityConstraint) constraint).target)) {
            return constraint;
         }
         ObjectIdentityConstraint copy = new ObjectIdentityConstraint();
         copy.targetType = constraint.targetType;
         copy.target = object;
         return copy;
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         RelationalConstraint copy = new RelationalConstraint();
         copy.targetType = relational.targetType;
         copy.relation = relational.relation;
         copy.hasInverseRelation = relational.hasInverseRelation;
         copy.constraintOnRelatedObject =
               replaceToken(relational.constraintOnRelatedObject, token, object);
         return copy;
      }
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         CompositeConstraint copy = new CompositeConstraint();
         copy.targetType = composite.targetType;
         copy.conjoiner = composite.conjoiner;
         copy.nestedConstraints = new Constraint[composite.nestedConstraints.length];
         for (int i = 0; i < copy.nestedConstraints.length; i++) {
            copy.nestedConstraints[i] =
                  replaceToken(composite.nestedConstraints[i], token, object);
         }
         return copy;
      }
      return constraint;
   }
}
