/*
 * Builds the one or two QuerySpecs for a parsed data model: a main query and an optional
 * relationships query. generateQuerySpecs first reads the parser's entry under the empty key for
 * the main query, then removes that entry so that the parser's composite constraint, properties
 * and parameters describe only the remaining relationships. Each QuerySpec gets a ResourceSpec
 * built from a constraint, a property description and per-property parameters, plus either the
 * caller's ResultSpec or a default one. The list order matters: ResponseProcessor looks up the
 * main query at index 0 and the relationships query at index 1.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.commands.DataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryGenerator<T extends DataModel> {

   /**
    * Name of QuerySpec
    */
   public static final String DFC_AUTO_GENERATED = "dfc-auto-generated";
   public static final String RELATIONSHIPS = "relationships";

   /**
    * This method creates the list of QuerySpec from the given data model metadata.
    */
   protected List<QuerySpec> generateQuerySpecs(DataModelMetadataParser<T> parser,
                                                ResultSpec resultSpec) {
      // Capacity 2 because the method adds at most the main spec and one relationships spec.
      List<QuerySpec> querySpecs = new ArrayList<QuerySpec>(2);

      // push/query main properties.
      String key = "";
      // The main spec uses the metadata's target type as the default type and keeps the caller's
      // resultSpec, which may be null and is then replaced by a default one.
      querySpecs.add(createNewQuerySpec(parser.getConstraintForRelationship(key),
                                        parser.getRelationshipProperties(key),
                                        parser.getDataModelMetadata().getTargetType(), null,
                                        parser.getParametersForRelationship(key), resultSpec));

      // remove the main properties from relationships since they were handled above.
      parser.removeRelationship(key);

      // push/query relationship properties.
      if (parser.getRelationshipCount() > 0) {
         // Runs only when relationships remain after the main entry is removed. The null target
         // type and null resultSpec mean any Set-shaped properties get a PropertySpec with a null
         // type, and the spec gets the default ResultSpec.
         querySpecs.add(createNewQuerySpec(parser.getCompositeConstraint(),
                                           parser.getAllProperties(),
                                           null, RELATIONSHIPS,
                                           parser.getParameters(), null));
      }

      // Holds one spec when the model has no relationships and two otherwise, main first.
      return querySpecs;
   }


   /**
    * This method creates new query-spec from the given metadata.
    *
    */
   private static QuerySpec createNewQuerySpec(Constraint constraint,
                                               Object properties,
                                               String defaultTargetType,
                                               String suffix,
                                               Map<String, Object> parameters,
                                               ResultSpec resultSpec) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = DFC_AUTO_GENERATED;
      if (suffix != null) {
         querySpec.name += "-" + suffix;
      }

      querySpec.resourceSpec = createNewResourceSpec(constraint, properties,
                                                     defaultTargetType, parameters);

      if (resultSpec == null) {
         querySpec.resultSpec = createDefaultResultSpec();
      } else {
         querySpec.resultSpec = resultSpec;
      }

      return querySpec;
   }


   /**
    * This creates a default result-spec for generated query spec.
    */
   private static ResultSpec createDefaultResultSpec() {
      ResultSpec resultSpec = new ResultSpec();
      // Sets maxResultCount to -1, so a generated spec without a caller ResultSpec carries no
      // other result settings.
      resultSpec.maxResultCount = -1;
      return resultSpec;
   }


   /**
    * Create Resource spec with the given parameters.
    */
   private static ResourceSpec createNewResourceSpec(Constraint constraint,
                                                     Object properties,
                                                     String defaultTargetType,
                                                     Map<String, Object> parameters) {
      // create the properties required for fetching the data.
      List<PropertySpec> propertySpecs = new ArrayList<PropertySpec>();
      // properties may be a map from target type to property names, giving one PropertySpec per
      // key, or a set of names, giving one PropertySpec for defaultTargetType. Any other value,
      // including null, leaves propertySpecs empty. For example, {A:[x,y], B:[z]} yields two
      // PropertySpecs, typed A and B.
      if (properties instanceof Map) {
         @SuppressWarnings("unchecked")
         Map<String, Set<String>> props = (Map<String, Set<String>>) properties;
         for (String targetType : props.keySet()) {
            Set<String> propertyNames = props.get(targetType);
            propertySpecs.add(createPropertySpec(targetType,
                  propertyNames.toArray(new String[0]),
                  parameters));
         }
      } else if (properties instanceof Set) {
         @SuppressWarnings("unchecked")
         Set<String> propertyNames = (Set<String>) properties;
         propertySpecs.add(createPropertySpec(defaultTargetType,
               propertyNames.toArray(new String[0]),
               parameters));
      }

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = propertySpecs.toArray(new PropertySpec[0]);

      return resourceSpec;
   }


   /**
    * Creates a property spec from the given parameters
    */
   private static PropertySpec createPropertySpec(String targetType,
                                                  String[] propertyNames,
                                                  Map<String, Object> parameters) {
      PropertySpec propSpec = new PropertySpec();
      propSpec.relation = "";
      propSpec.propertyNames = propertyNames;
      propSpec.type = targetType == "" ? null : targetType;
      // With null parameters, propSpec.parameters is left unset. Otherwise only property names
      // that appear as keys get a ParameterSpec. For example, names [a,b] with parameters {b:5}
      // yield one ParameterSpec for b, and no matches yield an empty array.
      if (parameters != null) {
         List<ParameterSpec> paramSpecs = new ArrayList<ParameterSpec>();
         for (String propertyName : propertyNames) {
            if (parameters.containsKey(propertyName)) {
               ParameterSpec paramSpec = new ParameterSpec();
               paramSpec.propertyName = propertyName;
               paramSpec.parameter = parameters.get(propertyName);
               paramSpecs.add(paramSpec);
            }
         }
         propSpec.parameters = paramSpecs.toArray(new ParameterSpec[0]);
      }
      return propSpec;
   }

}
