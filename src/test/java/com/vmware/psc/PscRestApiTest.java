package com.vmware.psc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.psc.util.certificate.CertificateUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The REST jobs of the certificate-management app, through its own Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("002_psc/src/main/webapp")
@ContextConfiguration("file:002_psc/src/main/webapp/WEB-INF/spring/psc-context.xml")
public class PscRestApiTest {

    @ClassRule
    public static final TemporaryFolder DATA = new TemporaryFolder();

    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private WebApplicationContext _context;

    private MockMvc _mvc;

    @BeforeClass
    public static void setUpStores() throws Exception {
        System.setProperty("vmca.dir", new File(DATA.getRoot(), "vmca").getPath());
        System.setProperty("vecs.store.dir", DATA.newFolder("vecs").getPath());
        VecsStoreFactory.getVecsStoreFactoryViaIPC().createCertStore("TRUSTED_ROOTS");
    }

    @AfterClass
    public static void tearDownStores() {
        System.clearProperty("vmca.dir");
        System.clearProperty("vecs.store.dir");
    }

    @Before
    public void setUp() {
        _mvc = MockMvcBuilders.webAppContextSetup(_context).build();
    }

    @Test
    public void listsCertificatesAndRejectsUnknownFilter() throws Exception {
        call(get("/api/v1/certificateAuthority/rootCertificates"), 200)
                .andExpect(content().string(containsString("\"isCA\":true")));
        call(get("/api/v1/certificateAuthority/certificates?filter=ACTIVE"), 200);
        call(get("/api/v1/certificateAuthority/certificates?filter=valid"), 400)
                .andExpect(content().string(containsString("Use one of the filters")));
    }

    @Test
    public void replacesRootAndRefusesEmptyPem() throws Exception {
        addTestRoot();
        call(get("/api/v1/certificateAuthority/rootCertificates"), 200)
                .andExpect(content().string(containsString("Test Root CA")));
        call(json(post("/api/v1/certificateAuthority/addRootCertificate"), "certChain", "", "privateKey",
                resource("root.key")), 400).andExpect(content().string(containsString("certChain")));
    }

    @Test
    public void revokesOnlyCertificatesOfTheAuthority() throws Exception {
        addTestRoot();
        call(json(post("/api/v1/certificateAuthority/revokeCertificate"), "certificate", resource("leaf.pem")), 200);
        call(get("/api/v1/certificateAuthority/certificates?filter=revoked"), 200)
                .andExpect(content().string(containsString("leaf.psc-test")));
        call(get("/api/v1/certificateAuthority/certificates?filter=active"), 200)
                .andExpect(content().string(not(containsString("leaf.psc-test"))));
        call(json(post("/api/v1/certificateAuthority/revokeCertificate"), "certificate", resource("stranger.pem")), 500)
                .andExpect(content().string(containsString("\"localizedMessage\":\"Could not revoke the certificate.\"")));
    }

    @Test
    public void listsCertificateStores() throws Exception {
        call(get("/api/v1/vecs/certificateStores"), 200).andExpect(content().string("[\"TRUSTED_ROOTS\"]"));
    }

    @Test
    public void setsAuthenticationPolicy() throws Exception {
        call(json(post("/api/v1/cac/status"), "certAuthEnabled", true, "passwordAuthnEnabled", false,
                "windowsAuthEnabled", true), 200);
        call(get("/api/v1/cac/status"), 200).andExpect(content().string(
                "{\"certAuthEnabled\":true,\"passwordAuthnEnabled\":false,\"windowsAuthEnabled\":false}"));
    }

    @Test
    public void addsListsAndDeletesTrustedCa() throws Exception {
        String pem = resource("root.pem");
        String body = pem.replace("-----BEGIN CERTIFICATE-----\n", "").replace("\n-----END CERTIFICATE-----\n", "")
                .replace("\n", "");
        call(post("/api/v1/cac/trustedca").contentType(MediaType.TEXT_PLAIN).content(body), 200);
        call(get("/api/v1/cac/trustedca"), 200).andExpect(content().string(containsString("Test Root CA")));
        String encoded = Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8));
        call(delete("/api/v1/cac/trustedca").contentType(MediaType.TEXT_PLAIN).content(encoded), 200);
        call(get("/api/v1/cac/trustedca"), 200).andExpect(content().string("[]"));
    }

    @Test
    public void setsRevocationChecking() throws Exception {
        call(post("/api/v1/cac/revocationcheck").contentType(MediaType.APPLICATION_JSON).content("true"), 200);
        call(json(post("/api/v1/cac/revocationcheck/crl"), "useInCertCRL", true, "crlUrl", "http://localhost/ca.crl"),
                200);
        call(json(post("/api/v1/cac/revocationcheck/ocsp"), "ocspEnabled", true, "useCRLAsFailOver", true,
                "ocspUrl", "http://localhost/ocsp"), 200);
        call(get("/api/v1/cac/revocationcheck"), 200).andExpect(content().string("true"));
        call(get("/api/v1/cac/revocationcheck/crl"), 200)
                .andExpect(content().string("{\"useInCertCRL\":true,\"crlUrl\":\"http://localhost/ca.crl\"}"));
        call(get("/api/v1/cac/revocationcheck/ocsp"), 200).andExpect(content().string(
                "{\"ocspEnabled\":true,\"useCRLAsFailOver\":true,\"ocspUrl\":\"http://localhost/ocsp\"}"));
    }

    @Test
    public void addsAndDeletesOids() throws Exception {
        call(post("/api/v1/cac/revocationcheck/oid").contentType(MediaType.TEXT_PLAIN).content("2.23.140.1.2.1"), 200);
        call(post("/api/v1/cac/revocationcheck/oid").contentType(MediaType.TEXT_PLAIN).content("1.3.6.1.4.1.311"), 200);
        call(delete("/api/v1/cac/revocationcheck/oid").contentType(MediaType.TEXT_PLAIN).content(" 2.23.140.1.2.1 "),
                200);
        call(get("/api/v1/cac/revocationcheck/oid"), 200).andExpect(content().string("[\"1.3.6.1.4.1.311\"]"));
    }

    @Test
    public void setsAndDisablesLogonBanner() throws Exception {
        call(json(post("/api/v1/cac/logonbanner"), "title", "Notice", "content", "Authorized use only", "status", true,
                "checkBoxFlag", true), 200);
        call(json(post("/api/v1/cac/logonbanner"), "title", "ignored", "status", false), 200);
        call(get("/api/v1/cac/logonbanner"), 200).andExpect(content().string(
                "{\"title\":\"Notice\",\"content\":\"Authorized use only\",\"status\":false,\"checkBoxFlag\":true}"));
    }

    @Test
    public void unknownResourceIsJson404() throws Exception {
        call(get("/api/v2/nothing"), 404).andExpect(content().string(containsString("/api/v2/nothing does not exist")));
    }

    @Test
    public void hexSerialIsGroupedInWholeBytes() {
        assertEquals("0A BC DE", CertificateUtil.convertBigIntegerToHexString(BigInteger.valueOf(0xABCDE)));
    }

    private void addTestRoot() throws Exception {
        call(json(post("/api/v1/certificateAuthority/addRootCertificate"), "certChain", resource("root.pem"),
                "privateKey", resource("root.key")), 200).andExpect(content().string("true"));
    }

    private ResultActions call(MockHttpServletRequestBuilder request, int status) throws Exception {
        return _mvc.perform(request).andExpect(status().is(status));
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object... nameValues)
            throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.put((String)nameValues[i], nameValues[i + 1]);
        }
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    private static String resource(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/psc", name)), StandardCharsets.UTF_8);
    }
}
