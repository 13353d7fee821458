package com.vmware.vise.vim.data.adapters.vapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vise.data.Chassis.TestServiceRegistry;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProviderService;
import com.vmware.vise.vim.commons.vapi.SimpleResourceModelTypeProviderService;
import com.vmware.vise.vim.data.adapters.iconslabels.IconsLabelsPropertyParser;
import com.vmware.vise.vim.data.adapters.vapi.impl.ResourceModelTypeProviderRegistryImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * Resource model types come from the providers that plug-ins publish as services, by the package
 * of the model's canonical name; the cache forgets a provider that is taken away.
 */
public class ResourceModelTypeProviderRegistryTest {

   @Test
   public void typesAreFoundThroughTheProviderOfTheirPackage() {
      final StructType vmType = new StructType("com.acme.inventory.Vm",
            Collections.emptyMap(), Object.class, null, true, null, null);
      ResourceModelTypeProvider provider = new ResourceModelTypeProvider() {
         @Override
         public StructType getResourceModelType(String name) {
            return vmType.getName().equals(name) ? vmType : null;
         }
      };
      TestServiceRegistry services = new TestServiceRegistry();
      ResourceModelTypeProviderRegistryImpl registry =
            new ResourceModelTypeProviderRegistryImpl(services);
      services.registerService(ResourceModelTypeProviderService.class.getName(),
            new SimpleResourceModelTypeProviderService(provider, "com.acme"));

      assertSame(vmType, registry.getResourceModelType("com.acme.inventory.Vm"));
      assertNull(registry.getResourceModelType("com.acme.inventory.Host"));
      assertNull(registry.getResourceModelType("org.other.inventory.Vm"));

      registry.unregisterResourceModelTypeProvider("com.acme", provider);
      assertNull(registry.getResourceModelType("com.acme.inventory.Vm"));
   }

   public static class Counts {
      public int[] values;
   }

   @Test
   public void primitiveArrayFieldOfAModelIsParsed() throws Exception {
      byte[] xml = "<Counts><values><int>3</int><int>5</int></values></Counts>"
            .getBytes(StandardCharsets.UTF_8);
      Counts counts = IconsLabelsPropertyParser.createObjectFromXml(DocumentBuilderFactory
            .newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
            .getDocumentElement(), Counts.class);
      assertArrayEquals(new int[] {3, 5}, counts.values);
   }
}
