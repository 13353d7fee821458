package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.impl.ComponentPropertyRetriever;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.ArrayUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This transformer transforms custom object property specs such as:
 *
 * <pre>
 * { ..., type: ps-vm, propertyNames: [samlTokenProp], orderingType: ASC }
 * </pre>
 *
 * for a custom property <em>samlTokenProp</em> of type <em>SamlToken</em> and
 * defined in another provider, to other equivalent specs as:
 *
 * <pre>
 *    // can be the same as the original spec
 *    {
 *       &#8230;,
 *       type: ps-vm,
 *       propertyNames: [samlTokenProp.ownerId, samlTokenProp.ownerDomain],
 *       orderingType: ASC
 *    },
 *    {
 *       &#8230;,
 *       type: ps-vm,
 *       propertyNames: [samlTokenProp.sharedId, samlTokenProp.sharedDomain],
 *       orderingType: ASC
 *    }
 * </pre>
 *
 * <p>
 * It is worth mentioning that all regular property names (not delimited by '.')
 * instances such as ps-vm.name will be treated as they are, whereas all of them
 * (e.g. ps-vm.samlTokenProp) of complex property types will be replaced by the
 * respective owner type properties (e.g. ps-vm.samlTokenProp.ownerId,
 * ps-vm.samlTokenProp.ownerDomain).
 */

public final class CustomPropertyOrderTransformer
       implements Transformer<OrderingCriteria, OrderingCriteria> {

   private final ComponentPropertyRetriever _componentPropertyRetriever;

   /**
    * The constructor.
    *
    * @param extensionRegistry
    *           DataServiceExtensionRegistry reference
    */
   public CustomPropertyOrderTransformer(DataServiceExtensionRegistryInternal
                                          extensionRegistry) {
      _componentPropertyRetriever =
            new ComponentPropertyRetriever(extensionRegistry);
   }


   @Override
   public Result<OrderingCriteria> transform(OrderingCriteria criteria) {
      // Null criteria pass through as untransformed.
      if (criteria == null) {
         return new Result<OrderingCriteria>(criteria, false, null);
      }
      final OrderingCriteria result = getModifiedOrderingCriteria(criteria);
      final OrderingCriteria source = criteria;
      // only 'source' and 'result' can have equal references
      final boolean isTransformed = !result.equals(source);
      return new Result<OrderingCriteria>(result, isTransformed, null);
   }


   // considers only the equivalent, unwrapped property spec in the case of
   // OR-combined property specs
   private OrderingCriteria getModifiedOrderingCriteria(
         OrderingCriteria criteria) {
      // Criteria with null or empty ordering properties are returned as the same instance.
      if (ArrayUtil.isNullOrEmpty(criteria.orderingProperties)) {
         return criteria;
      }
      // There is one output spec per input spec, at the same index, so the ordering priority is
      // preserved.
      final OrderingPropertySpec[] result =
              new OrderingPropertySpec[criteria.orderingProperties.length];
      boolean isTransformed = false;
      // type sample: "ps-host"
      int counter = 0;
      for (OrderingPropertySpec ops : criteria.orderingProperties) {
         final OrderingPropertySpec targetSpec;
         final String type = ops.type;
         // propertyNames must be non-null here. Duplicate names collapse in the set.
         final Set<String> sourcePropertiesSet = new HashSet<String>(
                                            ops.propertyNames.length);
         Collections.addAll(sourcePropertiesSet, ops.propertyNames);
         final Set<String> targetPropertiesSet =
                                 _componentPropertyRetriever.
                                 getComponentProperties(ops.type,
                                                        sourcePropertiesSet);
         // The spec is kept when the lookup adds no names beyond the originals.
         if (sourcePropertiesSet.containsAll(targetPropertiesSet)) {
            targetSpec = ops;
         } else {
            isTransformed = true;
            // The replacement spec is built only from the type, the expanded names and the
            // ordering type. Name order follows the iteration order of the returned set.
            final String[] propertyNames = targetPropertiesSet.toArray(
                  new String[0]);
            targetSpec = Utils.newOrderingPropertySpec(type, propertyNames,
                  null, ops.orderingType);
         }
         // note the counter increment
         result[counter++] = targetSpec;
      }
      final OrderingCriteria targetCriteria;
      // A new criteria object is created only if some spec changed; only orderingProperties is set
      // on it. Otherwise the same instance is returned, so the equals check in transform() reports
      // no change.
      if (isTransformed) {
         targetCriteria = new OrderingCriteria();
         targetCriteria.orderingProperties = result;
      } else {
         targetCriteria = criteria;
      }
      return targetCriteria;
   }
}
