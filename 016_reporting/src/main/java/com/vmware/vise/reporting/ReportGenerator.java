package com.vmware.vise.reporting;

import java.io.File;
import java.util.Map;

/**
 * Generates documents from report definitions through a reporting engine.
 */
public interface ReportGenerator {

   /**
    * Generates the document of the report.
    *
    * @param reportDef
    *           the report definition
    * @param parameters
    *           the report parameters; com_vmware_reporting_FORMAT names the output format
    * @return the generated file
    */
   public File generate(ReportDef reportDef, Map<String, Object> parameters);

   /**
    * @return the formats of report definitions the generator reads
    */
   public String[] getSupportedReportingFormats();
}
