package com.vmware.vise.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.data.query.StandaloneDataServicesUtil.DataServiceContainer;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.model.simple.Category;
import com.vmware.vise.mvc.model.simple.Tag;
import com.vmware.vise.mvc.search.util.SearchUtil;
import com.vmware.vise.mvc.search.util.SimpleSearchConstraintBuilder;
import com.vmware.vise.mvc.services.CategoriesService;
import com.vmware.vise.mvc.services.TaggingService;
import com.vmware.vise.search.impl.SearchServiceFactory;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vise.vim.data.adapters.common.SearchMetadataQueryCriteria;
import com.vmware.vise.vim.data.adapters.search.impl.LinkedVcQueryServiceIndexImpl;
import com.vmware.vise.vim.data.adapters.search.impl.MorRefTypeAdapter;
import com.vmware.vise.vim.data.adapters.search.impl.SearchBasedAdapterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The inventory search as the data service runs it: the search-based adapter over an index logged
 * in to the VC stand-in vc1.local, whose inventory service (found among the VC's service
 * endpoints) is the stand-in of stubs/data/inventory; the search service's query goes through the
 * query client and the answer comes back as XML.
 */
public class InventorySearchTest {
   private static ExecutorService _executor;
   private static DataService _dataService;
   private static QuerySpecBuilder _querySpecBuilder;

   @BeforeClass
   public static void loginAndAdapter() throws Exception {
      MockHttpSession session = new MockHttpSession();
      session.setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, Locale.US);
      // the session reaches the search's worker threads through the request, as in the server
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setSession(session);
      SessionUtil.setHttpRequest(request);
      SessionUtil.associateSessionWithClientId(session, UUID.randomUUID().toString());
      AuthSessionUtil.setSsoToken(DefaultTokenFactory.createToken(
            "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='t-1'>"
            + "<saml:Subject><saml:NameID>administrator@vsphere.local</saml:NameID></saml:Subject>"
            + "<saml:Conditions NotBefore='2000-01-01T00:00:00Z' NotOnOrAfter='2999-01-01T00:00:00Z'/>"
            + "</saml:Assertion>", null), session);

      SearchService searchService = SearchServiceFactory.newSearchService(null, null);
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = "vc1.local";
      spec.userName = "administrator@vsphere.local";
      spec.password = "Admin!23";
      spec.locale = "en";
      LinkedVcQueryServiceIndexImpl index = new LinkedVcQueryServiceIndexImpl(
            VcAwareSharedHttpConfigPool.builder().build(), spec);

      DataServiceContainer services = StandaloneDataServicesUtil.createDataService();
      services.getDataServiceRegistryInternal().registerObjectRefTypeAdapter(
            new MorRefTypeAdapter(), ManagedObjectReference.class, "urn:vmomi");
      QueryUtil.setDataServiceExtensionRegistry(services.getDataServiceRegistryInternal());
      _executor = Executors.newFixedThreadPool(2);
      services.getDataServiceRegistryInternal().registerDataAdapter(new SearchBasedAdapterImpl(
            services.getMetadataServiceRegistryInternal(), searchService, index,
            services.getObjectReferenceService(), "vpx", _executor, false,
            new SearchMetadataQueryCriteria(searchService)), null);
      _dataService = services.getDataService();
      _querySpecBuilder = services.getQuerySpecBuilder();
   }

   @AfterClass
   public static void stop() {
      _executor.shutdown();
   }

   @Test
   public void searchByNameFindsTheObjectsOfBothInventories() throws Exception {
      // a word is a prefix, as the quick search asks, in the inventory services of both VCs
      assertEquals("[vm-20=web01, vm-21=web02]",
            byName("web", "VirtualMachine", "HostSystem").toString());
      assertEquals("[host-10=esx2.vc2.local, host-9=esx1.vc1.local]",
            byName("ESX", "VirtualMachine", "HostSystem").toString());
      // a quoted phrase matches its words in that order; system folders are left out
      assertEquals("[network-13=VM Network, network-16=VM Network]",
            byName("\"vm network\"", "Network").toString());
      assertEquals("[]", byName("\"network vm\"", "Network").toString());
      assertEquals("[]", byName("host", "Folder").toString());
   }

   @Test
   public void simpleSearchMatchesNamesAndTheNamesOfAttachedTags() throws Exception {
      assertEquals("[vm-30, vm-31, vm-32]", simpleSearch("app").toString());
      assertEquals("[vm-20]", simpleSearch("gold").toString());
   }

   @Test
   public void tagsAndCategoriesOfTheInventoryService() {
      TreeSet<String> tags = new TreeSet<String>();
      for (Tag tag : new TaggingService(_dataService, _querySpecBuilder).getTags()) {
         tags.add(tag.getResourceObject().getValue() + "=" + tag.getName() + "/"
               + tag.getCategoryName());
      }
      assertEquals("[tag-1=gold/tier, tag-2=silver/tier, tag-3=web team/owner, "
            + "tag-4=bronze/tier, tag-5=app team/owner]", tags.toString());
      TreeSet<String> categories = new TreeSet<String>();
      for (Category category : new CategoriesService(_dataService, _querySpecBuilder)
            .getCategories()) {
         categories.add(category.getCategoryName() + "/" + category.isMultipleCardinality());
      }
      assertEquals("[owner/true, tier/false]", categories.toString());
   }

   /** The objects that the simple search finds for the text among virtual machines and hosts. */
   private static TreeSet<String> simpleSearch(String text) throws Exception {
      Map<String, List<String>> searchable = new HashMap<String, List<String>>();
      searchable.put("VirtualMachine", new ArrayList<String>());
      searchable.put("HostSystem", new ArrayList<String>());
      SimpleSearchConstraintBuilder builder = new SimpleSearchConstraintBuilder(text, searchable);
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = builder.getConstraint();
      query.resourceSpec.propertySpecs = builder.getPropertySpecs();
      query.resultSpec = new ResultSpec();
      query.resultSpec.maxResultCount = builder.getMaxResultsCount();
      query.resultSpec.facets = builder.getFacets();
      ResultSet result = QueryUtil.getData(_dataService, query);
      assertNull(result.error);
      TreeSet<String> found = new TreeSet<String>();
      for (ResultItem item : result.items) {
         found.add(((ManagedObjectReference) item.resourceObject).getValue());
      }
      return found;
   }

   /** The objects of the types whose name contains the text (the quick search's query). */
   private static TreeSet<String> byName(String text, String... types) throws Exception {
      QuerySpec query = QueryUtil.buildQuerySpec(SearchUtil.createSearchConstraintForDefaultProperty(
            Arrays.asList(types), Comparator.CONTAINS, text), new String[] { "name" });
      query.resourceSpec.propertySpecs =
            SearchUtil.createPropSpecsForDefaultProperty(Arrays.asList(types));
      ResultSet result = QueryUtil.getData(_dataService, query);
      assertNull(result.error);
      TreeSet<String> found = new TreeSet<String>();
      for (ResultItem item : result.items) {
         found.add(((ManagedObjectReference) item.resourceObject).getValue() + "="
               + item.properties[0].value);
      }
      return found;
   }
}
