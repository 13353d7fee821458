package com.vmware.vise.reporting.service.data;

import com.vmware.vise.reporting.ReportDef;

/**
 * Represents the report definition as used by the report "rendering" engine.
 */
public interface Report extends ReportDef, ReportingObject {

   /**
    * Return an URI pointing to the published template on the required backend
    */
   public Uri getTemplate();
}
