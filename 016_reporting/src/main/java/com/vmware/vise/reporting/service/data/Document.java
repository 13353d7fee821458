/*
 * Exposes a generated document's source report Uri and output bytes.
 */
package com.vmware.vise.reporting.service.data;

public interface Document extends ReportingObject {
   public Uri getReport();
   public byte[] getOutput();
}
