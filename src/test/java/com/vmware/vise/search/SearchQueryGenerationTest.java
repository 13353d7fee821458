package com.vmware.vise.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vise.search.impl.SearchServiceFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search service, as its factory builds it over the embedded metadata, turns a search into
 * the query text for the inventory service.
 */
public class SearchQueryGenerationTest {
   private static SearchService _searchService;

   @BeforeClass
   public static void createService() {
      _searchService = SearchServiceFactory.newSearchService(null, null);
   }

   @Test
   public void propertyConstraintWithPageAndReturnedProperty() {
      SimplePropertyConstraint byName = property("name", ComparisonOperator.EQUALS, "web01");

      String xquery = generate(byName, 1, 10);

      assertTrue(xquery, xquery.contains("let $targetSet := //VirtualMachine[vim25:name = 'web01']"));
      assertTrue(xquery, xquery.contains("$targetSet[fn:position() <= 10]"));
      assertTrue(xquery, xquery.contains("{local:returnnode($target,$target/vim25:name,'name')}"));
      // the functions the query calls are sent with it
      assertTrue(xquery, xquery.contains("declare function local:returnnode("));
      assertTrue(xquery, xquery.contains("declare function local:extractGenerations("));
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
}
