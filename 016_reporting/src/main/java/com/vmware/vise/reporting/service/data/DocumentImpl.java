/*
 * Wraps a rendered output file as a Document that carries the report's params plus its own
 * metadata. The constructor either moves the file under a per-owner storage directory or reads its
 * bytes into memory; a static flag, read once from the "documents.filebased" system property at
 * class load, picks the mode for every instance. getOutput reads back from whichever place that
 * mode used. Almost every setter throws, so a document stays fixed after construction, and
 * equality and hashing follow its Uri.
 */
package com.vmware.vise.reporting.service.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.reporting.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@data(name = "Document")
public class DocumentImpl implements Document {

   private static final long serialVersionUID = 1L;

   private byte[] output;
   private String filename;
   private Uri uri;
   private Uri report;
   private HashMap<String, Object> params;
   /**
    * Starts as true, but the static block always overwrites it: the file mode is on only when the
    * property parses as true (case-insensitive), otherwise documents are held in memory.
    */
   private static boolean isFileBasedSystem = true;

   static {
      String fileBasedOption = System.getProperty("documents.filebased");
      isFileBasedSystem = fileBasedOption != null
                             && Boolean.parseBoolean(fileBasedOption);
   };

   public DocumentImpl() {
   }

   public DocumentImpl(Report report, File outputFile) {
      uri = Uri.create();
      this.report = report.getUri();
      // Copies the report's map, so entries added below do not show up in the report's own params.
      params = new HashMap<String, Object>(report.getParams());
      params.put(CREATION_DATE, new Date());
      params.put(REPORT_URI, report.getUri());
      params.put(OBJECT_TYPE, Document.class.getSimpleName());

      if (isFileBasedSystem) {
         // move the newly generated document into an appropriate location
         // using target directory layout driven by owner, name
         File outRoot = new File( System.getProperty("documents.userstorage") );
         // The owner param names the subdirectory; File rejects a null child name with a
         // NullPointerException.
         String owner = (String) report.get(OWNER);
         outRoot = new File(outRoot, owner);
         if (!outRoot.exists()) {
            outRoot.mkdirs();
         }
         // Example: FORMAT "pdf" and uri "abc" give "<userstorage>/<owner>/abc.pdf"; a missing
         // FORMAT param yields the suffix ".null".
         String newPostfix = "." + params.get("com_vmware_reporting_FORMAT");
         filename = new File(outRoot, uri.toString() + newPostfix).getPath();
         try {
            // Files.move also moves across file systems, where File.renameTo fails.
            Files.move(outputFile.toPath(), new File(filename).toPath());
         } catch (IOException e) {
            throw new ReportingException(e);
         }
      } else {
         // In memory mode the bytes are copied and the source file is left where it was.
         output = Utils.file2bytes(outputFile);
      }
   }

   public String getName() {
      // Returns whatever OBJECT_NAME came over from the report's params, or null if the report had
      // none.
      return (String) get(OBJECT_NAME);
   }

   public void setName(String name) {
      throw new RuntimeException("Operation not supported");
   }

   public byte[] getOutput() {
      if (isFileBasedSystem) {
         // Reads the file again on every call, so each caller gets a fresh array.
         File doc = new File(filename);
         return Utils.file2bytes(doc);

      } else {
         return output;
      }
   }

   public Uri getReport() {
      return report;
   }

   public void setReport(Uri report) {
      throw new ReportingException("Operation not supported");
   }

   public Uri getUri() {
      return uri;
   }

   public void setUri(Uri uri) {
      throw new ReportingException("Operation not supported");
   }

   public Object get(String key) {
      return params.get(key);
   }

   public Map<String, Object> getParams() {
      return params;
   }

   public void setParams(Map<String, Object> params) {
      throw new ReportingException("Operation not supported");
   }

   public byte[] getPreview() {
      // Documents don't have a preview
      throw new ReportingException("Operation not supported");
   }

   /**
    * Matches any Document implementation with an equal Uri, which keeps it consistent with
    * hashCode below.
    */
   public boolean equals(Object obj) {
      if ( obj instanceof Document ) {
         Document doc = (Document) obj;
         return doc.getUri().equals( getUri() );
      }
      return false;
   }

   public int hashCode() {
      return getUri() == null ? 0 : getUri().hashCode();
   }
}
