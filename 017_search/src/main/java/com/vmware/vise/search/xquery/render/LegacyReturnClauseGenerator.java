/*
 * Filters a ResponseSpec and then renders it through SingleModelReturnClauseGenerator, adding an
 * item-count clause over the variable targetSet. generate calls toCompatResponseSpec, which runs
 * extractCompatPropSpecs on both the ordering properties and the properties to retrieve. That
 * method in turn uses hasVmodl2Relationships to drop whole relationship specs, and
 * extractCompatProperties to trim property lists. Each helper hands back its input array when
 * nothing was removed, so callers detect a change by reference comparison and copy only when
 * needed.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.OrderingPropertySpec;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.util.Renderer;
import com.vmware.vise.search.xquery.VarRefExpression;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Return clause generator that identifies and filters out VMODL2 properties from the return and ordering criteria
 * of the {@link ResponseSpec} fed into the generator.
 */
public final class LegacyReturnClauseGenerator implements ReturnClauseGenerator {
   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;

   public LegacyReturnClauseGenerator(MetadataDirectory metadataDir, RendererFactory rendererFactory) {
      _metadataDirectory = metadataDir;
      _rendererFactory = rendererFactory;
   }

   @Override
   public String generate(ResponseSpec responseSpec) {
      // The spec is either the caller's own instance, when nothing was filtered, or a filtered
      // deep copy.
      ResponseSpec compat = toCompatResponseSpec(responseSpec);
      ReturnClauseGenerator delegate = new SingleModelReturnClauseGenerator(_metadataDirectory, _rendererFactory, null);
      // The count clause is rendered after the return clause, separated by a newline.
      Renderer itemsCountRenderer = _rendererFactory.newItemCountClauseRenderer(new VarRefExpression("targetSet"));
      return delegate.generate(compat) + "\n" + itemsCountRenderer.render();
   }

   private ResponseSpec toCompatResponseSpec(ResponseSpec responseSpec) {
      OrderingPropertySpec[] oPropSpecs;
      boolean oPropsChanged;
      OrderingCriteria oCriteria = responseSpec.orderingCriteria;
      // A null criteria or an empty ordering list leaves oPropSpecs null and counts as unchanged.
      if (oCriteria != null && !ArrayUtils.isEmpty(oCriteria.applicableProperties)) {
         oPropSpecs = extractCompatPropSpecs(oCriteria.applicableProperties, OrderingPropertySpec.class);
         // A reference comparison is enough here, because extractCompatPropSpecs returns the very
         // same array when it keeps every spec untouched.
         oPropsChanged = oPropSpecs != oCriteria.applicableProperties;
      } else {
         oPropSpecs = null;
         oPropsChanged = false;
      }

      PropertySpec[] propSpecs;
      boolean propsChanged;
      // A null or empty list is passed through as is.
      if (ArrayUtils.isEmpty(responseSpec.propertiesToRetrieve)) {
         propSpecs = responseSpec.propertiesToRetrieve;
         propsChanged = false;
      } else {
         propSpecs = extractCompatPropSpecs(responseSpec.propertiesToRetrieve, PropertySpec.class);
         propsChanged = propSpecs != responseSpec.propertiesToRetrieve;
      }
      if (!oPropsChanged && !propsChanged) {
         // no changes, return original version to avoid cloning overhead
         return responseSpec;
      }

      // something has changed: apply changes to spec
      ResponseSpec clone = responseSpec.getDeepCopy();
      // The changes are written to the object from getDeepCopy, not to the input spec, so the
      // caller's spec is never modified.
      clone.propertiesToRetrieve = propSpecs;
      if (clone.orderingCriteria != null) {
         clone.orderingCriteria.applicableProperties = oPropSpecs;
      }
      return clone;
   }

   /**
    * Returns the input array itself when no spec was dropped or altered, and a new array of the
    * runtime type clazz otherwise.
    */
   private <T extends PropertySpec> T[] extractCompatPropSpecs(T[] propSpecs, Class<T> clazz) {
      if (ArrayUtils.isEmpty(propSpecs)) {
         return propSpecs;
      }

      // Kept specs are collected in input order. The flag changed marks a spec whose property list
      // was trimmed, and dropped specs show up only as a size difference, which is checked after
      // the loop.
      List<PropertySpec> newSpecs = new ArrayList<>(propSpecs.length);
      boolean changed = false;
      for (PropertySpec orig : propSpecs) {
         if (ArrayUtils.isEmpty(orig.properties)) {
            // no properties: keep the spec as it is
            newSpecs.add(orig);
            continue;
         }

         String providerType = orig.providerType;
         // A relationship spec's properties belong to the type at the end of the hop chain. For
         // hops A to B to C, the properties are checked against C, not against the provider type.
         if (!StringUtils.isEmpty(orig.relationship)) {
            RelationDescriptor[] relDescs = MetadataUtil.getRelationshipHops(_metadataDirectory, orig.providerType,
                  orig.relationship);
            assert relDescs != null;
            if (relDescs.length == 0) {
               // no relation matches: the spec is kept, and the return clause leaves it out
               newSpecs.add(orig);
               continue;
            }
            // The whole spec is dropped as soon as any single hop is a resource-model relation,
            // even if the other hops are not.
            if (hasVmodl2Relationships(relDescs)) {
               // by our convention we should take no property from this spec
               continue;
            }
            providerType = MetadataUtil.getTargetType(relDescs[relDescs.length - 1], _metadataDirectory);
         }
         String[] compatProps = extractCompatProperties(orig.properties, providerType);
         PropertySpec newPropSpec;
         // The identity check relies on extractCompatProperties returning its input array when no
         // property was dropped.
         if (compatProps == orig.properties) {
            newPropSpec = orig;
         } else {
            newPropSpec = orig.getDeepCopy();
            newPropSpec.properties = compatProps;
            changed = true;
         }
         newSpecs.add(newPropSpec);
      }

      // Example: three specs, one dropped for a VMODL2 hop and none trimmed. Here changed is false
      // but the size is 2, not 3, so a new array is built.
      if (!changed && newSpecs.size() == propSpecs.length) {
         // no actual update: return original array
         return propSpecs;
      }

      // Array.newInstance creates the array with the runtime type clazz, so the unchecked cast
      // holds; ordering criteria get an OrderingPropertySpec array. If every spec was dropped, the
      // result is an empty array, not null.
      return newSpecs.toArray((T[]) Array.newInstance(clazz, newSpecs.size()));
   }

   private String[] extractCompatProperties(String[] origProps, String targetType) {
      assert origProps != null;
      List<String> newProps = new ArrayList<>(origProps.length);
      for (String prop : origProps) {
         // A property is dropped if its own name resolves to a resource model, or if the
         // descriptor looked up against targetType has a VMODL2 dependency model. The descriptor
         // is fetched only when the first test fails.
         if (ModelUtils.getResourceModel(prop) != null
               || ModelUtils.hasVmodl2Name(
                     _metadataDirectory.getPropertyDescriptor(prop, targetType).getDependencyResourceModels())) {
            continue;
         }
         newProps.add(prop);
      }
      // Example: for origProps ["name", "x"] with x dropped, a new array ["name"] is returned;
      // with nothing dropped, the caller gets origProps itself.
      return newProps.size() == origProps.length ? origProps : newProps.toArray(new String[newProps.size()]);
   }

   private boolean hasVmodl2Relationships(RelationDescriptor[] relDescs) {
      for (RelationDescriptor desc : relDescs) {
         if (isVmodl2Relation(desc)) {
            return true;
         }
      }
      return false;
   }

   private boolean isVmodl2Relation(RelationDescriptor desc) {
      // A hop counts as a resource-model relation when its property name resolves to a resource
      // model.
      return ModelUtils.getResourceModel(desc.getPropertyName()) != null;
   }
}
