package com.vmware.vise.vim.commons.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * A .vmsg catalog of a VC is loaded and its messages are resolved with the event's arguments.
 */
public class MessageResolverTest {

   private static String catalog(String name) {
      return new File("src/test/resources/vim/commons/" + name).getPath();
   }

   @Test
   public void resolvesNamedNestedAndSquareBracketArguments() {
      Map<String, CatalogEntry> entries = CatalogFileUtil.loadCatalog(catalog("tasks.vmsg"));
      MessageResolver resolver = new MessageResolver(entries, Locale.ENGLISH);

      KeyAnyValue[] vm = { new KeyAnyValueImpl("name", "web-01") };
      KeyAnyValue[] args = { new KeyAnyValueImpl("vm", vm), new KeyAnyValueImpl("host", "esx-7") };
      assertEquals("Power on web-01 on esx-7",
            resolver.getLocalizedMessage("task.powerOn.label", args));

      KeyAnyValue[] copyArgs = { new KeyAnyValueImpl("source", "a.vmdk"),
            new KeyAnyValueImpl("target", "b.vmdk") };
      assertEquals("Copy a.vmdk to b.vmdk",
            resolver.getLocalizedMessage("task.copy.label", copyArgs));
      assertNull(resolver.getLocalizedMessage("task.unknown.label", args));
   }

   @Test
   public void floatArgumentKeepsItsFraction() {
      MessageResolver resolver = new MessageResolver(
            CatalogFileUtil.loadCatalog(catalog("tasks.vmsg")), Locale.ENGLISH);
      KeyAnyValue[] args = { new KeyAnyValueImpl("disk", "disk-1"),
            new KeyAnyValueImpl("size", Float.valueOf(1.5f)) };
      assertEquals("Grow disk-1 by 1.5 GB", resolver.getLocalizedMessage("task.grow.label", args));
   }

   @Test
   public void valueOfOneQuoteKeepsTheCatalog() throws Exception {
      Path file = Files.createTempFile("quote", ".vmsg");
      try {
         Files.write(file, "signature=sIgNaTuRe\nlabel.quote=\"\n".getBytes(StandardCharsets.UTF_8));
         Map<String, CatalogEntry> entries = CatalogFileUtil.loadCatalog(file.toString());
         assertEquals("\"", entries.get("label.quote").getValue());
      } finally {
         Files.delete(file);
      }
   }

   @Test
   public void catalogWithoutSignatureOrVmsgExtensionIsRejected() {
      assertNull(CatalogFileUtil.loadCatalog(catalog("unsigned.vmsg")));
      assertNull(CatalogFileUtil.loadCatalog(catalog("tasks.properties")));
   }
}
