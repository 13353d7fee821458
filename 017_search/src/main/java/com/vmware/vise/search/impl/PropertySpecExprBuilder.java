package com.vmware.vise.search.impl;

import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.util.Renderer;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.search.xquery.render.CompositePropertyRenderer;
import com.vmware.vise.search.xquery.render.PropertyRenderer;
import com.vmware.vise.search.xquery.render.RendererFactory;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to generate XQuery expressions for PropertySpec options. The user of this class will need to:
 * 1. Set-up the class by calling the constructor.
 * 2. If the class is created with a collection of PropertySpec objects, it will create XQuery expressions from those 
 * objects.
 * 3. After completing PropertySpec specific code-paths, the user can then call other methods to build up XQuery 
 * expressions for other fields that are present in a QuerySpec.
 * 4. Then with the return expression generated in step 2] and the set-up expression generated in step 3], the user
 * can construct the final XQuery expression to evaluate on VC.
 * 
 * Semantics: 
 * Also generates xquery set definition expressions for property specs involving relationships,
 * which requires a user to hop one or multiple links from the current search targeted VC model 
 * object.
 * StartTarget ---relation1---> [targetIfOnlyOneRelation] ->
 * StartTarget ---relation1---> InBetweenTarget. InBetweenTarget--relation2-> [targetIfTwoRelations].
 * @see PropertySpec
 */
public final class PropertySpecExprBuilder {
   private static final Log _logger = LogFactory.getLog(PropertySpecExprBuilder.class);

   private final PropertySpec[] _propSpecs;

   /**
    * The id of the entity being searched for. If you wanted to return properties 
    * for a VMTarget, then this will be an identifier for something like Target_2.
    */
   private final String _providerId;
   /**
    * True if the objects univerally quantified in a URI return expression
    * should be considered to be singular.
    */
   private final boolean _toReturnOneObjectFromExprs;
   private final MetadataDirectory _metadataDirectory;
   private final RendererFactory _rendererFactory;
   private static final String RETURN_PROPERTIES_TAG = "properties";
   /**
    * Arguments: 1] namespace prefix, 2] return object tag (i.e. - item), 
    * 3] provider attr, 4] resource attr, 5] return properties tag
    */
   private static final String RETURN_CLAUSE_FORMAT = String.format(new StringBuilder()
         .append("return <%1$s:%2$s %1$s:%3$s=\"{$targetDocId}\" %1$s:%4$s=\"{$resourceId}\">\n")
         .append("{local:extractGenerations($%%1$s)}\n").append("<%1$s:%5$s>%%%%1$s</%1$s:%5$s>\n")
         .append("</%1$s:%2$s>").toString(),
         "query", "item", "provider", "resource", RETURN_PROPERTIES_TAG);
   /**
    * The format string for the return clause. Has one free parameter
    * which takes the realized xquery return properties.
    */
   private final String _returnClauseFormatForProviderId;

   /**
    * Key: Provider variable name
    * Value: PropetyRendererContext
    */
   Map<String, List<PropertyRenderer.PropertyRendererContext>> _propsByProvider = new HashMap<>();
   /**
    * All the targets relatives used to compute the return expressions, mapped to the
    * relation by which it was traversed to. 
    * We need to keep track of all of the relative targets and their varnames, and then
    * reconstruct their defns in the return clause, since we need to reference them again.
    */
   private List<EntitySetDescriptor> targetRelativesForReturn = new ArrayList<>();
   /**
    * Keyed by relation. Each list holds every relative traversed through that relation in
    * registration order, and the last entry is the one lookups return.
    */
   private Map<RelationDescriptor, List<EntitySetDescriptor>> groupedTargetsRelativeForReturn =
         new HashMap<>();
   // maps path expressions to there target defn.
   private Map<String, EntitySetDescriptor> returnTargetRelativesByExpr = new HashMap<>(4);

   /**
    * Constructor setting up the initial the information needed to construct XQuery expressions.
    * @param propSpecs          The {@link PropertySpec} objects that are contained in
    *                           a QuerySpec. XQuery expressions will be
    *                           generated from this object.
    * @param metadataDir        The metadataDirectory.
    * @param rendererFactory    The factory to retrieve {@link PropertyRenderer}
    */
   public PropertySpecExprBuilder(PropertySpec[] propSpecs, MetadataDirectory metadataDir,
         RendererFactory rendererFactory) {
      // The default uses "target" as the first provider's id and treats return objects as
      // singular.
      this(propSpecs, "target", true, metadataDir, rendererFactory);
   }

   /**
    * Constructor setting up the initial the information needed to construct XQuery expressions.
    * @param propSpecs          The {@link PropertySpec} objects that are contained in
    *                           a QuerySpec. XQuery expressions will be
    *                           generated from this object.
    * @param providerId         The id to use for the first provider.
    * @param toReturnOneObjectFromExprs          If true, then the objects quantified in the return
    *                                            expression are singular objects, not collections.
    * @param metadataDir        The metadataDirectory.
    * @param rendererFactory    The factory to retrieve {@link PropertyRenderer}
    */
   PropertySpecExprBuilder(PropertySpec[] propSpecs, String providerId, 
         boolean toReturnOneObjectFromExprs, MetadataDirectory metadataDir,
         RendererFactory rendererFactory) {
      ValidationUtil.paramsNotNull(new Object[] { metadataDir, rendererFactory });
      ValidationUtil.paramsNotNull(propSpecs);
      ValidationUtil.stringsNotNullOrEmpty(new String[] { providerId });
      _propSpecs = propSpecs;
      _providerId = providerId;
      // Second formatting pass. Arguments 1 to 5 were filled when the static format was built, and
      // each "%%" collapsed to "%". This pass puts the provider id into "%1$s" and leaves one
      // "%1$s" for the properties. With provider id "target", "$%%1$s" becomes "$%1$s" and then
      // "$target", while "%%%%1$s" becomes "%%1$s" and then "%1$s", which formatReturnClause
      // fills.
      _returnClauseFormatForProviderId = 
            String.format(RETURN_CLAUSE_FORMAT, _providerId);
      _toReturnOneObjectFromExprs = toReturnOneObjectFromExprs;
      _metadataDirectory = metadataDir;
      _rendererFactory = rendererFactory;
      // Must stay the last step. It reads _propSpecs, _providerId, _metadataDirectory and
      // _toReturnOneObjectFromExprs, so all of them have to be assigned first.
      addPropertiesToProviderMap();
   }

   /**
    * Returns the xquery xpath set definition expressions for this class.
    * @return The xpath set definition expressions for this class.
    */
   public String getSetExprString() {
      // With no recorded relatives this gives an empty string. Otherwise each clause goes on its
      // own line, indented by two spaces: ["a", "b"] gives "\n  a\n  b".
      String[] setExprs =
            EntitySetDescriptor.toUniqueSetDefnClauses(targetRelativesForReturn, "");
      String setExprString = "";
      if (setExprs.length > 0) {
         String joinedExprs = Strings.join("\n  ", setExprs);
         setExprString = String.format("\n  %1$s", joinedExprs);
      }
      return setExprString;
   }

   /**
    * Returns the provider that this method thinks is the expected provider for the input
    * {@link PropertySpec}.
    * @param propSpec           The property specification for which we need the expected provider.
    * @return The provider that we think ought to serve as the provider for the propSpec.
    */
   public String getProviderIdFor(PropertySpec propSpec) {
      // A spec without a relationship is served by the search target's own provider.
      if (Strings.isNullOrEmpty(propSpec.relationship)) {
         return _providerId;
      } else {
         // Gives the relative registered for the last hop when the constructor processed this
         // spec's relationship.
         RelationDescriptor[] relations = MetadataUtil.getRelationshipHops(_metadataDirectory, 
               propSpec.providerType, propSpec.relationship);
         // returns the last relative target for the last relation
         RelationDescriptor lastRelation = relations[relations.length-1];
         return findTargetRelativeForReturn(lastRelation).id;
      }
   }

   /**
    * Returns the provider type that this method thinks is the expected provider type for the input
    * {@link PropertySpec}, conditioned on whether the propSpec involves relationships or not.
    * @param propSpec           The property specification for which we need the expected provider 
    *                           type.
    * @return The provider type that we think ought to serve as the provider type for this. 
    *         propSpec.
    */
   public String getProviderTypeFor(PropertySpec propSpec) {
      if (Strings.isNullOrEmpty(propSpec.relationship)) {
         return propSpec.providerType;
      } else {
         RelationDescriptor[] relations = MetadataUtil.getRelationshipHops(_metadataDirectory, 
               propSpec.providerType, propSpec.relationship);
         RelationDescriptor lastRelation = relations[relations.length-1];
         return findTargetRelativeForReturn(lastRelation).getEntityType();
      }
   }

   /**
    * Returns the xquery return expression fragment  for the property specification in a 
    * QuerySpec.
    * @return The return expression for this class.
    */
   public String getReturnExprString() {
      Collection<Renderer> propertyRenderers = createReturnPropertyRenderers();

      StringBuilder returnBuilder = new StringBuilder();
      // prevent duplicate properties
      Set<String> trackedProperties = new HashSet<String>();
      for (Renderer propRenderer : propertyRenderers) {
         String propRenderStr = propRenderer.render();
         // Renderers with the same rendered text are emitted once, and the first occurrence keeps
         // its place.
         if (!trackedProperties.contains(propRenderStr)) {
            trackedProperties.add(propRenderStr);
            returnBuilder.append(String.format("\n           {%1$s}", propRenderStr));
         }
      }
      // A trailing newline and indentation come before the closing properties tag.
      returnBuilder.append("\n         ");
      String returnProperties = returnBuilder.toString();
      return formatReturnClause(returnProperties);
   }

   /**
    * A method to track path variables used in the return expression. Every traversed relation 
    * and corresponding entity set descriptor is recorded, grouped by the relation.
    * @param relationToTraverse   last relation that will be traversed for this class.
    * @param targetRelative       the entity provider associated with the relation used for hop.
    */
   private void addTargetRelativeForReturn(RelationDescriptor relationToTraverse, 
         EntitySetDescriptor targetRelative) {
      // relative expressions are matched from the search target, so an xpath '/*' handles the empty
      // path '' case.
      String pathExp = targetRelative.evaluate("/*");

      // Change the expr in the relative target to avoid redundant set definitions in the xquery
      EntitySetDescriptor previousTargetRelativeOnThisExpr = 
            returnTargetRelativesByExpr.get(pathExp);
      // The first relative for a path expression is recorded as the one that defines that set.
      if (previousTargetRelativeOnThisExpr == null) {
         returnTargetRelativesByExpr.put(pathExp, targetRelative);
      } else {
         // constraint expression should be referring instead to the previous targetRelative
         // as if the expression has been traversed once before
         SetExpr setExpr = new SetExpr(_metadataDirectory);
         // A later relative on the same path refers to the earlier one's variable, so the set
         // definition is not emitted twice. Its own expression is cleared so that this set
         // expression is used instead.
         setExpr.setExpr(new VarRefExpression(previousTargetRelativeOnThisExpr.id).evaluate());
         setExpr.exprDefinesDocSet = true;
         String targetEntityType = null;
         QueryExpr prevSetExpr = previousTargetRelativeOnThisExpr.getSetExpr();
         if (prevSetExpr != null) {
            // The entity type is copied from the earlier relative's set expression and stays null
            // when that has none.
            targetEntityType = prevSetExpr.getEntityType();
         }
         setExpr.setEntityType(targetEntityType);
         targetRelative.setSetExpr(setExpr);
         targetRelative.setExpr(null);
      }

      // The relative is appended to its relation's group, so the next lookup for this relation
      // finds it.
      List<EntitySetDescriptor> traversalsUsingRelation = 
            groupedTargetsRelativeForReturn.get(relationToTraverse);
      if (traversalsUsingRelation == null) {
         traversalsUsingRelation = new ArrayList<>();
         groupedTargetsRelativeForReturn.put(relationToTraverse, traversalsUsingRelation);
      }
      traversalsUsingRelation.add(targetRelative);
      // The flat list keeps every relative in registration order, including redirected ones, for
      // the set definition clauses.
      targetRelativesForReturn.add(targetRelative);
   }

   /**
    * Given a relation, returns the corresponding target relative used during the traversal
    * if previously registered. Otherwise return null.
    * 
    * @param relation           The relation in question used for traversal.
    * @return null, if there is no associated entity set descriptor for the relation. Otherwise, returns
    *         the latest traversal on that given relation.
    */
   private EntitySetDescriptor findTargetRelativeForReturn(RelationDescriptor relation) {
      List<EntitySetDescriptor> traversalsUsingRelation = 
            groupedTargetsRelativeForReturn.get(relation);
      if (traversalsUsingRelation == null) {
         return null;
      } else {
         // The most recently registered traversal wins.
         return traversalsUsingRelation.get(traversalsUsingRelation.size()-1);
      }
   }

   /**
    * Creates the renderers (to create the final xquery return clause for the query) for all
    * the properties we need to return.
    * 
    * @return A list of {@link Renderer} where each renderer is tied to the property
    *           that we need to return.
    */
   private Collection<Renderer> createReturnPropertyRenderers() {
      assert(_propsByProvider != null);
      List<Renderer> propertyRenderers = new ArrayList<>();

      // The HashMap gives no guaranteed order, so provider groups are not rendered in insertion
      // order.
      for (String providerPathExpr : _propsByProvider.keySet()) {
         List<PropertyRenderer.PropertyRendererContext> propertyRenderContexts =
               _propsByProvider.get(providerPathExpr);
         if (propertyRenderContexts.size() == 0) {
            continue;
         }
         // uses the first property to extract the provider. Otherwise, the
         // TypeReference is unreachable at this point.
         if (!providerPathExpr.equals(_providerId)) {
            // Properties of a related provider share one composite renderer for that provider's
            // path. The provider type comes from the first property's descriptor, so every context
            // in the list is taken to belong to the same type.
            String providerType = propertyRenderContexts.get(0).propertyDescriptor.getProvider();
            String providerTypeAlias = 
                  _metadataDirectory.getTypeDescriptor(providerType).getAlias();
            CompositePropertyRenderer compositePropEvaluator = 
                  _rendererFactory.newCompositeReturnPropertyRenderer(providerTypeAlias,
                        providerPathExpr);
            for (PropertyRenderer.PropertyRendererContext propRenderContext :
               propertyRenderContexts) {
               PropertyRenderer propEvaluator = _rendererFactory.newReturnPropertyRenderer();
               propEvaluator.setRendererContext(propRenderContext);
               compositePropEvaluator.addChild(propEvaluator);
            }
            propertyRenderers.add(compositePropEvaluator);
         }
         else {
            // Properties of the search target's own provider are rendered one by one, with no
            // composite wrapper.
            for (PropertyRenderer.PropertyRendererContext propRenderContext :
               propertyRenderContexts) {
               PropertyRenderer renderer = _rendererFactory.newReturnPropertyRenderer();
               renderer.setRendererContext(propRenderContext);
               propertyRenderers.add(renderer);
            }
         }
      }
      return propertyRenderers;
   }

   /**
    * Adds the properties in the return clause to the provider to its property map.
    * @see #_propsByProvider
    */
   private void addPropertiesToProviderMap() {
      EntitySetDescriptor entityProviderForProps = null;
      String providerId = null;

      for (PropertySpec propSpec : _propSpecs) {
         // Reset for each spec so that a relationship spec's provider does not carry over into the
         // next spec.
         providerId = _providerId;
         // Default provider type, or relationship type.
         String providerType = propSpec.providerType;
         // targeting the related targets in the current property spec
         if (!Strings.isNullOrEmpty(propSpec.relationship)) {
            // Finds the related target 
            entityProviderForProps = 
               processAndGetLastEntitySetDefnForRelation(providerType, propSpec.relationship);
            if (entityProviderForProps == null) {
               continue;
            }
            // For relationship specs, both the type used to resolve properties and the id shown in
            // the query come from the last hop's relative.
            providerType = entityProviderForProps.getEntityType();
            providerId = entityProviderForProps.id;
         }
         for (String property : propSpec.properties) {
            addPropertyToProviderMap(providerType, property, providerId);
         }
      }
   }

   /**
    * Add the given property to the proper list of return calls, based on the provider with
    * the given path expression.
    * @param providerType         The provider for this property.
    * @param property             The property belonging to the given provider.
    * @param providerId           The provider id that will be displayed in an XQuery expression.
    * @see #formatReturnClause
    */
   private void addPropertyToProviderMap(String providerType, String property, 
         String providerId) {
      assert(property != null);
      PropertyDescriptor propertyDescriptor =
            _metadataDirectory.getPropertyDescriptor(property, providerType);
      // Properties the metadata does not support are dropped without notice.
      if (!MetadataUtil.isSupported(propertyDescriptor)) {
         return;
      }
      // One list per provider id, created on first use. LinkedList keeps the order in which
      // properties were added.
      List<PropertyRenderer.PropertyRendererContext> renderers = _propsByProvider.get(providerId);
      if (renderers == null) {
         renderers = new LinkedList<>();
         _propsByProvider.put(providerId, renderers);
      }
      PropertyRenderer.PropertyRendererContext propRenderContext = 
         new PropertyRenderer.PropertyRendererContext(
              propertyDescriptor, providerId, property);
      renderers.add(propRenderContext);
   }

   /**
    * Given a resource type, and a relational path expression, this method will return
    * the {@link EntitySetDescriptor} associated with the last relation hop. In this process, all
    * relations along the way are evaluated and recorded,
    * so that an appropriate set definition expression can be added to the xquery expression.
    * @param resourceType         The resource type from which to navigate.
    * @param relationPathExpr     The relational path expression to navigate to some number of 
    *                             different targets.
    * @return The entity provider associated with the relationPathExpr.
    */
   private EntitySetDescriptor processAndGetLastEntitySetDefnForRelation(String resourceType,
         String relationPathExpr) {
      assert(relationPathExpr != null);
      assert(resourceType != null);
      RelationDescriptor[] relations = 
            MetadataUtil.getRelationshipHops(_metadataDirectory, resourceType, relationPathExpr);
      // traverse each relation before finally staring on a single entity provider
      String lastProviderId = _providerId;
      if (relations.length <= 0) {
         _logger.error(String.format(
               "Invalid relationship: %1$s. It doesn't match to relatinships meta-data.", 
               relationPathExpr));   
         return null;
      }

      EntitySetDescriptor lastEntityProvider;
      // return the entity provider associated with this last relation
      lastEntityProvider = findTargetRelativeForReturn(relations[relations.length-1]);
      if (lastEntityProvider != null) {
         // a target relative matching the last relation exists.
         // Short circuits duplicate work
         return lastEntityProvider;
      }
      else {
         // a target relative does not exist. We must step through all relations
         // starting with the method parameter
         for (RelationDescriptor relationToTraverse : relations) {
            // Only hops not yet registered are created and recorded. Each new hop starts from the
            // id of the previous hop's relative, beginning at _providerId.
            lastEntityProvider = findTargetRelativeForReturn(relationToTraverse);
            if (lastEntityProvider == null) {
               lastEntityProvider = getEntitySetDefnForRelation(lastProviderId, relationToTraverse);
               addTargetRelativeForReturn(relationToTraverse, lastEntityProvider);
            }
            lastProviderId = lastEntityProvider.id;
         }
      }
      return lastEntityProvider;
   }

   /**
    * Given an entity to start from, and the correct relation, returns the associated
    * @see EntitySetDescriptor.
    * @param startEntity          The entity id from which to navigate to other traversed objects.
    * @param relationToTraverse   the relation to traverse from the startEntity.
    * @return The associated entity derived from the relation and start entity.
    */
   private EntitySetDescriptor getEntitySetDefnForRelation(String startEntity,
         RelationDescriptor relationToTraverse) {
      String traversedEntityResourceType =
            MetadataUtil.getTargetType(relationToTraverse, _metadataDirectory);
      EntitySetDescriptor entityProv = EntitySetDescriptor.newInstance(
            _metadataDirectory.getTypeDescriptor(traversedEntityResourceType).getAlias(),
            traversedEntityResourceType, _metadataDirectory);
      // Whether the relative's expression is written as a single object follows the builder's
      // setting.
      entityProv.setWriteExprAsSingular(_toReturnOneObjectFromExprs);
      // The relation's query expression is rewritten to start from startEntity instead of the
      // search target.
      String defnWithRelativeTarget = 
            XQueryUtils.replaceTargetIdWith(MetadataUtil.getQueryExpression(relationToTraverse),
                                            startEntity);
      entityProv.setExpr(defnWithRelativeTarget);          
      return entityProv;
   }

   /**
    * Formats the return expression to contain the objectId, resourceId, and properties.
    * @param properties The properties value of each property spec in the constructor.
    */
   private String formatReturnClause(String properties) {
      return String.format(_returnClauseFormatForProviderId, properties);
   }
}
