package com.vmware.vise.vim.vecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;

/**
 * The certificate store service over the machine's store (its stand-in keeps each store as a file
 * in a temporary folder here).
 */
public class VecsServiceImplTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private VecsServiceImpl _service;
   private X509Certificate _certificate;

   @Before
   public void setUp() throws Exception {
      System.setProperty(VecsStoreFactory.STORE_DIR_PROPERTY, tmp.getRoot().getPath());
      VecsServiceImpl._factory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
      _service = new VecsServiceImpl();
      try (InputStream in = new FileInputStream("stubs/data/vmca/root.pem")) {
         _certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(in);
      }
   }

   @Test
   public void trustedCertificateIsStoredReadAndDeletedByAlias() {
      _service.createCertStore("TEST_ROOTS");
      assertTrue(_service.enumCertStores().contains("TEST_ROOTS"));

      _service.addTrustedCertEntry("TEST_ROOTS", "root", _certificate);
      assertEquals(1, _service.getEntryCount("TEST_ROOTS"));
      VecsEntry entry = _service.getEntryByAlias("TEST_ROOTS", "root",
            VecsEntryInfoLevel.INFO_LEVEL_2);
      assertEquals(_certificate, entry.getCertificateChain()[0]);

      // alias first, then the store
      _service.deleteEntryByAlias("root", "TEST_ROOTS");
      assertEquals(0, _service.getEntryCount("TEST_ROOTS"));
   }

   @Test
   public void creatingAnExistingStoreFailsWithItsName() {
      _service.createCertStore("TEST_ROOTS");
      try {
         _service.createCertStore("TEST_ROOTS");
         fail("store created twice");
      } catch (RuntimeException e) {
         assertEquals("The certificate store TEST_ROOTS already exists.", e.getMessage());
      }
   }
}
