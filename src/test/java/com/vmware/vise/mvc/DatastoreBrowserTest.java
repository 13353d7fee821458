package com.vmware.vise.mvc;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

/**
 * The datastore browser of the main client app through its own contexts and filters, logged in
 * to the example VC vc1.local (stubs/data/vc): the datastores a VM can browse, a folder's files
 * as the datastore's browser on the VC finds them, and an upload to a datastore folder through
 * the VC's file access, presented with the machine certificate that the client's key store trusts.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("file:015_mvc/src/main/webapp")
@ContextHierarchy({
   @ContextConfiguration({ "file:015_mvc/src/main/webapp/WEB-INF/spring/bundle-context.xml",
         "file:015_mvc/src/main/webapp/WEB-INF/spring/security-context.xml" }),
   @ContextConfiguration("file:015_mvc/src/main/webapp/WEB-INF/spring/servlet-context.xml") })
// contexts of their own, whose key store is this class's
@TestPropertySource(properties = "datastoreBrowserTest=true")
@DirtiesContext
public class DatastoreBrowserTest {
   private static final String VC1 = ":11111111-1111-1111-1111-111111111111";
   private static final String CHILDREN = "/datastoreBrowserTree/children/urn:vmomi:Datastore:datastore-1%s" + VC1
         + "?datastorePath=%s";

   @ClassRule
   public static TemporaryFolder _base = new TemporaryFolder();

   @Autowired
   private WebApplicationContext _context;

   private MockMvc _mvc;
   private MockHttpSession _session;

   /** The machine certificate (certificate-store stand-in), trusted by the client's key store. */
   @BeforeClass
   public static void machine() throws Exception {
      MainClientAppLoginTest.machine(_base);
   }

   /** administrator@vsphere.local logged in through web.xml's filters. */
   @Before
   public void logIn() throws Exception {
      _mvc = MainClientAppLoginTest.mvc(_context);
      _session = MainClientAppLoginTest.login(_mvc, "administrator@vsphere.local", "Admin!23");
   }

   private MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
      return _mvc.perform(request.session(_session)).andReturn().getResponse();
   }

   /** The given field of each item of the answer, in its order. */
   private List<String> items(String url, String field) throws Exception {
      MockHttpServletResponse response = perform(get(url));
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      List<String> values = new ArrayList<String>();
      for (JsonNode item : new ObjectMapper().readTree(response.getContentAsByteArray())) {
         values.add(item.get(field).isTextual() ? item.get(field).asText() : item.get(field).toString());
      }
      return values;
   }

   /** vm-22 lies on ds2 alone; its host has ds1 and ds2. */
   @Test
   public void rootOfAVmListsTheDatastoresOfItsHostAndTheVmImagesFolder() throws Exception {
      assertEquals(Arrays.asList("ds1", "ds2", "vmimages"), items("/datastoreBrowserTree/root/"
            + "urn:vmomi:VirtualMachine:vm-22" + VC1 + "?showVmImagesFolder=true", "name"));
   }

   @Test
   public void childrenFollowTheFileTypesThePatternAndTheSubFolderFlag() throws Exception {
      assertEquals(Arrays.asList("Virtual machine log file", "Non-volatile memory file", "Virtual disk",
            "Virtual machine"), items(String.format(CHILDREN, 1, "[ds1] web01"), "localizedType"));
      // the disk's extent is listed with it, not on its own
      assertEquals(Arrays.asList("null", "null", "[\"[ds1] web01/web01-flat.vmdk\"]", "null"),
            items(String.format(CHILDREN, 1, "[ds1] web01"), "diskExtents"));
      assertEquals(Arrays.asList("[ds1] web01/web01.vmx"),
            items(String.format(CHILDREN, 1, "[ds1] web01") + "&pattern=*.VMX", "path"));
      assertEquals(Arrays.asList("[ds2] db01", "[ds2] templates"),
            items(String.format(CHILDREN, 2, "[ds2]") + "&fileQueryType=32", "path"));
      assertEquals(Arrays.asList("[ds2] templates/base/base.vmdk", "[ds2] db01/db01.vmdk"),
            items(String.format(CHILDREN, 2, "[ds2]") + "&fileQueryType=1&searchInSubFolders=true", "path"));
      // the search task's fault (no such folder) lists nothing; an id the code cannot read is refused
      assertEquals(Arrays.asList(), items(String.format(CHILDREN, 2, "[ds2] nothing"), "path"));
      assertEquals(400, perform(get("/datastoreBrowserTree/children/nothing?datastorePath=[ds2]")).getStatus());
   }

   @Test
   public void anUploadToADatastoreFolderIsListedThen() throws Exception {
      String upload = "/fileupload?vcServerGuid=" + VC1.substring(1) + "&datacenterId=urn:vmomi:Datacenter:datacenter-2"
            + VC1 + "&datastoreId=urn:vmomi:Datastore:datastore-12" + VC1 + "&datastorePath=[ds2] db01/";
      MockHttpServletResponse response = perform(post(upload + "media.iso").content(new byte[4096]));
      assertEquals(response.getContentAsString(), 200, response.getStatus());
      assertEquals(Arrays.asList("[ds2] db01/media.iso"),
            items(String.format(CHILDREN, 2, "[ds2] db01") + "&fileQueryType=4", "path"));
      assertEquals(Arrays.asList("4096"), items(String.format(CHILDREN, 2, "[ds2] db01") + "&pattern=media*", "size"));
      // the VC has no such folder
      assertEquals(500, perform(post(upload + "none/media.iso").content(new byte[1])).getStatus());
   }
}
