package com.vmware.vise.reporting.service.data;

import com.vmware.vise.reporting.ReportDef;

/**
 * Represents the template definition as used by the used report "rendering" engine.
 * Each template has a globally unique Uri assigned to itself, a name and preview image.
 * So far templates designate top level objects cataloged by the system.
 *
 *
 */
public interface Template extends ReportDef, ReportingObject {
}
