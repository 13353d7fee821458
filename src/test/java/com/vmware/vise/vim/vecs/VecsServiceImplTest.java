package com.vmware.vise.vim.vecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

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
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keys = generator.generateKeyPair();
      X500Name name = new X500Name("CN=Test Root");
      Date now = new Date();
      _certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                  new Date(now.getTime() + 86400000L), name, keys.getPublic())
                  .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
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
