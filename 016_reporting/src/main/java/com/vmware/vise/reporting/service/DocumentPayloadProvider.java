/*
 * Serves stored Document content: the Uri-based methods fetch the object from the injected
 * PersistencyService, check that it is a Document and hand it to the matching Document overload,
 * where getPayload returns the bytes from getOutput. setPersistencyService has to be called before
 * either Uri method.
 */
package com.vmware.vise.reporting.service;

import com.vmware.vise.core.model.service;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.reporting.service.data.Document;
import com.vmware.vise.reporting.service.data.Uri;
import com.vmware.vise.reporting.util.Logger;

import org.apache.commons.logging.Log;

@service
public class DocumentPayloadProvider {

   private PersistencyService _persistencyService;

   private Log log = Logger.getLog(DocumentPayloadProvider.class);

   public String getDownloadUrl(Document doc) {
      return null;
   }

   public String getDownloadUrl(Uri documentUri) {
      // getObject returns null for an unknown Uri, and null fails instanceof, so a missing object
      // and one of another type both end in the ReportingException below.
      Object obj = _persistencyService.getObject(documentUri);
      if (obj instanceof Document) {
         return getDownloadUrl((Document) obj);
      }
      else {
         log.error("The Uri passed is not pointing to a Document object");
         throw new ReportingException("The Uri passed does not point to a Document object");
      }

   }

   /**
    * Needs no persistency service; it only asks the Document for its output.
    */
   public byte[] getPayload(Document doc) {
      return doc.getOutput();
   }

   public byte[] getPayloadFromUri(Uri documentUri) {
      Object obj = _persistencyService.getObject(documentUri);
      if (obj instanceof Document) {
         return getPayload((Document) obj);
      }
      else {
         log.error("The Uri passed is not pointing to a Document object");
         throw new ReportingException("The Uri passed does not point to a Document object");
      }

   }

   private String format2Mime(String format) {
      if (format.toLowerCase().equals("pdf")) {
         return "application/pdf";
      }
      else if (format.toLowerCase().equals("xls")) {
         return "application/vnd.ms-excel";
      }
      else if (format.toLowerCase().equals("html")) {
         return "text/html";
      }
      else if (format.toLowerCase().equals("csv")) {
         return "text/plain";
      }
      else if (format.toLowerCase().equals("xml")) {
         return "text/plain";
      }
      else {
         log.error("MIME type for format:" + format + " is unknown");
         throw new ReportingException("MIME type for format:" + format + " is unknown");
      }

   }

   /**
    * Setter injection point; until it is called _persistencyService is null.
    */
   public void setPersistencyService(PersistencyService persistencyService) {
      this._persistencyService = persistencyService;
   }

}
