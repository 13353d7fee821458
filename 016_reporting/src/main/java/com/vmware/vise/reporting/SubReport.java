/*
 * Presents a subreport held inside a master report definition as a ReportDef of its own. Its
 * definition is read from the master as the subreport name plus ".jrxml", and every other resource
 * lookup is delegated to the master, so images and nested subreports resolve against the master's
 * resources. Manifest and UI requests throw, so an instance works for transform's recursion but
 * cannot be passed to generate, which reads the manifest.
 */
package com.vmware.vise.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SubReport implements ReportDef {

   private static final long serialVersionUID = 1L;

   private String _name;

   private ReportDef _master;

   /**
    * The probe opens and closes the definition stream; only an exception trips the assertion, a
    * null stream passes, and with assertions disabled the object is built regardless.
    */
   public SubReport(ReportDef master, String name) {
      // verify that a subreport with the given name exists
      try {
         InputStream definition = master.getResource(name + ".jrxml");
         if (definition != null) {
            definition.close();
         }
      } catch (Exception e) {
         assert (false) : "The subreport definition '" + name + ".jrxml' is not contained";
      }
      this._master = master;
      this._name = name;
   }

   @Override
   public Properties getManifest() {
      throw new ReportingException("Subreports don't support dedicated Manifest files");
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public InputStream getReportDefinition() {
      try {
         // Each call opens a fresh stream from the master; an IOException is rethrown as
         // ReportingException carrying only its message.
         return _master.getResource(_name + ".jrxml");
      } catch (IOException e) {
         throw new ReportingException("Could not find subreport resource: " + e.getMessage());
      }
   }

   @Override
   public InputStream getResource(String name) throws IOException {
      return _master.getResource(name);
   }

   @Override
   public String[] getResourceNames() {
      return _master.getResourceNames();
   }

   @Override
   public InputStream getUIDefinition() {
      throw new ReportingException("Subreports don't support (yet?) an own UI");
   }

}
