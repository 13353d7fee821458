/*
 * Turns a VISE-style return clause and result spec into a core data Query, wrapped in a ChunkQuery
 * together with the mappings needed to map core results back. The constructor fixes the resource
 * type, filter and strict-mode option. setReturnClause and setResultSpec then fill the builder's
 * maps and its range and ordering fields, and create() reads them to build either a count-only
 * query (limit 0) or an item query. For item queries, ordering is SORTED on the server only when
 * every ordering property maps to a filterable core property. It is CLIENT_SIDE when unfilterable
 * or related properties take part, and NONE when any property cannot be mapped at all. create()
 * returns null when no from clause can be found because the default model is unsupported.
 */
package com.vmware.vise.data.adapters.core;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.SortCriterion;
import com.vmware.cis.data.api.SortCriterion.SortDirection;
import com.vmware.cis.data.internal.provider.util.QueryQualifier;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.adapters.core.CoreRequest.ChunkOrdering;
import com.vmware.vise.data.adapters.core.CoreRequest.ChunkQuery;
import com.vmware.vise.data.adapters.core.CoreRequest.RelatedOrderingInfo;
import com.vmware.vise.data.adapters.core.CoreRequest.RelatedPropertyInfo;
import com.vmware.vise.data.adapters.core.translator.CoreResourceModelResolver;
import com.vmware.vise.data.adapters.core.translator.TranslationResult;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.search.model.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a ChunkQuery out of the parameters.
 */
public final class ChunkQueryBuilder {
   private static final Logger _logger =
         LoggerFactory.getLogger(ChunkQueryBuilder.class);

   private final CorePropertyConverter   _propertyConverter;
   private final RequestPropertyValidator   _propertyValidator;
   private final CoreResourceModelResolver _resourceModelResolver;
   /**
    * Type used for every VISE-to-core property conversion and for the default from clause; when it
    * is null and no model can be derived from the query, getDefaultFromClause throws.
    */
   private final String   _resourceType;
   private final Filter   _filter;
   /**
    * When true, setRange widens the range to start at 0 so the whole prefix up to the requested
    * page is fetched.
    */
   private final boolean  _isCompositeRequest;
   /**
    * Core property name to the VISE names requested for it; one core name can carry several VISE
    * names, and the linked multimap keeps the keys in return-clause order, which becomes the
    * select order.
    */
   private final Multimap<String, String> _returnByCorePropertyMaping =
                                                 LinkedHashMultimap.create();

   /**
    * Keyed by the converted core relation; the keys are added to the select list so the relation
    * values come back with each item.
    */
   private final Multimap<String, CoreRequest.RelatedPropertyInfo>
   _relatedPropertyInfosByCoreRelation = HashMultimap.create();

   /**
    * Related-property orderings keyed by core relation; the entry count is also used to compute
    * the sort position of the next related ordering.
    */
   private final Multimap<String, CoreRequest.RelatedOrderingInfo>
   _relatedOrderingInfosByCoreRelation = HashMultimap.create();

   /**
    * Facets on direct properties, keyed by core name; a non-empty map forces setFacetSpec to
    * request the full range.
    */
   private final Map<String, PropertySpec> _facetByCorePropertyMapping =
                                                new HashMap<String, PropertySpec>();
   /**
    * Core properties used for ordering, selected in addition to the returned ones so results can
    * be sorted or mapped.
    */
   private final Set<String>   _extraPropertiesToReturn = new HashSet<String>();
   /**
    * Computed once from the query options in the constructor; false makes unfilterable sort
    * properties an error instead of a client-side sort.
    */
   private final boolean    _isClientSideSortingEnabled;

   /**
    * Defaults mean no ordering, offset 0 and limit -1, which requests every match; a limit of 0
    * makes create() build a count-only query.
    */
   private ChunkOrdering   _chunkOrdering = ChunkOrdering.NONE;
   private List<SortCriterion>   _sortClauseProjection = Collections.emptyList();
   private int   _offset = 0;
   private int   _limit = -1;

   /**
    * Only the filter is taken from the translation result; the query options are read once here
    * and not kept.
    */
   public ChunkQueryBuilder(CorePropertyConverter propertyConverter,
                            RequestPropertyValidator  propertyValidator,
                            CoreResourceModelResolver resourceModelResolver,
                            String resourceType,
                            TranslationResult translationResult,
                            boolean isCompositeRequest,
                            Map<String, Object> queryOptions) {

      this._propertyConverter = propertyConverter;
      this._propertyValidator = propertyValidator;
      this._resourceModelResolver = resourceModelResolver;
      this._resourceType = resourceType;
      _isCompositeRequest = isCompositeRequest;
      _filter = translationResult.getFilter();
      _isClientSideSortingEnabled = isClientSideSortingEnabled(queryOptions);
   }

   /**
    * A null or empty array leaves the mappings untouched; repeated calls accumulate into the same
    * maps.
    */
   public ChunkQueryBuilder setReturnClause(PropertySpec[] returnClause) {
      if (ArrayUtils.isEmpty(returnClause)) {
         return this;
      }

      for (PropertySpec currentReturnProperty : returnClause) {
         addReturnPropertyMapping(currentReturnProperty);
      }
      return this;
   }

   /**
    * The range is set first because setFacetSpec may override it to 0/-1 when facets are present;
    * create() may override it again for unsorted or client-sorted queries.
    */
   public ChunkQueryBuilder setResultSpec(ResultSpec resultSpec) {
      setRange(resultSpec);
      setOrderingSpec(resultSpec);
      setFacetSpec(resultSpec);
      return this;
   }

   /**
    * The limit is checked after every setter has run, so a limit of 0 that a facet reset to -1
    * produces an item query rather than a count-only one.
    */
   public ChunkQuery create() {
      final ChunkQuery chunkQuery;
      if (_limit == 0) {
         chunkQuery = createQueryForTotalCountOnly();
      } else {
         chunkQuery = createQueryForItemList();
      }
      return chunkQuery;
   }

   // limit = 0 means we want to get only the count of matching objects
   private ChunkQuery createQueryForTotalCountOnly() {
      assert (_limit == 0);

      // With no select list or sort criteria, the model is derived from the filter alone, falling
      // back to the resource type's default model.
      Collection<String> fromClause = getFromClause(Collections.<String>emptyList(),
                                                    Collections.<SortCriterion>emptyList(),
                                                    _filter,
                                                    _resourceType);
      // No supported model, so there is no query to run and the caller receives null.
      if (fromClause == null) {
         return null;
      }

      String[] selectList = { };
      Query query = Query.Builder.select(selectList)
            .from(fromClause)
            .where(_filter)
            .withTotalCount()
            .build();

      // All arguments besides the query are empty because only the total count is to be retrieved.
      return new ChunkQuery(query,
                            ImmutableSetMultimap.<String, String>of(),
                            ImmutableSetMultimap.<String, CoreRequest.RelatedPropertyInfo>of(),
                            Collections.<String, PropertySpec>emptyMap(),
                            ChunkOrdering.NONE,
                            Collections.<SortCriterion>emptyList(),
                            ImmutableSetMultimap.<String, CoreRequest.RelatedOrderingInfo>of());
   }

   /**
    * Builds the select list from returned, related, facet and ordering properties, picks server or
    * client ordering, and attaches the mappings the caller needs to translate the result back.
    */
   private ChunkQuery createQueryForItemList() {
      assert (_limit != 0);

      Set<String> properties = new LinkedHashSet<String>();

      // "@modelKey" and "@type" are always selected
      properties.add("@modelKey");
      properties.add("@type");
      // The LinkedHashSet keeps the first-seen order and drops duplicates, so a property that is
      // both returned and faceted is selected once.
      properties.addAll(_propertyValidator.getSelectableProperties(_returnByCorePropertyMaping.keySet()));
      if (!_relatedPropertyInfosByCoreRelation.isEmpty()) {
         properties.addAll(_propertyValidator.getSelectableProperties(_relatedPropertyInfosByCoreRelation.keySet()));
      }
      properties.addAll(_propertyValidator.getSelectableProperties(_facetByCorePropertyMapping.keySet()));
      // Ordering properties are added unfiltered; handleOrderingPropertySpec and
      // handleRelatedOrderingPropertySpec only collect names that canSelectByProperty accepted.
      properties.addAll(_extraPropertiesToReturn);

      List<SortCriterion> sortCriteria;
      assert (_chunkOrdering == ChunkOrdering.NONE
            || !_sortClauseProjection.isEmpty());

      switch (_chunkOrdering) {
      case NONE:
      case CLIENT_SIDE:
         // No server-side sorting is applied; any ordering takes place
         // after the result is retrieved.
         sortCriteria = Collections.emptyList();

         // Ensure all will be fetched for client side ordering.
         _offset = 0;
         // Paging has to happen after the client-side sort; for example offset 20 and limit 10 on
         // an unsorted server result would give an arbitrary page, so every match is fetched
         // instead.
         _limit = -1;
         break;
      case SORTED:
         // Only the SORTED case passes offset and limit to the server together with the sort
         // criteria.
         sortCriteria = _sortClauseProjection;
         break;
      default:
         throw new IllegalStateException("BUG: unexpected chunkOrdering = " + _chunkOrdering);
      }

      List<String> selectList = new ArrayList<String>(properties);
      // Sort criteria are passed so the qualifier can take the sort properties into account when
      // picking the models.
      Collection<String> fromClause = getFromClause(selectList,
                                                    sortCriteria,
                                                    _filter,
                                                    _resourceType);

      if (fromClause == null) {
         return null;
      }

      Query query = Query.Builder.select(selectList)
            .from(fromClause)
            .where(_filter)
            .orderBy(sortCriteria)
            .offset(_offset)
            .limit(_limit)
            .withTotalCount()
            .build();

      return new ChunkQuery(query,
                            _returnByCorePropertyMaping,
                            _relatedPropertyInfosByCoreRelation,
                            _facetByCorePropertyMapping,
                            _chunkOrdering,
                            _sortClauseProjection,
                            _relatedOrderingInfosByCoreRelation);
   }

   /**
    * Offset and limit come from RequestConverter; for a composite request offset 20 and limit 10
    * become offset 0 and limit 30, while a limit of 0 or below is kept as is.
    */
   private void setRange(ResultSpec resultSpec) {
      int offset = RequestConverter.toCoreQueryOffset(resultSpec);
      int limit = RequestConverter.toCoreQueryLimit(resultSpec);
      if (_isCompositeRequest) {
         // For composite requests fetch everything from the start up to the
         // end of the requested range
         _offset = 0;
         _limit = (limit > 0) ? offset + limit : limit;
      } else {
         _offset = offset;
         _limit = limit;
      }
   }

   /**
    * Flags collected over all ordering specs; setOrderingSpec combines them into the final
    * ChunkOrdering.
    */
   private static final class OrderingCriteriaInfo {
      boolean sortsByViseProperties = false;
      boolean sortsByUnfilterableProperties = false;
      boolean sortsByRelatedProperties = false;
   }

   /**
    * Decides the ChunkOrdering and, unless it is NONE, stores the sort criteria and extra selected
    * properties.
    */
   private void setOrderingSpec(final ResultSpec spec) {
      // 0. Early return if no ordering properties are specified
      if (spec == null
            || spec.order == null
            || ArrayUtils.isEmpty(spec.order.orderingProperties)) {
         _chunkOrdering = ChunkOrdering.NONE;
         return;
      }

      // 1. Initialize side effect accumulators
      final OrderingPropertySpec[] orderingProperties = spec.order.orderingProperties;
      // Local accumulators, so that when the result is NONE nothing from partially handled specs
      // reaches the builder's fields.
      final List<SortCriterion> sortClauseProjection = new ArrayList<SortCriterion>(orderingProperties.length);
      final List<String> extraPropertiesToReturn = new ArrayList<String>(orderingProperties.length);

      // 2. Collect the sort criteria and the properties needed for ordering
      final OrderingCriteriaInfo info = handleOrderingPropertySpecs(orderingProperties,
                                              sortClauseProjection,
                                              extraPropertiesToReturn);

      // 3. Decide about chunk ordering and possible side effects.
      if (info.sortsByViseProperties
            || (sortClauseProjection.isEmpty() && !info.sortsByRelatedProperties)) {
         // If we must sort by at least one vise property then we can't sort by anything
         // on the server side because it will return wrong results.
         _chunkOrdering = ChunkOrdering.NONE;
         return;
      }

      // 4. The ordering properties map to core properties.

      // Ensure server returns the ordering properties if query is made from
      // different models.
      _sortClauseProjection = sortClauseProjection;
      _extraPropertiesToReturn.addAll(extraPropertiesToReturn);

      // For example one filterable direct property gives SORTED, while adding an unfilterable one
      // or any related ordering turns the whole ordering CLIENT_SIDE.
      if (!info.sortsByUnfilterableProperties && !info.sortsByRelatedProperties) {
         _chunkOrdering = ChunkOrdering.SORTED;
      } else {
         _chunkOrdering = ChunkOrdering.CLIENT_SIDE;
      }
   }

   /**
    * Dispatches each spec by whether it names a relation, skips specs without property names, and
    * stops at the first unmappable property because the ordering is then NONE regardless of the
    * rest.
    */
   private OrderingCriteriaInfo handleOrderingPropertySpecs(
         final OrderingPropertySpec[] orderingProperties,
         final List<SortCriterion> sortClauseProjection,
         final List<String> extraPropertiesToReturn) {
      final OrderingCriteriaInfo info = new OrderingCriteriaInfo();

      for (OrderingPropertySpec ops : orderingProperties) {

         if (ArrayUtils.isEmpty(ops.propertyNames)) {
            continue;
         }

         if (StringUtils.isEmpty(ops.relation)) {
            handleOrderingPropertySpec(ops,
                                       info,
                                       sortClauseProjection,
                                       extraPropertiesToReturn);
         } else {
            handleRelatedOrderingPropertySpec(ops,
                                              info,
                                              sortClauseProjection,
                                              extraPropertiesToReturn);
         }

         if (info.sortsByViseProperties) {
            break;
         }
      }
      return info;
   }

   /**
    * Adds one criterion per property in spec order; on the first property that cannot be converted
    * or selected it sets the VISE flag and stops, and setOrderingSpec then discards what was
    * collected.
    */
   private void handleOrderingPropertySpec(
         final OrderingPropertySpec spec,
         final OrderingCriteriaInfo info,
         final List<SortCriterion> sortClauseProjection,
         final List<String> extraPropertiesToReturn) {

      // Runs before any criterion is added, so in strict mode an unfilterable property fails the
      // request before any state changes.
      validateSortability(spec);
      final SortDirection sortDirection = toCoreSortDirection(spec.orderingType);

      for (String propertyName : spec.propertyNames) {
         final String coreSortProperty = toCoreSortProperty(spec.type, propertyName);

         // String comparison is requested for client-side sorted properties and for properties
         // whose schema type is STRING.
         boolean orderByStringRepresentation = false;

         if (coreSortProperty == null
               || !_propertyValidator.canSelectByProperty(coreSortProperty)) {
            info.sortsByViseProperties = true;
            break;
         }

         // This branch is reached only when client-side sorting is enabled, because otherwise
         // validateSortability has already thrown for the same condition.
         if (!_propertyValidator.canFilterByProperty(coreSortProperty)) {
            final String msg = "Ordering on '{}' will be done client-side"
                  + " because the property is not marked as filterable.";
            _logger.warn(msg, coreSortProperty);
            info.sortsByUnfilterableProperties = true;
            orderByStringRepresentation = true;
         } else {
            final QuerySchema.PropertyInfo propertyInfo = _propertyValidator.getPropertyInfo(coreSortProperty);
            assert (propertyInfo != null);
            orderByStringRepresentation = QuerySchema.PropertyType.STRING.equals(propertyInfo.getType());
         }

         final SortCriterion sortCriterion = new SortCriterion(coreSortProperty,
                                                               sortDirection,
                                                               orderByStringRepresentation);
         sortClauseProjection.add(sortCriterion);
         extraPropertiesToReturn.add(coreSortProperty);
      }
   }

   /*
    * Throws an exception on non-filterable properties, unless client side
    * sorting is enabled, in which case sorting is done client side for such
    * properties.
    */
   private void validateSortability(final OrderingPropertySpec spec) {
      if (_isClientSideSortingEnabled) {
         return;
      }

      for (String propertyName : spec.propertyNames) {
         final String coreSortProperty = toCoreSortProperty(spec.type, propertyName);

         if (coreSortProperty == null
               || !_propertyValidator.canSelectByProperty(coreSortProperty)) {
            continue;
         }

         if (!_propertyValidator.canFilterByProperty(coreSortProperty)) {
            throw new UnsupportedOperationException("Cannot order by non-filterable property: "
                  + coreSortProperty);
         }
      }
   }

   /**
    * Records an ordering on a related object's properties for client-side sorting, with its
    * position among all sort criteria; a relation that cannot be converted switches ordering off.
    */
   private void handleRelatedOrderingPropertySpec(
         final OrderingPropertySpec spec,
         final OrderingCriteriaInfo info,
         final List<SortCriterion> sortClauseProjection,
         final List<String> extraPropertiesToReturn) {

      // Splits only at the first ';', so "a;b;c" gives the relation "a" and the further path
      // "b;c".
      final String[] relationPathSegments = spec.relation.split(";", 2);
      final String viseRelation = relationPathSegments[0];
      final String coreRelation = toCoreSortProperty(spec.type, viseRelation);
      final SortDirection sortDirection = toCoreSortDirection(spec.orderingType);

      if (coreRelation == null) {
         info.sortsByViseProperties = true;
         return;
      }

      info.sortsByRelatedProperties = true;

      if (_propertyValidator.canSelectByProperty(coreRelation)) {
         extraPropertiesToReturn.add(coreRelation);
      }
      // The position counts direct criteria collected so far plus earlier related orderings; with
      // two direct criteria and one earlier related ordering, this one gets position 3.
      final int existingRelatedOrderingCount =
            _relatedOrderingInfosByCoreRelation.entries().size();
      final int orderingPropertyPosition = sortClauseProjection.size()
            + existingRelatedOrderingCount;

      // Without a ';' in the relation the further path stays empty.
      String additionalRelationPath = "";
      if (relationPathSegments.length == 2) {
         additionalRelationPath = relationPathSegments[1];
      }

      final RelatedOrderingInfo rpi =
            new RelatedOrderingInfo(additionalRelationPath,
                  orderingPropertyPosition,
                  sortDirection,
                  spec.propertyNames);
      _relatedOrderingInfosByCoreRelation.put(coreRelation, rpi);

      final String msg = "Ordering on '{}' will be done client-side"
            + " because the property is relation.";
      _logger.warn(msg, coreRelation);
   }

   /**
    * Each facet must name a type and exactly one property; invalid facets throw, while direct
    * facets that cannot be mapped are ignored.
    */
   private void setFacetSpec(final ResultSpec spec) {
      // 1. Early return if no facet properties are specified
      if (spec == null
            || ArrayUtils.isEmpty(spec.facets)) {
         return;
      }

      for (FacetSpec facetSpec : spec.facets) {
         Validate.notNull(facetSpec.propSpec, "Invalid FacetSpec: propSpec is null.");
         Validate.notEmpty(facetSpec.propSpec.type, "Invalid FacetSpec.propSpec: type not specified.");

         if (ArrayUtils.getLength(facetSpec.propSpec.propertyNames) != 1) {
            throw new IllegalArgumentException("Invalid FacetSpec.propSpec.propertyNames: "
                  + "must contain exactly one property name");
         }

         final PropertySpec propSpec = facetSpec.propSpec;
         if (StringUtils.isEmpty(propSpec.relation)) {
            addDirectPropertyFacetSpec(propSpec);
         } else {
            // Facets on related properties: fetch the whole range.
            _offset = 0;
            // A related facet widens the range even though no mapping is recorded for it.
            _limit = -1;
         }
      }

      // Facets on direct properties: fetch the whole range.
      if (!_facetByCorePropertyMapping.isEmpty()) {
         // Checked after the loop, so a direct facet whose property could not be converted does
         // not widen the range.
         _offset = 0;
         _limit = -1;
      }
   }

   /**
    * Silently ignores a facet property that is incompatible with the resource type or cannot be
    * converted to a core name.
    */
   private void addDirectPropertyFacetSpec(final PropertySpec spec) {
      assert (StringUtils.isEmpty(spec.relation));

      final String type = spec.type;
      final String viseName = spec.propertyNames[0];

      if (!propertyIsCompatibleWithConstraintType(type, viseName)) {
         return;
      }

      final String coreName = tryConvertToCoreProperty(_resourceType, viseName);
      if (coreName != null) {
         _facetByCorePropertyMapping.put(coreName, spec);
      }
   }

   /**
    * A null spec throws IllegalArgumentException through Validate; empty, incompatible or
    * unconvertible names are dropped without error.
    */
   private void addReturnPropertyMapping(final PropertySpec spec) {
      Validate.notNull(spec, "NULL PropertySpec in array.");
      if (ArrayUtils.isEmpty(spec.propertyNames)) {
         return;
      }

      if (!StringUtils.isEmpty(spec.relation)) {
         handleRelatedPropertySpec(spec);
         return;
      }

      for (String viseName : spec.propertyNames) {
         if (StringUtils.isEmpty(viseName)
               || !propertyIsCompatibleWithConstraintType(spec.type, viseName)) {
            continue;
         }

         final String coreName = tryConvertToCoreProperty(_resourceType, viseName);
         if (coreName != null) {
            _returnByCorePropertyMaping.put(coreName, viseName);
         }
      }
   }

   /**
    * Ignores the spec when the first relation segment is empty, as in ";x", or when the relation
    * is incompatible with the resource type or cannot be converted.
    */
   private void handleRelatedPropertySpec(final PropertySpec spec) {
      assert (spec != null);
      assert (!StringUtils.isEmpty(spec.relation));

      final String[] relationPathSegments = spec.relation.split(";", 2);
      final String viseRelation = relationPathSegments[0];
      if (StringUtils.isEmpty(viseRelation)) {
         return;
      }

      if (!propertyIsCompatibleWithConstraintType(spec.type, viseRelation)) {
         return;
      }

      final String coreRelation = tryConvertToCoreProperty(_resourceType, viseRelation);
      if (coreRelation == null) {
         return;
      }

      String additionalRelationPath = "";
      if (relationPathSegments.length == 2) {
         additionalRelationPath = relationPathSegments[1];
      }

      final RelatedPropertyInfo rpi =
            RelatedPropertyInfo.of(additionalRelationPath, spec.propertyNames);
      _relatedPropertyInfosByCoreRelation.put(coreRelation, rpi);
   }

   private String toCoreSortProperty(final String viseType,  final String viseProperty) {
      String coreSortProperty;

      if (CorePropertyConverter.isObjectIdProperty(viseType, viseProperty)) {
         coreSortProperty = "@modelKey";
      } else {
         if (propertyIsCompatibleWithConstraintType(viseType, viseProperty)) {
            coreSortProperty = tryConvertToCoreProperty(_resourceType, viseProperty);
         } else {
            coreSortProperty = null;
         }
      }

      return coreSortProperty;
   }

   /**
    * A missing sort type means ascending.
    */
   private SortDirection toCoreSortDirection(final SortType sortType) {
      if (sortType == null) {
         return SortDirection.ASCENDING;
      }

      switch (sortType) {
         case ASCENDING:
            return SortDirection.ASCENDING;
         case DESCENDING:
            return SortDirection.DESCENDING;
         default:
            throw new IllegalArgumentException("Unsupported sort type: " + sortType);
      }
   }

   /**
    * Checks if property is compatible with constraint type
    * If the property is not qualified, then it cannot violate the constrain type
    * For instance: if prop1 is from type com.vmware.model1 but the constraint type is
    *     vmodl.1
    */
   private boolean propertyIsCompatibleWithConstraintType(String constraintType, String propertyFullName) {
      if (ModelUtils.isQualifiedWithResourceModel(propertyFullName)) {
         if (StringUtils.isEmpty(constraintType)) {
            _logger.warn("Qualified property in a PropertySpec without type: " + propertyFullName);
            return ModelUtils.isVmodl2Name(_resourceType);
         } else {
            return (_resourceType == null || constraintType.equals(_resourceType));
         }
      }
      // Not qualified properties are always good
      return true;
   }

   /**
    * Tries to find model that contains the specified properties. If no model is
    * found then default model is returned for the specified resource type.
    */
   private Collection<String> getFromClause(List<String> selectList,
                                            List<SortCriterion> sortCriteria,
                                            Filter filter,
                                            String resourceType)
   {
      final Collection<String> fromClause =
            QueryQualifier.getFromClause(selectList, filter, sortCriteria);
      if (fromClause.isEmpty()) {
         return getDefaultFromClause(resourceType);
      }
      return fromClause;
   }

   /**
    * Returns null for an unsupported default model, and the create methods then return null
    * instead of a query.
    */
   private Collection<String> getDefaultFromClause(final String resourceType) {
      if (resourceType == null) {
         throw new UnsupportedOperationException("Query without model names and without type");
      }

      final String defaultModelName = _resourceModelResolver.getDefaultModel(resourceType);

      // If the default model is not supported then this query won't return
      // results anyway.
      if (!_propertyValidator.isModelSupported(defaultModelName)) {
         return null;
      }

      return Collections.singletonList(defaultModelName);
   }

   /**
    * Returns null on InvalidPropertyNameException, logging the failure only at debug level; every
    * caller treats null as a property with no core form.
    */
   private String tryConvertToCoreProperty(String resourceType, String propertyName) {
      try {
         return _propertyConverter.toCoreProperty(resourceType, propertyName);
      } catch (InvalidPropertyNameException e) {
         if (_logger.isDebugEnabled()) {
            Object[] args = {resourceType, propertyName.toString(), e};
            _logger.debug("Cannot convert VISE property [type = {}; name = {}]"
                  + " to Core format: {}", args);
         }
         return null;
      }
   }

   @Override
   public String toString() {
      // Reflection includes every field, among them the maps and the current range and ordering.
      return ToStringBuilder.reflectionToString(this,
                                                ToStringStyle.MULTI_LINE_STYLE);
   }

   /**
    * Strict mode is on only when the option is Boolean.TRUE; a missing map, a missing key or any
    * other value leaves client-side sorting enabled.
    */
   private static boolean isClientSideSortingEnabled(final Map<String,Object> queryOptions) {
      if (queryOptions == null) {
         // Without options client-side sorting is enabled.
         return true;
      }
      final Object option =
            queryOptions.get(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name());
      return !Boolean.TRUE.equals(option);
   }
}
