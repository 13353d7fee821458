/*
 * Turns a report definition plus a caller-supplied parameter map into an exported report file
 * using JasperReports. generate optionally installs a manifest-named data source, then
 * createJasperPrint loads the design (a serialized JasperDesign or JRXML, chosen by the manifest),
 * lets transform rewrite it, compiles it and fills it from a data source, a connection or
 * parameters alone; doGenerateFile then exports the print to a temporary file through the exporter
 * chosen by getExporter. The parameter map is shared, mutable state: transform stores image
 * streams, compiled subreports and subreport data sources or connections in it under generated
 * keys and rewrites design expressions to read them back via REPORT_PARAMETERS_MAP, so the fill
 * must receive that same map after transform has run.
 */
package com.vmware.vise.reporting;

import com.vmware.vise.reporting.util.Logger;
import com.vmware.vise.reporting.util.Utils;
import com.vmware.vise.util.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.type.WhenResourceMissingTypeEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.apache.commons.logging.Log;

/**
 * Has no instance fields; each call works only on its arguments and the static logger.
 */
public class ReportGeneratorImpl
               implements ReportGenerator {

   /**
    * Prepended to a subreport name to build the parameter key holding its compiled JasperReport,
    * e.g. subreport "details" is stored under "SUBREPORT_details".
    */
   private static final String COMPILED_SUBREPORTS_PREFIX = "SUBREPORT_";

   /**
    * Prepended to a subreport name to build the key holding the JRDataSource converted from that
    * subreport's DataSource.
    */
   private static final String SUBREPORT_DATASOURCE_PREFIX = "SUB_DATASOURCE_";

   /**
    * Prepended to a subreport name to build the key under which the master's Connection is handed
    * to that subreport.
    */
   private static final String SUBREPORT_CONNECTION_PREFIX = "SUB_CONNECTION_";

   /**
    * Manifest value selecting a JRXML definition; also reported by getSupportedReportingFormats.
    */
   private static final String JRXML_FORMAT = "jrxml";

   /**
    * Manifest value selecting a serialized JasperDesign object as the definition.
    */
   private static final String JASPER_DESIGN_FORMAT = "jasperdesign";

   // Reference to the Logger which shall be used
   private static Log _log = Logger.getLog(ReportGeneratorImpl.class);

   /**
    * {@inheritDoc} <br>
    * <br>
    *
    * Uses JasperReports to generate a report.
    *
    */
   @Override
   public File generate(ReportDef reportDef, Map<String, Object> parameters) {

      // Log the parameters:
      if (_log.isTraceEnabled()) {
         _log.trace("Report: " + reportDef.getName() + ", with parameters:\n" + Logger.dump(parameters));
      }

      // A data source class named in the manifest is instantiated and used as the report data source
      String dataSourceClass = reportDef.getManifest().getProperty("DataSource");
      // The named class needs an accessible no-argument constructor; its instance replaces any
      // REPORT_DATA_SOURCE the caller put in the map, and any failure to load or construct it is
      // reported with the class name in the message.
      if (dataSourceClass != null) {
         try {
            Class staticDataClass = Class.forName(dataSourceClass);
            parameters.put("REPORT_DATA_SOURCE", staticDataClass.newInstance());
         } catch (Exception e) {
            throw new ReportingException("Could not instantiate the DataSource object: " + dataSourceClass);
         }
      }

      // Must follow the data source setup above, because createJasperPrint decides how to fill by
      // checking for REPORT_DATA_SOURCE in the map.
      JasperPrint jp = createJasperPrint(reportDef, parameters);

      // The output format is read only after filling, so an unknown format is rejected by
      // getExporter after the report has already been filled.
      String outputFormat = (String) parameters.get("com_vmware_reporting_FORMAT");
      assert outputFormat != null : "FORMAT parameter must be passed";

      // Exporter parameters are optional; a missing entry yields null and doGenerateFile then
      // skips them.
      File result = doGenerateFile(
                  jp,
                  getExporter(outputFormat),
                  (Map<String, Object>) parameters.get("com_vmware_reporting_EXPORTER_PARAMS"));

      // Log the result file:
      if (_log.isTraceEnabled()) {
         _log.trace("File: " + result.getAbsolutePath());
      }
      // The temporary file is left on disk; nothing in this class deletes it after a successful
      // export.
      return result;
   }

   /**
    * These are the definition formats accepted by createJasperPrint, not the output formats
    * handled by getExporter.
    */
   @Override
   public String[] getSupportedReportingFormats() {
      return new String[] {JRXML_FORMAT, JASPER_DESIGN_FORMAT};
   }

   /**
    * The exported flag, checked in finally, removes the half-written temporary file whenever
    * export does not complete, including when an unchecked exception escapes.
    */
   private File doGenerateFile(JasperPrint jp, JRExporter exporter, Map<String, Object> extraParams) {

      FileOutputStream fileOutputStream = null;
      File file = null;
      boolean exported = false;
      try {
         // The name is a random UUID plus the exporter's extension, e.g. "<uuid>.pdf" for a PDF
         // exporter, so getSuffix must recognise every exporter getExporter can return.
         file = File.createTempFile(UUID.randomUUID().toString(), getSuffix(exporter));

         // apply the exporter params
         if (extraParams != null) {
            // Applied before the two settings below, so the print and output target set there
            // override any same-named keys in the caller's map.
            exporter.setParameters(extraParams);
         }

         exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
         // Only CSV is written through a stream opened here, so the BOM bytes land before the
         // exporter's output; the other exporters are given the File and open it themselves.
         if (exporter instanceof JRCsvExporter) {
            fileOutputStream = new FileOutputStream(file);
            // Add a BOM for UTF-8 so that Excel uses proper encoding
            fileOutputStream.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fileOutputStream);
            exporter.exportReport();
         } else {
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE, file);
            exporter.exportReport();
         }
         // Reached only after exportReport returns normally.
         exported = true;
      } catch (IOException e) {
         _log.fatal("I/O problem: possibly unable to create temporary file", e);
         throw new ReportingException(e);
      } catch (JRException e) {
         _log.fatal("Unable to export the JasperPrint object.", e);
         throw new ReportingException(e);
      } finally {
         // Only the CSV branch opens a stream, and it is closed whether or not export succeeded.
         if (fileOutputStream != null) {
            StreamUtil.close(fileOutputStream);
         }
         if (!exported && file != null) {
            file.delete();
         }
      }

      return file;
   }

   /**
    * Filling prefers a data source over a connection; with neither, the report is filled from
    * parameters alone.
    */
   private JasperPrint createJasperPrint(ReportDef reportDef, Map<String, Object> parameters) {

      try {

         boolean useDataSource = parameters.containsKey("REPORT_DATA_SOURCE");
         boolean useConnection = parameters.containsKey("REPORT_CONNECTION");

         assert parameters.containsKey("com_vmware_reporting_FORMAT") : "No FORMAT is provided.";

         // XXX Handle the file format in a more flexible way
         JasperDesign jd;
         // A missing property yields null, which matches neither constant and ends in the
         // unsupported-format exception.
         String format = reportDef.getManifest().getProperty("REPORTING_DEFINITION_FORMAT");
         if (JASPER_DESIGN_FORMAT.equals(format)) {
            jd = inputStreamToJasperDesign(reportDef.getReportDefinition());
         } else if (JRXML_FORMAT.equals(format)) {
            jd = JRXmlLoader.load(reportDef.getReportDefinition());
         } else {
            throw new ReportingException(String.format("The format:%s is not supported.", format));
         }
         // Must run before compilation, since it rewrites expressions in the design and adds the
         // objects those expressions read at fill time.
         transform(jd, reportDef, parameters);

         JasperReport jr = JasperCompileManager.compileReport(jd);

         JasperPrint jp = null;
         if (useDataSource) {
            Object dataSourceParam = parameters.get("REPORT_DATA_SOURCE");
            JRDataSource dataSource = null;
            // Accepts either a native JRDataSource or this package's DataSource, which
            // Utils.fromDataSource adapts; any other type is rejected.
            if (dataSourceParam instanceof JRDataSource) {
               dataSource = (JRDataSource) dataSourceParam;
            } else if (dataSourceParam instanceof DataSource) {
               dataSource = Utils.fromDataSource((DataSource) dataSourceParam);
            } else {
               String msg = "The data source parameter is of unsupported type: " + dataSourceParam.toString();
               throw new IllegalArgumentException(msg);
            }
            // The map passed here includes every entry transform added, which the rewritten
            // expressions depend on.
            jp = JasperFillManager.fillReport(jr, parameters, dataSource);
         } else if (useConnection) {
            jp = JasperFillManager.fillReport(jr, parameters, (Connection) parameters.get("REPORT_CONNECTION"));
         } else {
            // Neither a data source nor a connection was supplied, so only parameters feed the
            // report.
            jp = JasperFillManager.fillReport(jr, parameters);
         }

         return jp;
      } catch (JRException e) {
         _log.fatal("Unable to fill the JasperPrint object.", e);
         throw new ReportingException(e);
      }
   }

   /**
    * Reads a Java-serialized object and casts it; a stream holding another type fails with
    * ClassCastException rather than ReportingException.
    */
   private JasperDesign inputStreamToJasperDesign(InputStream inputStream) {
      JasperDesign design = null;
      try {
         design = (JasperDesign) JRLoader.loadObject(inputStream);
      } catch (JRException e) {
         _log.fatal("Unable to load the JasperDesign object.", e);
         throw new ReportingException(e);
      }
      return design;
   }

   /**
    * Transforms the provided {@link JasperDesign} object so that it can be used
    * within the reporting framework, and filling it with the required data
    * (e.g. subreports).
    *
    * @param jasperDesign
    *           the object to be transformed
    * @param def
    *           a reference to the {@link ReportDef} object, storing the design and
    *           the other resources of the report
    * @param parameters
    *           a {@link Map} object holding the parameters, provided by the
    *           user
    * @throws JRException
    *           if unable to transform the object
    */
   private void transform(JasperDesign jasperDesign, ReportDef def, Map<String, Object> parameters) throws JRException {

      // Any resource bundle named in the design is cleared, with an info message, before
      // compilation.
      if (jasperDesign.getResourceBundle() != null) {
         _log.info("The use of 'resourceBundle' instruction is not allowed with vireporting-lib, and will be removed.");
         jasperDesign.setResourceBundle(null);
      }

      // XXX: Reconsider: has no result if no images
      jasperDesign.setWhenResourceMissingType(WhenResourceMissingTypeEnum.KEY);

      // Images whose expression is typed InputStream treat the raw expression text as a resource
      // name; e.g. text logo.png is loaded via def.getResource, stored under a fresh UUID key, and
      // the text becomes a lookup of that key in REPORT_PARAMETERS_MAP.
      List<JRDesignElement> elements = Utils.findElementsByType(jasperDesign, JRDesignImage.class);
      for (JRDesignElement element : elements) {
         JRDesignImage jrImage = (JRDesignImage) element;
         JRDesignExpression expression = (JRDesignExpression) jrImage.getExpression();
         if (expression.getValueClassName().equals("java.io.InputStream")) {
            // A random key keeps images apart, including those met while recursing into subreports
            // that share this map.
            String id = UUID.randomUUID().toString();
            String imageName = expression.getText();
            try {
               parameters.put(id, def.getResource(imageName));
            } catch (IOException e) {
               throw new ReportingException("Could not load image resource for: " + imageName);
            }
            expression.setText("$P{REPORT_PARAMETERS_MAP}.get(\"" + id + "\")");
         }
      }

      // Handle the Subreports:

      boolean dataSourceExists = parameters.containsKey("com_vmware_reporting_SUBREPORT_DATA_SOURCE");
      boolean connectionExists = parameters.containsKey("REPORT_CONNECTION");

      elements = Utils.findElementsByType(jasperDesign, JRDesignSubreport.class);
      for (JRDesignElement element : elements) {
         JRDesignSubreport jrSubreport = (JRDesignSubreport) element;
         JRDesignExpression expression = (JRDesignExpression) jrSubreport.getExpression();
         // Only subreports whose expression is typed JasperReport are handled; the raw expression
         // text is the subreport name, resolved to name plus ".jrxml" by SubReport.
         if (expression.getValueClassName().equals("net.sf.jasperreports.engine.JasperReport")) {
            String subreportName = expression.getText();
            SubReport subReport = new SubReport(def, subreportName);
            JasperDesign jd = JRXmlLoader.load(subReport.getReportDefinition());
            // Recursion uses the same definition and the same map, so nested images and subreports
            // are stored alongside the master's; subreport designs are always loaded as JRXML
            // whatever the manifest format.
            transform(jd, def, parameters);

            // Hands the subreport a copy of the master's parameter map, so the keys its own
            // rewritten expressions look up are present at fill time.
            JRDesignExpression pme = new JRDesignExpression();
            pme.setText("new HashMap($P{REPORT_PARAMETERS_MAP})");
            pme.setValueClassName("java.util.Map");
            jrSubreport.setParametersMapExpression(pme);

            JasperReport jr = JasperCompileManager.compileReport(jd);

            _log.debug("Subreport '" + subreportName + "' added to internal subreports map");
            // A subreport referenced more than once is compiled each time and stored under the
            // same key, the later one replacing the earlier.
            String compiledReportParameter = COMPILED_SUBREPORTS_PREFIX + subreportName;
            expression.setText("$P{REPORT_PARAMETERS_MAP}.get(\"" + compiledReportParameter + "\")");
            parameters.put(compiledReportParameter, jr);

            // An existing data source expression is kept but wrapped, e.g. $P{ds} becomes a call
            // to Utils.ensureJRDataSource($P{ds}); the trim removes surrounding whitespace from
            // the original text.
            JRDesignExpression dse = (JRDesignExpression) jrSubreport.getDataSourceExpression();
            if (dse != null) {
               // TODO: only works with the $P{whatever} pattern
               // TODO: this should also set the correct parameter in the
               // parameters map
               dse.setText("com.vmware.vise.reporting.util.Utils.ensureJRDataSource(" + dse.getText().trim() + ")");
            } else {
               // Without an expression, a per-subreport DataSource from the caller's map (keyed by
               // subreport name) wins; otherwise the master's connection is shared, but only if
               // the subreport declares no connection expression.
               if (dataSourceExists) {
                  @SuppressWarnings("unchecked")
                  Map<String, DataSource> dataSourceMap = (Map<String, DataSource>) parameters
                              .get("com_vmware_reporting_SUBREPORT_DATA_SOURCE");
                  DataSource dataSource = dataSourceMap.get(subreportName);
                  assert (dataSource != null) : "No datasource for Subreport '" + subreportName + "' has been provided";

                  String dataSourceParameter = SUBREPORT_DATASOURCE_PREFIX + subreportName;

                  // The DataSource is converted once, here at transform time, and the converted
                  // object is what the subreport reads.
                  parameters.put(dataSourceParameter, Utils.fromDataSource(dataSource));

                  JRDesignExpression dataSourceExpression = new JRDesignExpression();
                  dataSourceExpression.setText("$P{REPORT_PARAMETERS_MAP}.get(\"" + dataSourceParameter + "\")");
                  dataSourceExpression.setValueClass(JRDataSource.class);

                  jrSubreport.setDataSourceExpression(dataSourceExpression);
               } else if ((jrSubreport.getConnectionExpression() == null) && connectionExists) {
                  // The subreport receives the same Connection object the master uses.
                  Connection connection = (Connection) parameters.get("REPORT_CONNECTION");
                  String connectionParameter = SUBREPORT_CONNECTION_PREFIX + subreportName;

                  parameters.put(connectionParameter, connection);

                  JRDesignExpression connectionExpression = new JRDesignExpression();
                  connectionExpression.setText("$P{REPORT_PARAMETERS_MAP}.get(\"" + connectionParameter + "\")");
                  connectionExpression.setValueClass(Connection.class);

                  jrSubreport.setConnectionExpression(connectionExpression);
               }
            }

         }
      }

      // Log the XML of the (transformed) report design:
      if (_log.isTraceEnabled()) {
         // The design is serialized back to JRXML only when trace logging is on, showing every
         // rewrite made above.
         _log.trace("JRXML for '" + jasperDesign.getName() + "' after all transforms:");
         _log.trace(JRXmlWriter.writeReport(jasperDesign, "UTF-8"));
      }
   }

   /**
    * Returns the appropriate exporter, according to the specified format
    */
   private JRExporter getExporter(String format) {

      // Upper-casing with a fixed locale makes matching case-insensitive and independent of the
      // default locale, e.g. "pdf" becomes "PDF".
      format = format.toUpperCase(Locale.ENGLISH);

      if (format.equals("PDF")) {
         return new JRPdfExporter();
      } else if (format.equals("XLS")) {
         return new JRXlsExporter();
      } else if (format.equals("CSV")) {
         return new JRCsvExporter();
      } else if (format.equals("XML")) {
         return new JRXmlExporter();
      } else if (format.equals("HTML")) {
         return new JRHtmlExporter();
      } else {
         // Unknown formats fail here, after the report has already been filled by generate.
         _log.fatal("Input error: unexpected format value.");
         throw new ReportingException("Unsupported output format '" + format + "'");
      }
   }

   /**
    * Retrieves the file extension, corresponding to the used exporter
    *
    * @param exporter
    *           {@link JRExporter} instance whose file extension is requested
    * @return the file extension, including the leading dot
    */
   private String getSuffix(JRExporter exporter) {

      // Mirrors getExporter; a new output format has to be added to both methods or doGenerateFile
      // fails when naming the file.
      if (exporter instanceof JRPdfExporter) {
         return ".pdf";
      } else if (exporter instanceof JRXlsExporter) {
         return ".xls";
      } else if (exporter instanceof JRCsvExporter) {
         return ".csv";
      } else if (exporter instanceof JRXmlExporter) {
         return ".xml";
      } else if (exporter instanceof JRHtmlExporter) {
         return ".html";
      } else {
         _log.fatal("Programming error: unexpected instance of JRExporter");
         throw new ReportingException("Unsupported exporter '" + exporter.getClass() + "'");
      }
   }
}
