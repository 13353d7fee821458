/*
 * Stands in for the inventory service (a server of the management server that answers XQuery
 * over its inventory documents): a plain in-process server that evaluates the posted query with
 * the XQuery engine Saxon-HE over one XML document per service host, read from the folder named
 * by the system property "inventory.standin.dir" (default stubs/data/inventory):
 * "<host>.xml" serves the service URLs of that host. It adds the functions that the generated
 * queries call and the engine lacks (XhiveFunctions) and an empty "tagging" module, and answers
 * with an HTTP status as the service would.
 */
package com.vmware.vim.query.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmNode;

/**
 * The inventory service of one host, with its document.
 */
public final class InventoryService {

   /** The namespace that the queries use for the service's own functions and options. */
   static final String XHIVE_NS = "urn:xhive";

   private static final String TAGGING_NS = "urn:vmware:queryservice:tagging";

   private static final Map<File, InventoryService> SERVICES =
         new ConcurrentHashMap<File, InventoryService>();

   private final Processor _processor;
   private final XdmNode _document;

   /** The answer to one query: an HTTP status, with the XML answer or an error message. */
   public static final class Answer {
      public final int status;
      public final byte[] body;
      public final String message;

      Answer(int status, byte[] body, String message) {
         this.status = status;
         this.body = body;
         this.message = message;
      }
   }

   private InventoryService(File document) throws SaxonApiException {
      _processor = new Processor(false);
      XhiveFunctions.register(_processor);
      _document = _processor.newDocumentBuilder().build(document);
   }

   /**
    * Gives the service that answers at the URI, or null when no document is there for its host.
    */
   public static InventoryService find(URI serviceUri) {
      String host = serviceUri == null ? null : serviceUri.getHost();
      if (host == null) {
         return null;
      }
      File file = new File(System.getProperty("inventory.standin.dir", "stubs/data/inventory"),
            host + ".xml");
      if (!file.isFile()) {
         return null;
      }
      return SERVICES.computeIfAbsent(file.getAbsoluteFile(), f -> {
         try {
            return new InventoryService(f);
         } catch (SaxonApiException e) {
            throw new IllegalStateException("Cannot read the inventory document " + f, e);
         }
      });
   }

   /**
    * Runs a query over the document. A query that does not compile gives 400 (501 when it calls
    * a function that is not offered), one that fails while it runs 500, a call without a login
    * token 401.
    */
   public Answer query(String query, String token) {
      if (token == null || token.isEmpty()) {
         return new Answer(HttpURLConnection.HTTP_UNAUTHORIZED, null, "Not logged in");
      }
      XQueryEvaluator evaluator;
      try {
         XQueryCompiler compiler = _processor.newXQueryCompiler();
         compiler.declareNamespace("xhive", XHIVE_NS);
         compiler.setModuleURIResolver((uri, base, locations) -> TAGGING_NS.equals(uri)
               ? new StreamSource[] { new StreamSource(new StringReader(
                     "module namespace tagging = '" + TAGGING_NS + "';"), uri) }
               : null);
         evaluator = compiler.compile(query).load();
      } catch (SaxonApiException e) {
         boolean unknownFunction = e.getErrorCode() != null
               && "XPST0017".equals(e.getErrorCode().getLocalName());
         return new Answer(unknownFunction ? HttpURLConnection.HTTP_NOT_IMPLEMENTED
               : HttpURLConnection.HTTP_BAD_REQUEST, null, e.getMessage());
      }
      try {
         evaluator.setContextItem(_document);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         Serializer serializer = _processor.newSerializer(out);
         serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
         evaluator.run(serializer);
         return new Answer(HttpURLConnection.HTTP_OK, out.toByteArray(), "OK");
      } catch (SaxonApiException e) {
         return new Answer(HttpURLConnection.HTTP_INTERNAL_ERROR, null, e.getMessage());
      }
   }
}
