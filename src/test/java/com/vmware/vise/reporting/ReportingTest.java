package com.vmware.vise.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vise.reporting.service.DerbyPersistencyService;
import com.vmware.vise.reporting.service.ReportingService;
import com.vmware.vise.reporting.service.ReportingServiceImpl;
import com.vmware.vise.reporting.service.SearchItem;
import com.vmware.vise.reporting.service.ServiceException;
import com.vmware.vise.reporting.service.data.Document;
import com.vmware.vise.reporting.service.data.Report;
import com.vmware.vise.reporting.service.data.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A template goes through the reporting service: it is stored, a report is made of it and a
 * CSV document is rendered by the report engine from the report's data source, then found by
 * its report and deleted with it.
 */
public class ReportingTest {

   @BeforeClass
   public static void storage() throws IOException {
      System.setProperty("ResourceInternalizer", "InMemoryInternalizer");
      System.setProperty("derby.system.home",
            Files.createTempDirectory("reporting").toString());
   }

   @Test
   public void templateToReportToCsvDocument() {
      ReportingService service = new ReportingServiceImpl(new ReportGeneratorImpl(),
            DerbyPersistencyService.getInstance());

      Uri templateUri = service.addTemplate(new HostsTemplate());
      assertEquals("acme-hosts-1", templateUri.toString());
      Map<String, Object> reportParams = new HashMap<String, Object>();
      reportParams.put("Owner", "jo");
      Report report = service.createReport(templateUri, reportParams);

      Map<String, Object> documentParams = new HashMap<String, Object>();
      documentParams.put("com_vmware_reporting_FORMAT", "csv");
      documentParams.put("REPORT_DATA_SOURCE", new Hosts("esx-1", 4, "esx-2", 8));
      Document document = service.createDocument(report.getUri(), documentParams);

      String csv = new String(service.getDocument(document.getUri()).getOutput(),
            StandardCharsets.UTF_8);
      assertEquals("\ufeffesx-1,8\nesx-2,16\n", csv);

      List<SearchItem> query = Arrays.asList(new SearchItem("ObjectType", "EQUALS", "Document"),
            new SearchItem("ReportUri", "EQUALS", report.getUri().getUid()));
      assertEquals(Collections.singletonList(document.getUri()), service.search(query, "AND"));

      service.deleteReport(report.getUri());
      assertTrue(service.search(query, "AND").isEmpty());
      assertNull(service.getDocument(document.getUri()));
   }

   @Test
   public void emptySearchFindsNothing() {
      ReportingService service = new ReportingServiceImpl(new ReportGeneratorImpl(),
            DerbyPersistencyService.getInstance());
      assertTrue(service.search(Collections.<SearchItem>emptyList(), "AND").isEmpty());
   }

   @Test
   public void aTemplateIsAddedWithItsResourcesInTheDatabase() throws IOException {
      ReportingService service = new ReportingServiceImpl(new ReportGeneratorImpl(),
            DerbyPersistencyService.getInstance());
      System.setProperty("ResourceInternalizer", "DerbyInternalizer");
      try {
         Uri uri = service.addTemplate(new HostsTemplate());
         assertTrue(service.getTemplate(uri).getReportDefinition().read() >= 0);
      } finally {
         System.setProperty("ResourceInternalizer", "InMemoryInternalizer");
      }
   }

   @Test
   public void aTemplateWhoseResourceCannotBeStoredIsNotAdded() {
      ReportingService service = new ReportingServiceImpl(new ReportGeneratorImpl(),
            DerbyPersistencyService.getInstance());
      System.setProperty("ResourceInternalizer", "DerbyInternalizer");
      try {
         service.addTemplate(new HostsTemplate() {
            private static final long serialVersionUID = 1L;

            @Override
            public InputStream getResource(String name) {
               return new ByteArrayInputStream(new byte[] { 1 });
            }

            @Override
            public String[] getResourceNames() {
               return new String[] { String.join("", Collections.nCopies(129, "r")) };
            }
         });
         fail("added a template without its resource");
      } catch (ServiceException e) {
         // the resource name is longer than the 128 characters the store keeps
      } finally {
         System.setProperty("ResourceInternalizer", "InMemoryInternalizer");
      }
   }

   /** A report definition as a plug-in hands it in: the manifest and the report design. */
   private static class HostsTemplate implements ReportDef {
      private static final long serialVersionUID = 1L;

      @Override
      public Properties getManifest() {
         Properties manifest = new Properties();
         manifest.setProperty("ProductName", "acme");
         manifest.setProperty("BundleName", "hosts");
         manifest.setProperty("BundleVersion", "1");
         manifest.setProperty("REPORTING_DEFINITION_FORMAT", "jrxml");
         return manifest;
      }

      @Override
      public String getName() {
         return "hosts";
      }

      @Override
      public InputStream getReportDefinition() {
         return ReportingTest.class.getResourceAsStream("/reporting/hosts.jrxml");
      }

      @Override
      public InputStream getResource(String name) throws IOException {
         throw new FileNotFoundException(name);
      }

      @Override
      public String[] getResourceNames() {
         return new String[0];
      }

      @Override
      public InputStream getUIDefinition() {
         return new ByteArrayInputStream(new byte[0]);
      }
   }

   /** Rows of host name and CPU count. */
   private static final class Hosts extends DataSource {
      private static final long serialVersionUID = 1L;
      private final Object[] _rows;
      private int _row = -1;

      Hosts(Object... rows) {
         _rows = rows;
      }

      @Override
      public Object getValue(Field field) {
         return _rows[2 * _row + ("name".equals(field.name) ? 0 : 1)];
      }

      @Override
      public boolean nextRow() {
         return 2 * ++_row < _rows.length;
      }
   }
}
