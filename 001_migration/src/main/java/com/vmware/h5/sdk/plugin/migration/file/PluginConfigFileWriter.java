/*
 * Writes the converted plugin data and a conversion report. Construction truncates report.txt in
 * the output directory and prepares an XML transformer. After that, each log call appends one line
 * to the report. Errors and warnings are prefixed by their level, and XML elements are first
 * turned into text. Serializing the plugin data is delegated to PluginDataSerializer with the same
 * configuration.
 */
package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.serialize.PluginDataSerializer;
import com.vmware.vise.plugin.manifest.model.PluginData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * 
 * A Writer to write converted plugin data and report for the conversion.
 * Conversion report is written into report.txt.
 * 
 */
public class PluginConfigFileWriter {

   /**
    * Gives lines such as "[WARN] message".
    */
   private static final String SYSTEM_MESSAGE_FORMAT = "[%s] %s";

   private Configuration configuration;
   private File reportFile;
   private Transformer transformer;

   /**
    * The report file must be set before anything is logged, and the transformer must be ready
    * before any element is logged.
    */
   public PluginConfigFileWriter(Configuration configuration) {
      this.configuration = configuration;
      this.initializePaths();
      this.initializeTransformerForPrint();
   }

   /**
    * A new serializer is built per call from the configuration held here.
    */
   public void serializePluginData(final PluginData pluginData) {
      PluginDataSerializer pluginDataSerializer = new PluginDataSerializer(
         configuration);

      pluginDataSerializer.serialize(pluginData);
   }

   public void logError(final String message) {
      logMessage(String.format(SYSTEM_MESSAGE_FORMAT,
         "ERROR", message));
   }

   public void logWarning(final String message) {
      logMessage(String.format(SYSTEM_MESSAGE_FORMAT,
         "WARN", message));
   }

   public void logError(final Element element) {
      logError(getString(element));
   }

   public void logWarning(final Element element) {
      logWarning(getString(element));
   }

   public void logMessage(final Element element) {
      logMessage(getString(element));
   }

   /**
    * Opens the report in append mode for each message and closes it afterwards. Lines from earlier
    * calls are kept, and each message ends with a line break. Write errors are printed and not
    * passed on.
    */
   public void logMessage(final String message) {
      BufferedWriter bf = null;
      try {
         bf = new BufferedWriter(new FileWriter(reportFile, true));

         bf.write(message);
         bf.newLine();
      } catch (IOException e) {
         // TODO : throw exception
         e.printStackTrace();
      } finally {
         close(bf);
      }
   }

   /**
    * If transformation fails, the message is printed and whatever reached the writer is returned,
    * which may be an empty string.
    */
   private String getString(final Element element) {
      StringWriter writer = new CustomStringWriter();
      try {

         StreamResult streamResult = new StreamResult(writer);
         transformer.transform(new DOMSource(element), streamResult);
      } catch (TransformerException ex) {
         System.out.println(
            "Unable to transform xml element");
      }

      return writer.toString();
   }

   private void initializeTransformerForPrint() {
      try {
         TransformerFactory transformerFactory = TransformerFactory
            .newInstance();
         transformer = transformerFactory.newTransformer();
         // Omitting the declaration keeps each logged element to its markup alone, with no XML
         // header line.
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
            "yes");
      } catch (TransformerConfigurationException ex) {
         // The error is printed and the program exits with status 1, since element logging depends
         // on this transformer.
         System.out.println(String.format(
            "Unable to get xml transformer for transforming xml to string %s",
            ex.getMessage()));

         // Exit the program
         System.exit(1);
      }
   }

   private void close(final BufferedWriter bf) {
      try {
         if (bf != null) {
            bf.close();
         }
      } catch (IOException e) {
         System.out.println(
            String.format("Error closing file reader %s", e.getMessage()));
      }
   }

   private void initializePaths() {
      Path reportFilePath = Paths.get(configuration.getOutputDir(),
         "report.txt");

      reportFile = reportFilePath.toFile();

      emptyFile(reportFile);
   }

   /**
    * Opening a PrintWriter on the file creates it or truncates it to zero length, so each run
    * starts a fresh report. If the file can't be opened, for example when the output directory is
    * missing, the path is printed and construction continues.
    */
   private void emptyFile(final File file) {
      try {
         PrintWriter printWriter = new PrintWriter(file);
         printWriter.write("");
         printWriter.close();
      } catch (FileNotFoundException ex) {
         System.out.println(String.format(
            "Not able to write to the file - %s", file.getAbsolutePath()));
         // ignore exception
      }
   }
}
