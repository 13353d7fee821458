package com.vmware.vise.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.data.query.StandaloneDataServicesUtil.DataServiceContainer;
import com.vmware.vise.search.impl.QueryContext;
import com.vmware.vise.search.impl.SearchServiceFactory;
import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceIndex;
import com.vmware.vise.search.transport.QueryServiceResult;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.data.adapters.common.SearchMetadataQueryCriteria;
import com.vmware.vise.vim.data.adapters.search.impl.MorRefTypeAdapter;
import com.vmware.vise.vim.data.adapters.search.impl.SearchBasedAdapterImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The search service, as its factory builds it over the embedded metadata: it turns a search into
 * the query text for the inventory service, runs it on the query service and reads the matches
 * from the service's XML answer (object references resolved by the VMOMI reference adapter); the
 * inventory-service data adapter answers data service queries through it. The factory sets
 * process-wide defaults once, so all cases share one service.
 */
public class SearchServiceTest {
   private static final String VM = "urn:vmomi:VirtualMachine:vm-1:guid-1";
   private static final String ANSWER =
         "<query:result xmlns:query=\"query\" xmlns=\"urn:vim25\" query:serviceUuid=\"svc-1\">"
         + "<query:itemCount>3</query:itemCount>"
         + "<query:item query:provider=\"" + VM + "\" query:resource=\"" + VM + "\">"
         + "<query:generations><query:generation query:docProvider=\"" + VM
         + "\" query:value=\"7\"/></query:generations>"
         + "<query:properties><name query:generation=\"7\">web01</name></query:properties>"
         + "</query:item><query:resultSorted>true</query:resultSorted></query:result>";

   private static DataServiceContainer _dataServices;
   private static SearchService _searchService;

   @BeforeClass
   public static void createServices() {
      SessionUtil.setHttpSession(new MockHttpSession());
      _dataServices = StandaloneDataServicesUtil.createDataService();
      _dataServices.getDataServiceRegistryInternal().registerObjectRefTypeAdapter(
            new MorRefTypeAdapter(), ManagedObjectReference.class, "urn:vmomi");
      QueryUtil.setDataServiceExtensionRegistry(_dataServices.getDataServiceRegistryInternal());
      _searchService = SearchServiceFactory.newSearchService(null, null);
   }

   @Test
   public void textSearchAndNumericComparisonJoined() {
      CompositeConstraint both = _searchService.getConstraintFactory().newCompositeConstraint();
      both.setSearchTarget("VirtualMachine");
      both.setConjoiner(ConstraintConjoiner.AND);
      both.setNestedConstraints(new Constraint[] {
            property("name", ComparisonOperator.TEXTUALLY_MATCHES, "web \"db two\""),
            property("summary.config.numCpu", ComparisonOperator.GREATER, 2) });

      String xquery = generate(both, 21, 10);

      // a word matches as a prefix, a quoted phrase exactly
      assertTrue(xquery, xquery.contains("//VirtualMachine[xhive:fts(vim25:name,'web* \"db two\"')"
            + " and vim25:summary/vim25:config/vim25:numCpu > 2]"));
      assertTrue(xquery, xquery.contains("$targetSet[fn:position() >= 21 and fn:position() <= 30]"));
   }

   @Test
   public void quotedNameIsComparedAsTyped() {
      // an exact (quoted) name keeps its case, as the name it is compared with does
      String xquery = generate(property("name", ComparisonOperator.EQUALS, "\"Web01\""), 1, 10);
      assertTrue(xquery, xquery.contains("//VirtualMachine[vim25:name = 'Web01']"));
   }

   @Test
   public void plusSignInQuotedPhraseIsEscaped() {
      String xquery =
            generate(property("name", ComparisonOperator.TEXTUALLY_MATCHES, "\"c+ app\""), 1, 10);
      assertTrue(xquery, xquery.contains("xhive:fts(vim25:name,'\"c\\+ app\"')"));
   }

   @Test
   public void secondRelationHopStartsFromTheFirst() {
      // the names of the VM's tags, and of the objects that carry those tags
      QuerySpec querySpec = new QuerySpec();
      querySpec.constraint = property("name", ComparisonOperator.EQUALS, "web01");
      ResponseSpec responseSpec = new ResponseSpec();
      responseSpec.maxResultsCount = 10;
      responseSpec.propertiesToRetrieve = new PropertySpec[] {
            related("inventoryservice:tag"),
            related("inventoryservice:tag;inventoryservice:tag-inverse") };

      String xquery = _searchService.getQueryGenerator().generate(querySpec, responseSpec);

      assertTrue(xquery, xquery.contains("let $ManagedEntity := (//*[inventoryservice:tag/@xlink:href"
            + " = $inventoryservice_InventoryServiceTag/@qs:resource])[1]"));
   }

   @Test
   public void referenceFormOfAPropertyHasThePropertysType() {
      // "parent@reference" yields references to the parent, not a count
      assertEquals("ManagedEntity", _searchService.getMetadataDirectory()
            .getPropertyDescriptor("parent@reference", "Folder").getType());
   }

   @Test
   public void constraintCopyIsIndependent() {
      CompositeConstraint composite = _searchService.getConstraintFactory().newCompositeConstraint();
      composite.add(property("name", ComparisonOperator.EQUALS, "a"));

      CompositeConstraint copy = composite.getDeepCopy();
      ((SimplePropertyConstraint) copy.getNestedConstraints()[0]).setProperty("overallStatus");
      copy.add(property("name", ComparisonOperator.EQUALS, "b"));

      assertEquals(1, composite.getNestedConstraints().length);
      assertEquals("name",
            ((SimplePropertyConstraint) composite.getNestedConstraints()[0]).getProperty());
   }

   @Test
   public void matchesAreReadFromTheQueryServiceAnswer() throws Exception {
      SimplePropertyConstraint byName =
            _searchService.getConstraintFactory().newSimplePropertyConstraint();
      byName.setSearchTarget("VirtualMachine");
      byName.setProperty("name");
      byName.setComparisonOperator(ComparisonOperator.EQUALS);
      byName.setComparativeValues(new Object[] { "web01" });
      QuerySpec querySpec = new QuerySpec();
      querySpec.constraint = byName;
      querySpec.options = new QueryOptions();
      PropertySpec name = new PropertySpec();
      name.providerType = "VirtualMachine";
      name.properties = new String[] { "name" };
      ResponseSpec responseSpec = new ResponseSpec();
      responseSpec.offset = 1;
      responseSpec.maxResultsCount = 10;
      responseSpec.propertiesToRetrieve = new PropertySpec[] { name };
      AnsweringQueryService queryService = new AnsweringQueryService(ANSWER);

      ResultSet result = _searchService.search(queryService, querySpec, responseSpec);

      String xquery = queryService.xquery;
      assertTrue(xquery, xquery.contains("let $targetSet := //VirtualMachine[(vim25:name)/lower-case(.) = 'web01']"));
      assertTrue(xquery, xquery.contains("$targetSet[fn:position() <= 10]"));
      assertTrue(xquery, xquery.contains("{local:returnnode($target,$target/vim25:name,'name')}"));
      // the functions the query calls are sent with it
      assertTrue(xquery, xquery.contains("declare function local:returnnode("));
      assertNull(result.getError());
      assertEquals(3, result.getMatchCount());
      assertTrue(result.getSorted());
      assertEquals(Collections.singleton("svc-1"), result.getIncludedServices());
      assertEquals(1, result.getMatches().size());
      Match match = result.getMatches().get(0);
      ManagedObjectReference vm = (ManagedObjectReference) match.getObjectReference();
      assertEquals("vm-1", vm.getValue());
      assertEquals("guid-1", vm.getServerGuid());
      assertEquals(IdentifiableGenerationNumber.newInstance(VM, 7L), match.getGenerations().get(0));
      assertEquals("name", match.getProperties().get(0).getXqueryName());
   }

   @Test
   public void facetOverTwoRelationHopsStartsWithTheFirstHop() throws Exception {
      // the objects that carry the VM's tags, counted by name
      String answer = "<query:result xmlns:query=\"query\" xmlns=\"urn:vim25\">"
            + "<query:itemCount>0</query:itemCount><query:facet query:propPath=\"VirtualMachine::"
            + "inventoryservice:tag;inventoryservice:tag-inverse::name\" query:totalCount=\"1\">"
            + "<query:facetValue><name>web01</name></query:facetValue></query:facet></query:result>";
      QuerySpec querySpec = new QuerySpec();
      querySpec.constraint = property("name", ComparisonOperator.EQUALS, "web01");
      querySpec.options = new QueryOptions();

      ResultSet result = _searchService.search(new AnsweringQueryService(answer), querySpec,
            new ResponseSpec());

      com.vmware.vise.data.query.RelationalConstraint tag =
            (com.vmware.vise.data.query.RelationalConstraint)
            result.getFacetInfos().get(0).facetValues[0].constraint;
      assertEquals("inventoryservice:tag", tag.relation);
      assertEquals("inventoryservice:tag-inverse",
            ((com.vmware.vise.data.query.RelationalConstraint) tag.constraintOnRelatedObject).relation);
   }

   @Test
   public void inventoryServiceAdapterAnswersDataServiceQuery() {
      final AnsweringQueryService queryService = new AnsweringQueryService(ANSWER);
      QueryServiceIndex index = new QueryServiceIndex() {
         @Override
         public List<QueryService> getDefaultQueryServices() {
            return Collections.<QueryService>singletonList(queryService);
         }

         @Override
         public List<QueryService> getQueryServices(String key) {
            return getDefaultQueryServices();
         }
      };
      ExecutorService executor = Executors.newFixedThreadPool(2);
      try {
         SearchBasedAdapterImpl adapter = new SearchBasedAdapterImpl(
               _dataServices.getMetadataServiceRegistryInternal(), _searchService, index,
               _dataServices.getObjectReferenceService(), "vpx", executor, false,
               new SearchMetadataQueryCriteria(_searchService));
         _dataServices.getDataServiceRegistryInternal().registerDataAdapter(adapter, null);

         PropertyConstraint byName = new PropertyConstraint();
         byName.targetType = "VirtualMachine";
         byName.propertyName = "name";
         byName.comparator = Comparator.EQUALS;
         byName.comparableValue = "web01";
         com.vmware.vise.data.PropertySpec name = new com.vmware.vise.data.PropertySpec();
         name.type = "VirtualMachine";
         name.propertyNames = new String[] { "name" };
         com.vmware.vise.data.query.QuerySpec query = new com.vmware.vise.data.query.QuerySpec();
         query.resourceSpec = new ResourceSpec();
         query.resourceSpec.constraint = byName;
         query.resourceSpec.propertySpecs = new com.vmware.vise.data.PropertySpec[] { name };
         RequestSpec request = new RequestSpec();
         request.querySpec = new com.vmware.vise.data.query.QuerySpec[] { query };

         com.vmware.vise.data.query.ResultSet result =
               _dataServices.getDataService().getData(request).resultSet[0];

         assertTrue(queryService.xquery,
               queryService.xquery.contains("//VirtualMachine[(vim25:name)/lower-case(.) = 'web01']"));
         assertNull(result.error);
         assertEquals(1, result.items.length);
         assertEquals("vm-1", ((ManagedObjectReference) result.items[0].resourceObject).getValue());
      } finally {
         executor.shutdown();
      }
   }

   private static SimplePropertyConstraint property(String name, ComparisonOperator operator,
         Object value) {
      SimplePropertyConstraint constraint =
            _searchService.getConstraintFactory().newSimplePropertyConstraint();
      constraint.setSearchTarget("VirtualMachine");
      constraint.setProperty(name);
      constraint.setComparisonOperator(operator);
      constraint.setComparativeValues(new Object[] { value });
      return constraint;
   }

   private static PropertySpec related(String relationship) {
      PropertySpec spec = new PropertySpec();
      spec.providerType = "VirtualMachine";
      spec.relationship = relationship;
      spec.properties = new String[] { "name" };
      return spec;
   }

   private static String generate(Constraint constraint, int offset, int count) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.constraint = constraint;
      PropertySpec name = new PropertySpec();
      name.providerType = "VirtualMachine";
      name.properties = new String[] { "name" };
      ResponseSpec responseSpec = new ResponseSpec();
      responseSpec.offset = offset;
      responseSpec.maxResultsCount = count;
      responseSpec.propertiesToRetrieve = new PropertySpec[] { name };
      return _searchService.getQueryGenerator().generate(querySpec, responseSpec);
   }

   /** A query service that answers every query with the same XML and keeps the query text. */
   private static final class AnsweringQueryService implements QueryService {
      private final String _answer;
      String xquery;

      AnsweringQueryService(String answer) {
         _answer = answer;
      }

      @Override
      public QueryServiceResult query(String query, QueryOptions options, QueryContext context) {
         xquery = query;
         return new QueryServiceResult() {
            @Override
            public Collection<InputStream> getResponseStreams() {
               return Collections.<InputStream>singletonList(
                     new ByteArrayInputStream(_answer.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public Unmarshaller getUnmarshaller() {
               return (field, reader) -> reader.getElementText();
            }

            @Override
            public QueryExecutionDetails getQueryExecutionDetails() {
               return new QueryExecutionDetails(Collections.singleton("svc-1"));
            }

            @Override
            public void dispose() {
            }
         };
      }

      @Override
      public void dispose() {
      }

      @Override
      public String getServiceVersion() {
         return "6.0";
      }

      @Override
      public boolean isMultiVc() {
         return false;
      }
   }
}
