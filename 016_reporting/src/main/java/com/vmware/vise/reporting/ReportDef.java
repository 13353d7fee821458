package com.vmware.vise.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * A report definition: its manifest, the report design and the resources the design uses
 * (images, subreports, localized property files).
 */
public interface ReportDef extends Serializable {

   /**
    * @return the manifest properties (for example DataSource, REPORTING_DEFINITION_FORMAT,
    *         BundleName)
    */
   public Properties getManifest();

   /**
    * @return the name of the report
    */
   public String getName();

   /**
    * @return the content of the report design
    */
   public InputStream getReportDefinition();

   /**
    * @return the content of the named resource
    * @throws IOException if there is no such resource or it cannot be read
    */
   public InputStream getResource(String name) throws IOException;

   /**
    * @return the names of the resources of the report
    */
   public String[] getResourceNames();

   /**
    * @return the content of the definition of the report's user interface
    */
   public InputStream getUIDefinition();
}
