/*
 * Turns one or more XML responses from the query service into a ResultSet, returned inside a
 * ValueEx. Each stream is read with a StAX reader, and processStartElement sorts elements by name
 * into one ResultContainer, so service UUIDs, item counts, matches, facets and sort flags add up
 * across all streams of a call. Items become Match objects: processItemContent reads the item's
 * generations and properties, and processProperties and getPropertyValues recurse into a nested
 * element whenever its reference type has a metadata descriptor. Facets become FacetInfo objects
 * whose values carry constraints built by walking relation hops through the MetadataDirectory.
 * Errors that stop an item, facet or stream go into the container and end up in a
 * CompositeException on the result set. Per-value unmarshalling errors go into a separate list
 * that is returned next to the result set.
 */
package com.vmware.vise.search.impl;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.PropertyValue;
import com.vmware.vise.search.ResultSet;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.xml.XmlStreamUtils;
import com.vmware.vise.vim.commons.MixedUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes a query service response (result set).
 */
final class ResultSetProcessor {

   /**
    * Constructs a new ResultSetProcessor for the given metadata directory.
    *
    * @param metadataDirectory
    *           the metadata directory required for unmarshalling the inventory
    *           service response and constructing other related objects.
    * @param unmarshallerFactory
    *           factory for creating {@link ResponseSpecificUnmarshaller}
    *           instances
    * @param queryRequest
    *           the request, analyzed to find out which resources it targets
    */
   ResultSetProcessor(
         MetadataDirectory metadataDirectory,
         ResponseSpecificUnmarshallerDirectory unmarshallerFactory,
         QueryRequest queryRequest) {

      // Only these two arguments are checked; queryRequest goes to QueryAnalyzer unchecked, and
      // that analyzer is asked only whether the constraints target global resources alone.
      ValidationUtil.paramsNotNull(new Object[] { metadataDirectory, unmarshallerFactory });
      _metadataDirectory = metadataDirectory;
      _unmarshallerFactory = unmarshallerFactory;
      _queryAnalyzer = new QueryAnalyzer(_metadataDirectory, queryRequest);
   }



   /**
    * Processes the response stream of a query service call, into a ResultSet
    * object.
    *
    * @param responseStream
    *           the response of the query service. Must not be null.
    * @param expectedServices
    *           the services for which results are expected
    * @return the result, as an object model. Will not be null. Will not contain
    *         any null content.
    */
   public ValueEx<ResultSet> getResultSet(
         InputStream responseStream, Collection<String> expectedServices) {

      // A single stream is wrapped as a one-element collection, so validation, parsing and logging
      // all happen in the collection overload.
      return getResultSet(Collections.singleton(responseStream),
            expectedServices);

   }



   /**
    * Every stream is parsed in order into the same ResultContainer, so matches, facets and counts
    * accumulate across streams. A failure in one stream is logged and recorded, and the remaining
    * streams are still parsed.
    */
   public ValueEx<ResultSet> getResultSet(
         Collection<InputStream> responseStreams,
         Collection<String> expectedServices) {

      // Commons-lang throws IllegalArgumentException for a null or empty collection, so at least
      // one stream is always parsed.
      Validate.notEmpty(responseStreams,
            "At least one response stream is required.");

      // A null argument is treated as "no services expected", so the size check below and
      // ResultSetDataImpl always get a non-null collection.
      if (expectedServices == null) {
         expectedServices = Collections.emptySet();
      }

      ResultContainer resultContainer = new ResultContainer();
      String lastResponse = null;
      XMLStreamReader reader = null;
      // Collects errors reported while unmarshalling single values (facet values, properties,
      // generations); these are returned with the ValueEx, while resultContainer.exceptions feeds
      // the CompositeException.
      Collection<Exception> exceptions = new LinkedList<Exception>();
      WstxInputFactory inputFactory = new WstxInputFactory();
      // With DTD support off, Woodstox does not process DOCTYPE declarations found in the
      // response.
      inputFactory.setProperty(WstxInputFactory.SUPPORT_DTD, false);
      for (InputStream responseStream : responseStreams) {
         try {
            // At debug level the whole stream is read into a string for logging and replaced by an
            // equivalent stream. lastResponse keeps only the text of the most recent stream. A
            // read error is rethrown so the catch below records it.
            if (_logger.isDebugEnabled()) {
               StreamUtil.StreamResult result = StreamUtil
                     .fetchStreamIntoStringAndReturnEquivalentStream(
                           responseStream, "UTF8");
               responseStream = result.getInputStream();
               lastResponse = result.getStreamContent();
               IOException ioException = result.getException();
               if (ioException != null) {
                  throw ioException;
               }
            }

            reader = inputFactory.createXMLStreamReader(responseStream, "UTF-8");
            // The loop relies on processStartElement to move the reader past each start element it
            // receives; other events are simply skipped.
            while (reader.hasNext()) {
               if (reader.isStartElement()) {
                     processStartElement(reader, resultContainer, exceptions);
               } else {
                  reader.next();
               }
            }
         } catch (Exception e) {
            // The container keeps whatever was read from this stream before the failure, and
            // parsing continues with the next stream.
            _logger.error("Error processing result stream.", e);
            resultContainer.exceptions.add(e);
         } finally {
            StreamUtil.close(reader);
         }
      }

      Set<String> includedServices = resultContainer.includedServices;
      if (includedServices == null) {
         includedServices = Collections.emptySet();
      }
      // Only the sizes are compared. Two expected services with two different UUIDs seen counts as
      // complete, and so does one UUID seen twice against one expected service, because
      // includedServices is a set.
      if (resultContainer.exceptions.size() > 0
            || includedServices.size() != expectedServices.size()) {
         if (lastResponse != null) {
            int length = lastResponse.length();
            // Example with LOG_DUMP_LIMIT 500: a 1200-character response at debug level logs only
            // the substring from index 700 on. At trace level, or when the response has at most
            // 500 characters, it is logged whole.
            if (_logger.isTraceEnabled()
                  || (_logger.isDebugEnabled() && length <= LOG_DUMP_LIMIT)) {
               _logger.debug("The length of the response from the Inventory "
                     + "Service is: " + length
                     + ". The response is:\n" + lastResponse);
            } else if (_logger.isDebugEnabled()) {
               String partialResponse =
                  lastResponse.substring(Math.max(0, length - LOG_DUMP_LIMIT));
               _logger.debug("The length of the response from the Inventory "
                     + "Service is: " + length + ". The last " + LOG_DUMP_LIMIT
                     + " characters from the response are:\n"
                     + partialResponse);
            }
         } else {
            // lastResponse is filled only at debug level, so this branch also runs when debug is
            // off, and the call then logs nothing.
            _logger.debug(
                  "The response from the Inventory Service was empty");
         }
      }

      // Stream, item and facet failures are wrapped into the composite exception stored on the
      // result set; the value-level list goes into the returned ValueEx instead.
      CompositeException compExc = MixedUtil
            .constructCompositeException(resultContainer.exceptions);
      ResultSetDataImpl resultSet = new ResultSetDataImpl(
            resultContainer.matches, resultContainer.matchCount,
            resultContainer.facetInfos, expectedServices,
            resultContainer.includedServices, resultContainer.resultSorted,
            resultContainer.resultPaged, compExc);
      return new ValueEx<ResultSet>(resultSet, exceptions);
   }



   /**
    * Dispatches on the element name and updates the container: result elements record a service
    * UUID, item-count elements add to matchCount, item and facet elements are fully parsed, sorted
    * elements set both the sorted and paged flags. Any other start element is stepped over by one
    * event.
    */
   private void processStartElement(XMLStreamReader reader,
         ResultContainer resultContainer, Collection<Exception> exceptions)
   throws XMLStreamException {
      assert reader != null;
      assert resultContainer != null;
      QName name = reader.getName();

      if (XQueryUtils.RESULT_QNAME.equals(name)) {
         // The attribute must be read before next(), because attributes can be read only while the
         // reader sits on the start element.
         String serviceUuid = extractServiceUuid(reader);
         // consume result tag.
         reader.next();
         if (!Strings.isNullOrEmpty(serviceUuid)) {
            resultContainer.includedServices.add(serviceUuid);
         } else {
            _logger.warn("No service UUID found in Query Service response");
         }
      } else if (XQueryUtils.ITEM_COUNT_QNAME.equals(name)) {
         // getElementText reads up to the matching end tag. Non-numeric text throws
         // NumberFormatException, which escapes to getResultSet's catch and ends parsing of that
         // stream.
         int itemsInResponse = Integer.parseInt(reader.getElementText());
         // Results from more than one response are neither sorted nor paged
         // as a whole.
         if (resultContainer.matchCount > 0 && itemsInResponse > 0) {
            _hasMultipleResults = true;
            resultContainer.resultSorted = false;
            resultContainer.resultPaged = false;

            // Queries that only target global resources do not add the count
            // of further responses.
            if (_queryAnalyzer.constraintsOnlyGlobalResources()) {
               return;
            }

         }
         resultContainer.matchCount += itemsInResponse;
      } else if (XQueryUtils.ITEM_QNAME.equals(name)) {
         // one of the result items.
         try {
            // processItem returns null when the item's id cannot be turned into a reference, and
            // such items are left out of the matches.
            Match match = processItem(reader, exceptions);
            if (match != null) {
               resultContainer.matches.add(match);
            }
         } catch (UnmarshallException e) {
            _logger.error("Error processing item.", e);
            resultContainer.exceptions.add(e);
         }
      } else if (XQueryUtils.FACET_QNAME.equals(name)) {
         try {
            FacetInfo facetInfo = createFacetInfo(reader, exceptions);
            if (facetInfo != null) {
               resultContainer.facetInfos.add(facetInfo);
            }
         } catch (UnmarshallException e) {
            _logger.error("Error processing facet.", e);
            resultContainer.exceptions.add(e);
         }
      } else if (XQueryUtils.SORTED_QNAME.equals(name)
            && !_hasMultipleResults) {
         boolean sorted = Boolean.parseBoolean(reader.getElementText());
         resultContainer.resultSorted = sorted;
         resultContainer.resultPaged = sorted;
      } else {
         reader.next();
      }
   }



   private static String extractServiceUuid(XMLStreamReader reader) {
      assert reader != null;
      // The QName constructor takes the namespace URI first, so this matches a serviceUuid
      // attribute in the "query" namespace, whatever its prefix.
      return XmlStreamUtils.getAttributeValue(reader, new QName("query", "serviceUuid"));
   }



   /**
    * Reads the resource attribute and uses the provider attribute when the resource one is null or
    * empty. Only when the resulting string gives a non-null reference is the item's content parsed
    * into a MatchImpl.
    */
   private Match processItem(XMLStreamReader reader, Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {

      assert reader != null;
      Object resourceID;
      String resourceIDStr = XmlStreamUtils
            .getAttributeValue(reader, XQueryUtils.RESOURCE_ATTRIB_QNAME);
      String providerIDStr = XmlStreamUtils
            .getAttributeValue(reader, XQueryUtils.PROVIDER_ATTRIB_QNAME);
      if (StringUtil.isNullOrEmpty(resourceIDStr)) {
         resourceIDStr = providerIDStr;
      }
      resourceID = QueryUtil.getReference(resourceIDStr);

      if (resourceID == null) {
         return null;
      } else {
         ResultItemContent resultItemContent = processItemContent(
               reader, exceptions, resourceIDStr, providerIDStr);
         return new MatchImpl(resourceID,
               resultItemContent.properties(),
               resultItemContent.generations());
      }
   }



   /**
    * Immutable pair holding the property values and generation numbers of one item; both lists are
    * checked for null on construction.
    */
   private static final class ResultItemContent {

      private final List<PropertyValue> _properties;
      private final List<IdentifiableGenerationNumber> _generations;

      public ResultItemContent(List<PropertyValue> props,
            List<IdentifiableGenerationNumber> generations) {

         ValidationUtil.paramsNotNull(new Object[] { props, generations });
         _properties = props;
         _generations = generations;
      }

      public List<PropertyValue> properties() {
         return _properties;
      }

      public List<IdentifiableGenerationNumber> generations() {
         return _generations;
      }

   }



   /**
    * Steps from the item's start tag to its first child start tag or to its end tag. An empty item
    * yields two empty lists. Generations are read only if they come first, and properties only if
    * the reader is on a properties element afterwards. The method finishes by moving toward the
    * item's end tag.
    */
   private ResultItemContent processItemContent(XMLStreamReader reader,
         Collection<Exception> exceptions, String resourceID, String providerID)
   throws XMLStreamException, UnmarshallException {
      if (reader.hasNext()) {
         reader.next();
      }
      while (!reader.isStartElement() && !reader.isEndElement()
            && reader.hasNext()) {
         reader.next();
      }
      // Immutable empty defaults are kept when the matching child element is absent.
      List<IdentifiableGenerationNumber> generations = Collections.emptyList();
      List<PropertyValue> properties = Collections.emptyList();

      if (reader.isEndElement()) {
         return new ResultItemContent(properties, generations);
      }

      if (GENERATIONS_QNAME.equals(reader.getName())) {
         generations = processGenerations(reader, resourceID,
               providerID, GENERATIONS_QNAME, exceptions);
         moveToEndOfElement(reader, GENERATIONS_QNAME);
      }
      if (PROPERTIES_QNAME.equals(reader.getName())) {
         properties = processProperties(reader, resourceID, providerID,
               null, null, PROPERTIES_QNAME, exceptions);
      }
      // moveToEndOfElement stops at the item's end tag or at the next start element, whichever it
      // reaches first.
      moveToEndOfElement(reader, XQueryUtils.ITEM_QNAME);
      return new ResultItemContent(properties, generations);
   }



   /**
    * Splits a prop path of the form type::relation::property. For example "T::r1;r2::p" gives type
    * T, relation "r1;r2" and property p, and "T::::p" gives a null relation. Any other number of
    * parts, or a missing attribute, returns null. Because split drops trailing empty strings,
    * "T::r::" also returns null.
    */
   private PropertySpec createPropSpec(XMLStreamReader reader) {
      String propPath = XmlStreamUtils
            .getAttributeValue(reader, XQueryUtils.PROP_PATH_ATTRIB_QNAME);
      if (propPath == null) {
         return null;
      }

      String[] splitPropFacet = propPath.split("::");
      if (splitPropFacet == null || splitPropFacet.length != 3) {
         return null;
      }

      PropertySpec propSpec = new PropertySpec();

      propSpec.type = splitPropFacet[0];
      String relationName = splitPropFacet[1];
      propSpec.relation = "".equals(relationName) ? null : relationName;
      propSpec.propertyNames = new String[] { splitPropFacet[2] };

      return propSpec;

   }



   /**
    * Expects the reader on the first facetValue start tag and throws IllegalStateException
    * otherwise. Each processFacetValue call leaves the reader on the next start element, so the
    * loop ends at the first sibling that is not a facetValue.
    */
   private FacetValue[] processFacetValues(XMLStreamReader reader, PropertySpec propSpec,
         Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {
      List<FacetValue> facetValueList = new ArrayList<FacetValue>();

      if (!isAtTagStart(reader, XQueryUtils.FACET_VALUE_QNAME)) {
         throw new IllegalStateException(
               "Missing expected node: " + XQueryUtils.FACET_VALUE_QNAME);
      }

      while (isAtTagStart(reader, XQueryUtils.FACET_VALUE_QNAME)
            && reader.hasNext()) {
         FacetValue facetValue = processFacetValue(reader, propSpec, exceptions);
         facetValueList.add(facetValue);
      }

      // The shared empty array only serves as the type argument; toArray allocates a correctly
      // sized array whenever the list is not empty.
      return facetValueList.toArray(EMPTY_FACET_VALUE_ARRAY);
   }



   /**
    * Reads the prop spec and the totalCount attribute while on the facet start tag, then moves to
    * the next start element. A count of zero skips value parsing. Parsing fewer values than the
    * count throws IllegalStateException, which is not an UnmarshallException, so it stops the
    * whole stream in getResultSet. Parsing more values than the count is accepted.
    */
   private FacetInfo createFacetInfo(XMLStreamReader reader, Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {

      assert reader != null;

      FacetInfo facetInfo = new FacetInfo();
      PropertySpec propSpec = createPropSpec(reader);
      facetInfo.propSpec = propSpec;

      int facetValuesTotalCount = getFacetValueTotalCount(reader);
      moveToNextElement(reader);

      if (facetValuesTotalCount == 0) {
         // we encountered a <facet> tag, without any <facetValue>s in it.
         facetInfo.facetValues = EMPTY_FACET_VALUE_ARRAY;
      } else {
         facetInfo.facetValues = processFacetValues(reader, propSpec, exceptions);
         if (facetInfo.facetValues.length < facetValuesTotalCount) {
            throw new IllegalStateException("Expected " + facetValuesTotalCount
                  + " facetValues but found only " + facetInfo.facetValues.length);
         }
      }
      return facetInfo;

   }



   /**
    * getAttributeValue returns null when the attribute is missing, and Integer.parseInt then
    * throws NumberFormatException.
    */
   private int getFacetValueTotalCount(XMLStreamReader reader) {
      return Integer.parseInt(reader.getAttributeValue("query",
            "totalCount"));
   }



   /**
    * Returns the first property name, or null when the spec or its name array is null or empty.
    */
   private String retrievePropName(PropertySpec propSpec) {
      if (propSpec == null) {
         return null;
      }
      if (propSpec.propertyNames == null
            || propSpec.propertyNames.length == 0) {
         return null;
      }

      return propSpec.propertyNames[0];
   }



   /**
    * Builds an EQUALS constraint, so every facet value selects objects whose property equals
    * exactly that value.
    */
   private PropertyConstraint createPropConstraint(
         Object compValue, String targetType, String propertyName) {

      PropertyConstraint propConstr = new PropertyConstraint();
      propConstr.propertyName = propertyName;
      propConstr.targetType = targetType;
      propConstr.comparableValue = compValue;
      propConstr.comparator = Comparator.EQUALS;
      return propConstr;
   }



   /**
    * Requires exactly one property name. The property descriptor is resolved through the relation
    * hops. The reader steps into the facetValue to its value element, and the value is
    * unmarshalled with no resource and both flags false. The reader then moves to the facetValue
    * end tag and on to the next start element. value and constraint are set only when a constraint
    * could be built; otherwise both stay unset.
    */
   private FacetValue processFacetValue(XMLStreamReader reader, PropertySpec propSpec,
         Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {

      if (propSpec.propertyNames == null || propSpec.propertyNames.length != 1) {
         throw new IllegalArgumentException(
               "Expected exactly one property name in the propSpec: " + propSpec);
      }

      PropertyDescriptor pd = getPropertyDescriptor(propSpec.type, propSpec.relation,
            propSpec.propertyNames[0]);
      PropertyUnmarshaller unmarshaller = _unmarshallerFactory.getPropertyUnmarshaller(
            null/* data source fixed to Query Service */, pd, false, false);
      moveToNextElement(reader);

      ValueEx<Object> parseResult = unmarshaller.getValue(pd, reader);
      Object propValue = parseResult.getValue();
      // Unmarshalling problems are added to the value-level list and do not abort the facet.
      exceptions.addAll(parseResult.getExceptions());

      FacetValue fv = new FacetValue();
      Constraint constraint = createConstraint(propValue, propSpec);
      if (constraint != null) {
         fv.constraint = constraint;
         fv.value = propValue;
      }
      moveToEndOfElement(reader, XQueryUtils.FACET_VALUE_QNAME);
      moveToNextElement(reader);
      return fv;

   }



   /**
    * Without a relation this is a plain property constraint on propSpec.type. Example for type T
    * and relation "a;b": hop a on T leads to type U, hop b on U leads to type V, and the property
    * constraint targets V. The list [a(T), b(U)] is reversed, b gets the property constraint and a
    * gets b, so a, targeting T, is returned as the outermost constraint.
    */
   private Constraint createConstraint(Object compValue, PropertySpec propSpec) {

      if (StringUtil.isNullOrEmpty(propSpec.relation)) {
         return createPropConstraint(
               compValue, propSpec.type, retrievePropName(propSpec));
      }

      List<RelationalConstraint> relationalConstraints =
            new ArrayList<RelationalConstraint>();
      String relationalConstraintType = propSpec.type;
      // String.split takes a regular expression, so the separator is escaped with a backslash.
      String[] relations = propSpec.relation.split("\\" + PROPERTY_PATH_SEPARATOR);
      for (String relationName : relations) {
         RelationalConstraint relationalConstraint = new RelationalConstraint();
         relationalConstraint.hasInverseRelation = false;
         relationalConstraint.relation = relationName;
         relationalConstraint.targetType = relationalConstraintType;
         relationalConstraints.add(relationalConstraint);
         RelationDescriptor rd = null;
         PropertyDescriptor pd = _metadataDirectory
               .getPropertyDescriptor(relationName,
                     relationalConstraintType);
         // A hop without metadata returns null for the whole constraint, so the facet value keeps
         // neither a constraint nor a value.
         if (pd == null) {
            _logger.error("No property descriptor found for " +
                  relationalConstraintType + "::" + relationName);
            return null;
         }
         rd = _metadataDirectory.getRelationDescriptor(pd);
         if (rd == null) {
            _logger.error("No relation descriptor found for " +
                  relationalConstraintType + "::" + pd.getName());
            return null;
         }
         relationalConstraintType = MetadataUtil.getTargetType(rd, _metadataDirectory);
      }
      PropertyConstraint propConstr = createPropConstraint(
            compValue, relationalConstraintType, retrievePropName(propSpec));
      Collections.reverse(relationalConstraints);
      RelationalConstraint firstCons = relationalConstraints.remove(0);
      firstCons.constraintOnRelatedObject = propConstr;
      RelationalConstraint currentCons = firstCons;
      for (RelationalConstraint rc : relationalConstraints) {
         rc.constraintOnRelatedObject = currentCons;
         currentCons = rc;
      }
      return currentCons;
   }



   /**
    * Returns one relation descriptor per ';'-separated hop, each hop starting from the previous
    * hop's target type. Unlike createConstraint, it does no null checks on the looked-up
    * descriptors.
    */
   private RelationDescriptor[] getRelationshipHops(
         String startType, String relation) {
      PropertyDescriptor pd;
      List<RelationDescriptor> relsList = new ArrayList<RelationDescriptor>();
      String[] relationItems = relation.split("\\" + PROPERTY_PATH_SEPARATOR);
      String currentType = startType;
      for (String relItem : relationItems) {
         pd = _metadataDirectory.getPropertyDescriptor(relItem, currentType);
         RelationDescriptor rd = _metadataDirectory.getRelationDescriptor(pd);
         relsList.add(rd);
         currentType = MetadataUtil.getTargetType(rd, _metadataDirectory);
      }

      return relsList.toArray(new RelationDescriptor[0]);
   }



   /**
    * Looks up the property on startType, or, when a relation path is given, on the target type of
    * the last hop. Example: with start type T and path "a;b", the property is looked up on the
    * type reached through b.
    */
   private PropertyDescriptor getPropertyDescriptor(
         String startType, String propPath, String propertyName) {

      String targetTypeForNestedProperty = startType;
      if (!Strings.isNullOrEmpty(propPath)) {
         RelationDescriptor[] relDescs =
               getRelationshipHops(startType, propPath);
         targetTypeForNestedProperty = MetadataUtil.getTargetType(
               relDescs[relDescs.length-1], _metadataDirectory);
      }

      return _metadataDirectory
            .getPropertyDescriptor(propertyName,
                  targetTypeForNestedProperty);

   }



   /**
    * Always steps at least one event when more are available, then skips to the next start
    * element. At the end of the document it stops wherever it is.
    */
   private void moveToNextElement(XMLStreamReader reader)
   throws XMLStreamException, UnmarshallException {
      if (reader.hasNext()) {
         reader.next();
      }
      while (!reader.isStartElement() && reader.hasNext()) {
         reader.next();
      }
   }



   private List<IdentifiableGenerationNumber> processGenerations(
         XMLStreamReader reader,
         String resourceID,
         String providerID,
         QName parentQName,
         Collection<Exception> exceptions) {

      assert reader != null;
      assert parentQName != null;

      try {
         // An error here is recorded only in the value-level list, so it never becomes part of the
         // result set's composite exception.
         return GenerationNumberUtil.readGenerationNumbers(reader);
      } catch (XMLStreamException e) {
         exceptions.add(e);
         // On a read error, the exception is recorded and an empty list is returned.
         return Collections.emptyList();
      }
   }



   /**
    * Starts on the parentQName start tag and steps to its first child start tag, or to its end
    * tag, which gives an empty list. Each loop pass reads one child through getPropertyValues and
    * then moves toward the next start element or the parent end tag. The loop ends on the parent's
    * end tag, or on a start tag with the parent's name.
    */
   private List<PropertyValue> processProperties(
         XMLStreamReader reader,
         String resourceID,
         String providerID,
         String parentResourceType,
         String parentVapiName,
         QName parentQName,
         Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {

      assert reader != null;
      assert parentQName != null;

      // Move onto next qname
      if (reader.hasNext()) {
         reader.next();
      }

      while (!reader.isStartElement() && !reader.isEndElement() && reader.hasNext()) {
         reader.next();
      }

      if (reader.isEndElement()) {
         return Collections.emptyList();
      }

      List<PropertyValue> properties = new ArrayList<PropertyValue>();
      boolean propertiesAreFinished = false;

      while (!propertiesAreFinished && reader.hasNext()) {
         properties.addAll(getPropertyValues(reader, resourceID, providerID,
                                             parentResourceType, parentVapiName,
                                             parentQName, exceptions));
         // moveToEndOfElement also stops at a start element, so after a leaf property the reader
         // lands on the next sibling property.
         moveToEndOfElement(reader, parentQName);
         propertiesAreFinished = isAtTagStart(reader, parentQName) || isAtTagEnd(reader, parentQName);
      }
      moveToEndOfElement(reader, parentQName);

      return properties;

   }



   /**
    * Advances until the end tag of qName but stops at the first start element it meets. It never
    * skips over a nested element, and it does not move at all when already on a start element.
    */
   private static void moveToEndOfElement(
         XMLStreamReader reader, QName qName)
   throws XMLStreamException {
      assert reader != null;
      assert qName != null;
      while (!reader.isStartElement() && reader.hasNext()) {
         if (isAtTagEnd(reader, qName)) {
            return;
         } else {
            reader.next();
         }
      }
   }



   /**
    * QName.equals compares namespace URI and local part only, so elements that differ only in
    * prefix count as the same tag.
    */
   private static boolean isAtTagEnd(XMLStreamReader reader, QName expectedQName) {
      assert reader != null;
      assert expectedQName != null;

      if (reader.isEndElement() && reader.getName().equals(expectedQName)) {
         return true;
      } else {
         return false;
      }
   }



   private static boolean isAtTagStart(XMLStreamReader reader, QName expectedQName) {
      assert reader != null;
      assert expectedQName != null;

      if (reader.isStartElement() && reader.getName().equals(expectedQName)) {
         return true;
      } else {
         return false;
      }

   }



   /**
    * Reads one child of a properties element. The provider id, vapi name and resource type come
    * from the element's doc attributes when present, and otherwise are inherited from the parent.
    * An empty resourceID falls back to the provider id. A child holding a reference to a known
    * type is parsed recursively as a nested properties block; any other child becomes at most one
    * PropertyValue.
    */
   private List<PropertyValue> getPropertyValues(XMLStreamReader reader,
                                                 String resourceID,
                                                 String providerID,
                                                 String parentResourceType,
                                                 String parentVapiName,
                                                 QName parentQName,
                                                 Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {

      assert reader != null;
      assert parentQName != null;

      String vapiName = parentVapiName;
      String resourceType = parentResourceType;

      String resourceOrProviderID = providerID;

      if (isAtTagEnd(reader, parentQName)) {
         return Collections.emptyList();
      }

      String docProviderIDString =
            XmlStreamUtils.getAttributeValue(reader, XQueryUtils.DOC_PROVIDER_ATTRIB_QNAME);
      if (docProviderIDString != null) {
         resourceOrProviderID = docProviderIDString;
      }

      String docVapiName =
            XmlStreamUtils.getAttributeValue(reader, XQueryUtils.DOC_VAPI_NAME_ATTRIB_QNAME);
      if (docVapiName != null) {
         vapiName = docVapiName;
      }

      String docResourceType =
            XmlStreamUtils.getAttributeValue(reader, XQueryUtils.DOC_RESOURCE_TYPE_ATTRIB_QNAME);
      if (docResourceType != null) {
         resourceType = docResourceType;
      }

      if (StringUtil.isNullOrEmpty(resourceID)) {
         // this may be the case for location browse, when the
         // result documents do not have a resource attribute
         // but only a provider attribute.
         resourceID = resourceOrProviderID;
      }

      // These attributes describe the object the property refers to, not the owner of the
      // property; as with items, the resource id falls back to the provider id.
      String nextPropertyValueResourceIDStr =
         XmlStreamUtils.getAttributeValue(reader, XQueryUtils.RESOURCE_ATTRIB_QNAME);
      String nextPropertyValueProviderIDStr =
         XmlStreamUtils.getAttributeValue(reader, XQueryUtils.PROVIDER_ATTRIB_QNAME);
      String nextPropertyValueResourceType =
         XmlStreamUtils.getAttributeValue(reader, XQueryUtils.DOC_RESOURCE_TYPE_ATTRIB_QNAME);
      if (StringUtil.isNullOrEmpty(nextPropertyValueResourceIDStr)) {
         nextPropertyValueResourceIDStr = nextPropertyValueProviderIDStr;
      }
      String nextPropertyValueVapiName =
         XmlStreamUtils.getAttributeValue(reader, XQueryUtils.VAPI_NAME_ATTRIB_QNAME);

      // if the property is well known, in other words, if the UUID part of the
      // property value is that of an actual managed object, then there will be
      // another nested level of property details.
      if (isWellKnownType(nextPropertyValueResourceIDStr)) {
         // The current element name becomes parentQName, so the element's children are read as
         // properties of the referenced object, with its own ids, type and vapi name.
         return processProperties(reader,
               nextPropertyValueResourceIDStr,
               nextPropertyValueProviderIDStr,
               nextPropertyValueResourceType,
               nextPropertyValueVapiName,
               reader.getName(),
               exceptions);
      }

      PropertyValue propertyValue = getPropertyValue(reader, resourceID,
            resourceOrProviderID, resourceType, vapiName, exceptions);
      if (propertyValue != null) {
         return Collections.singletonList(propertyValue);
      } else {
         return Collections.emptyList();
      }
   }



   /**
    * True only when the string parses to a reference, the reference has a non-empty type, and the
    * metadata directory has a descriptor for that type.
    */
   private boolean isWellKnownType(String serializedReference) {
      Object reference = null;
      String propType = null;

      if (serializedReference != null)
         reference = QueryUtil.getReference(serializedReference);
      if (reference != null)
         propType = QueryUtil.getReferenceType(reference);

      if (Strings.isNullOrEmpty(propType)
            || !_metadataDirectory.hasDescriptor(propType)) {
         return false;
      }
      return true;
   }



   /**
    * Skips elements whose href is an http or https link, returning null after one step. It then
    * reads the generation, the property name and the descriptor, and unmarshals the value. It
    * returns null for properties that MetadataUtil reports as unsupported; their unmarshalling
    * errors are still recorded.
    */
   private PropertyValue getPropertyValue(XMLStreamReader reader,
                                          String resourceIDStr,
                                          String resourceOrProviderIDStr,
                                          String resourceType,
                                          String vapiName,
                                          Collection<Exception> exceptions)
   throws XMLStreamException, UnmarshallException {
      assert reader != null;

      // One step past the start tag is needed so the caller's loop does not see the same element
      // again.
      if (containsRedirectURL(reader)) {
         if (reader.hasNext()) {
            reader.next();
         }
         return null;
      }

      String generationNumberAttribute =
         XmlStreamUtils.getAttributeValue(reader, XQueryUtils.GENERATION_ATTRIB_QNAME);
      long generationNumber = GenerationNumberUtil
                  .parseGeneration(generationNumberAttribute);

      String propName = getPropertyName(reader);

      Object resourceID;

      // The assertion runs only with assertions enabled; without it, a null id throws
      // NullPointerException at the equals call below.
      assert resourceIDStr != null : "resourceID is required";

      resourceID = QueryUtil.getReference(resourceIDStr);
      // The resource counts as coming from a provider when its id differs from the
      // provider-or-resource id. VASA is flagged when that second id is null or empty.
      boolean isResourceFromProvider =
                    !resourceIDStr.equals(resourceOrProviderIDStr);
      boolean isVASA =
                    StringUtil.isNullOrEmpty(resourceOrProviderIDStr);

      PropertyDescriptor propDescriptor;
      if (isResourceFromProvider) {
         String resourceType2 = QueryUtil.getReferenceType(resourceID);
         // use the resource type coming from the query service first: it will
         // have the same vapi name as the type of the resource ID if both the
         // type and the provider's type can be resolved to the same descriptor
         // (this is the case when the provider's type is derived from the one
         // from the resource ID reference)
         String resourceTypeForLookup =
               resourceType != null ? resourceType : resourceType2;
         // A computed property registered for the reference's own type is preferred; otherwise the
         // lookup uses the type reported in the response, falling back to the reference type.
         propDescriptor = _metadataDirectory.getPropertyDescriptorIfComputed(propName, resourceType2);
         if (propDescriptor == null) {
            propDescriptor = _metadataDirectory.getPropertyDescriptor(propName,
                  resourceTypeForLookup, vapiName);
         }
      } else {
         String resourceType2 = QueryUtil.getReferenceType(resourceID);
         propDescriptor = _metadataDirectory
               .getPropertyDescriptor(propName, resourceType2, vapiName);
      }

      PropertyUnmarshaller propUnmarsh =
            _unmarshallerFactory.getPropertyUnmarshaller(
               resourceID, propDescriptor, isResourceFromProvider, isVASA);

      ValueEx<Object> parseResult = propUnmarsh.getValue(propDescriptor, reader);
      Object propValue = parseResult.getValue();
      exceptions.addAll(parseResult.getExceptions());

      if (!MetadataUtil.isSupported(propDescriptor)) {
         // this property is not supported in the client, so should not give it
         // back in the search result.
         return null;
      } else {
         String className = null;
         // The provider model class, when the unmarshaller reports one, is passed on by its fully
         // qualified name; otherwise the name stays null.
         Class<?> classObj = parseResult.getProviderModel();
         if (classObj != null) {
            className = classObj.getName();
         }
         return new PropertyValueImpl(propName, resourceID,
               propDescriptor, propValue, className, generationNumber);
      }
   }



   /**
    * Unescapes the local name and, when the element has a prefix, joins the two with a colon; for
    * example prefix "p" and local name "size" give "p:size".
    */
   private static String getPropertyName(XMLStreamReader reader) {
      assert reader != null;
      String localName = reader.getLocalName();
      String prefix = reader.getPrefix();

      String propName = XMLUtil.unescapeXmlTag(localName);
      if (!StringUtil.isNullOrEmpty(prefix)) {
         propName = prefix + ':' + propName;
      }
      return propName;
   }



   private boolean containsRedirectURL(XMLStreamReader reader) {
      assert reader != null;

      final String HTTPS = "https://";
      final String HTTP = "http://";
      String attr = XmlStreamUtils.getAttributeValue(reader,
                  "xlink:href");
      if (attr != null && (attr.startsWith(HTTPS) || attr.startsWith(HTTP))) {
         return true;
      }
      return false;
   }


   /**
    * Mutable accumulator shared by every stream of a single getResultSet call. matchCount is the
    * sum of the reported item counts, not the size of matches.
    */
   private static class ResultContainer {

      final List<Match> matches = new ArrayList<Match>();
      final List<FacetInfo> facetInfos = new ArrayList<FacetInfo>();
      final List<Exception> exceptions = new ArrayList<Exception>();
      final Set<String> includedServices = new HashSet<String>();
      boolean resultSorted = false;
      boolean resultPaged = false;
      int matchCount = 0;

   }

   // fields

   private static final Logger _logger = LoggerFactory
         .getLogger(ResultSetProcessor.class);
   private final MetadataDirectory _metadataDirectory;
   private final ResponseSpecificUnmarshallerDirectory _unmarshallerFactory;
   /**
    * Built once from the request and consulted only when counts from more than one non-empty
    * response are combined.
    */
   private final QueryAnalyzer _queryAnalyzer;

   /**
    * Separator between hops in a relation path; split needs it escaped because it is used as a
    * regular expression.
    */
   private static final String PROPERTY_PATH_SEPARATOR = ";";
   /**
    * Shared because a zero-length array cannot change; it serves as the toArray type argument and
    * as the value list for facets without values.
    */
   private static final FacetValue[] EMPTY_FACET_VALUE_ARRAY = new FacetValue[0];
   /**
    * Both names use "query" as the namespace URI and are matched with QName.equals, so the prefix
    * used in the response does not matter.
    */
   private static final QName GENERATIONS_QNAME = new QName("query",
         "generations");
   private static final QName PROPERTIES_QNAME = new QName("query",
         "properties");

   // Largest response logged in full at debug level.
   private static final int LOG_DUMP_LIMIT = 500;




   /**
    * In case the query results do not contain sortness or pagination
    * information, we assume the results from the query service are not sorted
    * or paged.
    * <p>
    * This is known to be a problem when there are multiple items, though it is
    * not conclusive. If multiple items are encountered, this field is set to
    * true.
    * </p>
    */
   private boolean _hasMultipleResults = false;

}
