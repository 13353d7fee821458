/*
 * Builds query text that computes facets: for each supported property of each facet spec it emits
 * one newline-terminated block, and the blocks are concatenated. generateQueryExprForFacetSpecs
 * resolves the type each property is read from, following any relationship hops to the last hop's
 * target type, and skips properties or relationships the metadata directory reports as
 * unsupported. createDynFacetExpr then asks a one-property PropertySpecExprBuilder for a set
 * expression and loop variable. It appends a let that binds the property values and a let that
 * adds a local:computeFacetForPropery call to $facets. The generated text uses $facets and that
 * function, so the enclosing query must define both.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.FacetSpec;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;

public class FacetExprGenerator {

   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;

   public FacetExprGenerator(MetadataDirectory metadataDirectory,
         RendererFactory rendererFactory) {
      _metadataDirectory = metadataDirectory;
      _rendererFactory = rendererFactory;
   }

   /**
    * A null array returns "". An empty array, specs whose propSpec is null, and properties that
    * are all skipped also give "".
    */
   public String generateQueryExprForFacetSpecs(FacetSpec[] facetSpecs) {
      if (facetSpecs == null) {
         return "";
      }

      StringBuilder sb = new StringBuilder();
      String[] properties;
      for (FacetSpec facetSpec : facetSpecs) {
         PropertySpec propSpec = facetSpec.propSpec;
         if (propSpec != null) {
            // Starts as the spec's own provider type. When a relationship is set, it is replaced
            // by the relationship's target type, so the property descriptor is looked up on the
            // related type.
            String providerType = propSpec.providerType;
            // be defensive when querying for properties and skip not supported ones
            // along with "continue" at the end of for-each
            properties = propSpec.properties;

            for (String property : properties) {
               // This part validation is checking if the property is not null and
               // not empty. Everything else is checked inside the corresponding methods.
               ValidationUtil.stringsNotNullOrEmpty(new String[] { property });

               // The hops are resolved from propSpec.providerType and not from the current
               // providerType value, so each property recomputes the same target type.
               if (propSpec.relationship != null && !propSpec.relationship.isEmpty()) {
                  RelationDescriptor[] relationshipHops = MetadataUtil.getRelationshipHops(
                        _metadataDirectory, propSpec.providerType, propSpec.relationship);
                  // An unsupported relationship skips only this property, and the loop goes on to
                  // the next one.
                  if (!MetadataUtil.isRelationshipSupported(relationshipHops)) {
                     continue;
                  } else {
                     //last relationship hop source type is propSpec provider type
                     providerType = MetadataUtil.getTargetType(
                           relationshipHops[relationshipHops.length - 1], _metadataDirectory);
                  }
               }

               // A property whose descriptor is not supported for the resolved type is dropped
               // without any error or log.
               if (!MetadataUtil.isSupported(
                     _metadataDirectory.getPropertyDescriptor(property, providerType))) {
                  continue;
               }

               sb.append(createDynFacetExpr(facetSpec, property)).append("\n");
            }
         }
      }
      return sb.toString();
   }

   /**
    * Output has three lines: the set expression, then "let $facetVals := <qualified path>", then
    * "let $facets := ($facets, local:computeFacetForPropery("<facet name>", "<escaped property>",
    * $facetVals))".
    */
   private String createDynFacetExpr(FacetSpec facetSpec, String property) {
      PropertySpec propSpec = facetSpec.propSpec;
      //Following statement will create valid set expression containing only one property spec
      PropertySpecExprBuilder propSpecExprBuilder = createPropSpecExprBuilderForProperty(propSpec,
            property);
      String setExprStr = propSpecExprBuilder.getSetExprString();

      // The type and id come from the builder, so the property path is qualified with the same
      // variable the set expression binds.
      String providerType = propSpecExprBuilder.getProviderTypeFor(propSpec);
      String providerId = propSpecExprBuilder.getProviderIdFor(propSpec);
      String loopVar = providerId;

      // The provider id doubles as the loop variable that prefixes the property's path.
      String propertyExprStr = getFacetPropertyExpr(providerType, property, loopVar);
      // The name uses the spec's declared provider type and relationship, not the resolved target
      // type, so the same property reached through different relationships gets different facet
      // names.
      String facetName = constructFacetName(propSpec.providerType, propSpec.relationship, property);

      StringBuilder facetExpr = new StringBuilder();
      facetExpr.append(setExprStr).append("\n");
      /* matches local:
       *   
       * let $facetVals := @title
       * return 
       *  let $facets := ($facets, local:computeFacetForPropery("node#dc:title", "dc:title", $facetVals))
       */
      facetExpr.append("let $facetVals := ").append(propertyExprStr).append("\n");

      String fmt = "let $facets := ($facets, local:computeFacetForPropery(\"%s\", \"%s\", $facetVals))\n";
      // Only the second argument is XML-escaped; the facet name embeds the raw property.
      String escapedProperty = XMLUtil.escapeXmlTag(property);
      String factExpr = String.format(fmt, facetName, escapedProperty);

      facetExpr.append(factExpr);

      return facetExpr.toString();
   }

   /**
    * Copies the spec's provider type and relationship but keeps only the one property, so the
    * builder's set expression covers just that property.
    */
   private PropertySpecExprBuilder createPropSpecExprBuilderForProperty(PropertySpec propSpec,
         String property) {
      PropertySpec newPropSpec = new PropertySpec();
      newPropSpec.providerType = propSpec.providerType;
      newPropSpec.relationship = propSpec.relationship;
      newPropSpec.properties = new String[] { property };

      return new PropertySpecExprBuilder(new PropertySpec[] { newPropSpec }, "targetSet",
            false,
            _metadataDirectory, _rendererFactory);
   }

   /**
    * Gets the descriptor's query expression for a bounded context, then qualifies it with the loop
    * variable through XQueryUtils.toQualifiedXPath.
    */
   private String getFacetPropertyExpr(String providerType, String property, String providerId) {
      String propertyExpr = MetadataUtil
            .getQueryExpression(_metadataDirectory.getPropertyDescriptor(property, providerType),
                  QueryContextType.CONTEXT_BOUNDED);

      return XQueryUtils.toQualifiedXPath(providerId, propertyExpr);
   }

   /**
    * Null parts become empty strings. For example, provider "VM", relationship null and property
    * "name" give "VM::::name".
    */
   private String constructFacetName(String providerType, String relationship, String property) {
      // ensure that type is not null
      String type = ifNullReturnEmptyStrElseValue(providerType);
      String rel = ifNullReturnEmptyStrElseValue(relationship);
      return type + "::" + rel + "::" + property;
   }

   private String ifNullReturnEmptyStrElseValue(String value) {
      if (value == null) {
         return "";
      } else {
         return value;
      }
   }
}
