package com.vmware.vise.reporting;

import java.util.Map;

/**
 * Changes a report definition before a report is created from it. A template names its
 * modifiers (classes with a public no-argument constructor) in the ReportModifier manifest
 * property.
 */
public interface ReportModifier {

   /**
    * @param reportDef
    *           the definition to change
    * @param parameters
    *           the parameters of the report being created
    * @return the changed definition
    */
   public ReportDef modify(ReportDef reportDef, Map<String, Object> parameters);
}
