package com.vmware.vise.util.client.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.FeatureStateProvider;
import com.vmware.vise.util.feature.names.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration service serves webclient.properties of the client application data
 * folder over the bundled defaults.
 */
public class ConfigurationServiceTest {

   @Rule
   public TemporaryFolder _folder = new TemporaryFolder();

   private File _configFile;

   private final FeatureStateProvider _features =
         () -> Collections.singletonMap(Feature.RISE, FeatureState.ENABLED);

   @Before
   public void setUp() {
      System.setProperty(Environment.CLIENT_APP_DATA_FOLDER_PROPERTY,
            _folder.getRoot().getAbsolutePath());
      _configFile = new File(_folder.getRoot(), "webclient.properties");
   }

   @After
   public void tearDown() {
      System.clearProperty(Environment.CLIENT_APP_DATA_FOLDER_PROPERTY);
   }

   @Test
   public void fileOverridesDefaultsAndIsReloadedWhenEdited() throws Exception {
      write("local.development=true\ninstallation.id=abc\n");
      ConfigurationService service =
            new ConfigurationServiceImpl(new ConfigurationLocatorImpl(false), _features);

      assertEquals("true", service.getProperty("local.development"));
      assertEquals("abc", service.getProperty("installation.id"));
      assertEquals(null, service.getProperty("no.such.key"));

      write("installation.id=def\n");
      assertTrue(_configFile.setLastModified(_configFile.lastModified() + 5000));
      assertEquals("def", service.getProperty("installation.id"));
      // The value the file no longer sets is gone from the new snapshot.
      assertNotEquals("true", service.getProperty("local.development"));

      ConfigurationPayload payload = service.getConfiguration();
      assertEquals("def", payload.configParams.get("installation.id"));
      assertEquals(FeatureState.ENABLED, payload.featureStates.get(Feature.RISE));
   }

   @Test
   public void deprecatedPropertyIsCommentedOutAndAddedPropertyIsAppended() throws Exception {
      write("sso.enabled=true\n");
      ConfigurationService service =
            new ConfigurationServiceImpl(new ConfigurationLocatorImpl(false), _features);

      assertEquals(null, service.getProperty("sso.enabled"));
      service.addProperty("installation.id", "xyz");
      assertEquals("xyz", service.getProperty("installation.id"));

      String text = new String(Files.readAllBytes(_configFile.toPath()), StandardCharsets.UTF_8);
      assertTrue(text.contains("#sso.enabled=true"));
      assertTrue(text.contains("installation.id=xyz"));
      Map<Object, Object> all = service.getAllProperties();
      assertFalse(all.containsKey("sso.enabled"));
   }

   @Test
   public void addedNonAsciiValueIsReadBackFromTheFile() throws Exception {
      write("installation.id=abc\n");
      ConfigurationService service =
            new ConfigurationServiceImpl(new ConfigurationLocatorImpl(false), _features);

      service.addProperty("banner.text", "Gr\u00fc\u00dfe");
      assertTrue(_configFile.setLastModified(_configFile.lastModified() + 5000));
      assertEquals("Gr\u00fc\u00dfe", service.getProperty("banner.text"));
   }

   private void write(String text) throws Exception {
      Files.write(_configFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
