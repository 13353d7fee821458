package com.vmware.vise.vim.commons.vcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.data.query.StandaloneDataServicesUtil.DataServiceContainer;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.mvc.datastorebrowser.model.DatastoreData;
import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.data.adapters.search.impl.MorRefTypeAdapter;
import com.vmware.vise.vim.data.adapters.search.impl.PropertyCollectorDataAdapter;

/**
 * A linked VC group logs in to the VC stand-in of stubs/data/vc (vc1.local, linked with
 * vc2.local), and the 006 property-collector adapter reads its inventory through the data service.
 */
public class LinkedVcLoginTest {

   private static boolean _namespaceSet;
   private static MockHttpSession _session;

   @BeforeClass
   public static void session() {
      // The namespace is set once per process (in the product by the search service factory);
      // it is reset afterwards so that the other tests' services can set it.
      if (!ManagedObjectUtil.isDefaultNamespace("vim25")) {
         ManagedObjectUtil.setDefaultNamespace("vim25");
         _namespaceSet = true;
      }
      _session = new MockHttpSession();
      _session.setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, Locale.US);
      SessionUtil.setHttpSession(_session);
      SessionUtil.associateSessionWithClientId(_session, UUID.randomUUID().toString());
   }

   @AfterClass
   public static void resetNamespace() throws Exception {
      if (_namespaceSet) {
         Field field = ManagedObjectUtil.class.getDeclaredField("_defaultNamespace");
         field.setAccessible(true);
         field.set(null, null);
      }
   }

   @Test
   public void groupLogsInToBothVcsAndReadsTheInventory() throws Exception {
      LinkedVcGroupImpl group = new LinkedVcGroupImpl(spec("Admin!23"));
      group.login();
      VimSessionUtil.getLinkedVcGroupRegistry(_session).getUtils().addStartupLinkedVcGroup(group);
      SessionUtil.setData("USER_NAME", "administrator@vsphere.local");

      VcService vc1 = group.getStartUpVcService();
      assertEquals("11111111-1111-1111-1111-111111111111", vc1.getServiceGuid());
      assertEquals(2, group.getVcServices().size());
      for (VcService vc : group.getVcServices()) {
         assertTrue(vc.getServiceUrl(), vc.getConnectionState());
         assertEquals("administrator@vsphere.local", vc.getUserSession().userName);
      }

      DataServiceContainer services = StandaloneDataServicesUtil.createDataService();
      services.getDataServiceRegistryInternal().registerObjectRefTypeAdapter(
            new MorRefTypeAdapter(), ManagedObjectReference.class, "urn:vmomi");
      java.lang.reflect.Constructor<?> searchRegistry = Class.forName(
            "com.vmware.vise.search.impl.SearchServiceExtensionRegistryImpl").getDeclaredConstructor();
      searchRegistry.setAccessible(true);
      new PropertyCollectorDataAdapter(services.getDataServiceRegistryInternal(),
            (SearchServiceExtensionRegistry) searchRegistry.newInstance(), "metadata/types.xml",
            null, null, null, null).initialize();
      DataService dataService = services.getDataService();

      // the root folder's children: the datacenter, by a traversal of childEntity
      ManagedObjectReference root = vc1.getServiceInstanceContent().getRootFolder();
      QuerySpec query = QueryUtil.buildQuerySpec(
            QueryUtil.createConstraintForRelationship(root, "childEntity", "Datacenter"),
            new String[] {"name"});
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] {query};
      ResultSet result = dataService.getData(request).resultSet[0];
      assertNull(result.error);
      List<String> names = new ArrayList<String>();
      for (ResultItem item : result.items) {
         names.add(((ManagedObjectReference) item.resourceObject).getValue() + "="
               + item.properties[0].value);
      }
      assertEquals(Collections.singletonList("datacenter-2=DC1"), names);

      // the datastore browser's datastore: typed summary fields
      DatastoreData datastore = DataFetchCommandFactory.getDataFetchCommand(dataService)
            .execute(DatastoreData.class, new ManagedObjectReference[] {
                  new ManagedObjectReference("Datastore", "datastore-12", vc1.getServiceGuid())})
            .iterator().next();
      assertEquals("ds2", datastore.name);
      assertArrayEquals(new Long[] {536870912000L, 429496729600L},
            new Long[] {datastore.totalCapacity, datastore.availableCapacity});

      group.logout();
      assertFalse(vc1.getConnectionState());
   }

   @Test
   public void wrongPasswordIsTheVcsInvalidLogin() throws Exception {
      try {
         new LinkedVcGroupImpl(spec("admin")).login();
         fail("logged in with a wrong password");
      } catch (ExecutionException expected) {
         assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof InvalidLogin);
      }
   }

   private static LoginSpec spec(String password) {
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = "vc1.local";
      spec.userName = "administrator@vsphere.local";
      spec.password = password;
      spec.locale = "en";
      return spec;
   }
}
