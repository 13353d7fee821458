/*
 * Proxies a browser file upload to a remote HTTPS location. handleRequest admits only POST and
 * PUT, then doRequest asks the configured resolvers for the destination URL. It opens an HTTPS
 * connection that trusts the certificates from the keystore service, attaches the vSphere session
 * cookie of the server named by the vcServerGuid parameter, and streams the request body through a
 * buffer. A 2xx remote status is answered with 200 and a fixed text, and any failure with 500 and
 * a message. The keystore service must be set before a request reaches the connection step.
 */
package com.vmware.vise.vim.http.transport;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.http.transport.urlResolver.IUploadUrlResolver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.HttpRequestHandler;

/**
 * Web based upload implementation for vSphere-based applications. Prepares the
 * URL, establishes connection to upload location, auth and initiates the
 * upload. The result is passed back as a response.
 *
 */
public class FileUploadRequestHandler implements HttpRequestHandler
{
   private static final Log _logger = LogFactory.getLog(FileUploadRequestHandler.class);

   private static final int ONE_MB = 1024 * 1024;

   private static final String VC_SERVICE_GUID_PARAM = "vcServerGuid";

   private static final String SESSION_COOKIE_NAME = "vmware_soap_session";

   /**
    * Compared case-sensitively against the request method string, so only the exact values POST
    * and PUT pass; the same method is then reused for the outgoing connection.
    */
   ImmutableList<String> supportedMethods =
      ImmutableList.of(HttpMethod.POST.toString(), HttpMethod.PUT.toString());

   private KeystoreService _keystoreService;
   private List<IUploadUrlResolver> _uploadUrlResolvers;


   /**
    * Sets keystore service with trusted certificates
    * @param keystoreService - implementation of {@link KeystoreService}
    */
   public void setKeystoreService(KeystoreService keystoreService)
   {
      _keystoreService = keystoreService;
   }

   /**
    * Sets a list of implementations of {@link IUploadUrlResolver}. For uploading files,
    * the HTTP Servlet request should contain the needed parameters for resolving the upload URL.
    * @param resolvers - URL resolvers
    */
   public void setUploadUrlResolvers(List<IUploadUrlResolver> resolvers)
   {
      _uploadUrlResolvers = resolvers;
   }

   // the size of the buffer used for file transfer
   private int _bufferSizeInBytes = ONE_MB;

   /**
    * Sets the length of the array allocated per request in doRequest; each read from the servlet
    * stream fills at most this many bytes before they are written and flushed.
    */
   public void setBufferSizeInBytes(int bufferSizeInBytes)
   {
      _bufferSizeInBytes = bufferSizeInBytes;
   }

   /**
    * perform request
    */
   @Override
   public void handleRequest(HttpServletRequest request,
         HttpServletResponse response) throws ServletException, IOException
   {
      String method = request.getMethod();

      // Any other method, such as GET, gets a 405 with a plain-text explanation and never reaches
      // a resolver.
      if (supportedMethods.contains(method)) {
         doRequest(request, response);
      }
      else {
         returnResponse(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
               method + " request method is not supported.");
      }
   }

   /**
    * Builds the factory from trust material only, so the remote server's certificate chain is
    * checked against the keystore service's certificates and no client key is presented.
    */
   private SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException
   {
      KeyStore keyStore = _keystoreService.getKeyStore();

      SSLContext sslcontext =
            SSLContexts.custom()
                  .loadTrustMaterial(keyStore)
                  .build();

      return sslcontext.getSocketFactory();

   }

   /**
    * Asks each resolver in list order and uses the first one whose canResolveUrl is true; later
    * resolvers are not consulted even if that one returns null. No resolvers, no match, or a null
    * result all end in a MalformedURLException naming the incoming request URL.
    */
   private URL resolveUrl(HttpServletRequest request) throws MalformedURLException
   {
      URL uploadUrl = null;
      boolean isResolved = false;

      // The do/while(false) acts as a block that the empty-list check can leave with break,
      // falling through to the single failure check below.
      do {

         if (_uploadUrlResolvers == null || _uploadUrlResolvers.size() <= 0) {
            break;
         }

         for (IUploadUrlResolver resolver : _uploadUrlResolvers) {
            isResolved = resolver.canResolveUrl(request);
            if (isResolved) {
               uploadUrl = resolver.resolveUrl(request);
               break;
            }
         }

      } while (false);

      if (!isResolved || uploadUrl == null)
         throw new MalformedURLException("The proxy URL cannot be resolved from URL: "
               + request.getRequestURL().toString());

      return uploadUrl;
   }

   protected void doRequest(HttpServletRequest httpRequest,
         HttpServletResponse httpResponse) throws IOException
   {
      URL destination;

      try {
         // IllegalArgumentException is caught too, so resolver argument errors also yield a 500
         // and no connection is opened.
         destination = resolveUrl(httpRequest);
      } catch (MalformedURLException | IllegalArgumentException e) {
         String message = "The URL is not correct: " + httpRequest.getRequestURL().toString();
         _logger.error(e);
         returnError(httpResponse, message);
         return;
      }

      HttpsURLConnection connection = null;

      try {
         String sessionCookie;

         String vcServerGuid = httpRequest.getParameter(VC_SERVICE_GUID_PARAM);
         // A missing or empty vcServerGuid throws IllegalArgumentException, which the catch below
         // reports as a connection failure.
         Preconditions.checkArgument(!StringUtil.isNullOrEmpty(vcServerGuid));

         // Because the connection exists before the cookie lookup, a failure in that lookup
         // reaches the catch with a non-null connection, which is then disconnected.
         connection = createConnection(destination, httpRequest, getSSLSocketFactory());

         sessionCookie = VimSessionUtil.getService(vcServerGuid).getConnectionInfo().getSessionCookie();

         // The remote side receives the vSphere session of that server as the cookie
         // vmware_soap_session=<value>.
         connection.setRequestProperty("Cookie", SESSION_COOKIE_NAME + "=" + sessionCookie);

      } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
         String message = "Failed to create connection to url: " + destination;
         if (connection != null) {
            connection.disconnect();
         }
         _logger.error(message, e);
         returnError(httpResponse, message);
         return;
      }

      // A fresh buffer per request keeps concurrent uploads from sharing data; with the default it
      // is 1,048,576 bytes.
      byte[] bytesIn = new byte[_bufferSizeInBytes];
      int read;

      // getOutputStream connects, so the headers and streaming mode set in createConnection must
      // already be in place; both streams are closed before the response code is read.
      try (ServletInputStream inputStream = httpRequest.getInputStream();
            OutputStream outputStream = connection.getOutputStream()) {
         // read returns -1 at the end of the body, which ends the loop; each chunk is flushed as
         // soon as it is written. For example, a 2.5 MB body with the default buffer needs at
         // least three reads.
         while ((read = inputStream.read(bytesIn)) > 0) {
            outputStream.write(bytesIn, 0, read);
            outputStream.flush();
         }

      } catch (IOException e) {
         String message = "Failed to transfer data to url: " + destination;
         connection.disconnect();
         _logger.error(message, e);
         returnError(httpResponse, message);
         return;
      }

      try {
         // getResponseCode waits for the remote reply. Any 2xx, such as 201, is reported to the
         // browser as 200 with a fixed text, while other codes become a 500 carrying the remote
         // reason phrase.
         int statusCode = connection.getResponseCode();
         if (statusCode >= 200 && statusCode < 300) {
            returnResponse(httpResponse, HttpServletResponse.SC_OK,
                  "File uploaded successfully.");
         } else {
            String responseMessage = connection.getResponseMessage();
            _logger.error(String.format("HTTP connection to url: %s failed with status code: %s and response message: %s",
                        destination, statusCode, responseMessage));
            returnError(httpResponse, responseMessage);
         }
      } catch (IOException e) {
         String message = "Failed to get response from url: " + destination;
         _logger.error(message, e);
         returnError(httpResponse, message);
         return;
      } finally {
         // Runs on every path out of this block, including the early return from the catch.
         connection.disconnect();
      }
   }

   /**
    * Every failure is reported as 500, whatever the remote status was.
    */
   private static void returnError(HttpServletResponse response,
         String message) throws IOException
   {
      returnResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            message);
   }

   /**
    * Status and content type are set before the writer is obtained; closing the writer ends the
    * response body, so this must be the last write for the response.
    */
   private static void returnResponse(HttpServletResponse response,
         int statusCode, String message) throws IOException
   {
      response.setStatus(statusCode);

      response.setContentType("text/plain");

      try (PrintWriter writer = response.getWriter()) {
         writer.print(message);
      }
   }

   /**
    * Mirrors the incoming method and Content-Type onto the outgoing connection. A known length,
    * e.g. a header of 2048, sets Content-Length 2048 and fixed-length mode, where exactly that
    * many bytes must then be written. Without a usable length the body is sent in chunks of up to
    * ONE_MB bytes. Either mode lets the body stream out instead of being held whole in memory.
    */
   private static HttpsURLConnection createConnection(URL url,
         HttpServletRequest request, SSLSocketFactory factory) throws IOException
   {
      HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
      connection.setSSLSocketFactory(factory);
      connection.setRequestMethod(request.getMethod());
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, request.getContentType());

      long contentLength = getContentLength(request);
      if (contentLength > -1) {
         connection.setRequestProperty(HttpHeaders.CONTENT_LENGTH, String.valueOf(contentLength));
         connection.setFixedLengthStreamingMode(contentLength);
      } else {
         connection.setChunkedStreamingMode(ONE_MB);
      }

      return connection;
   }

   /**
    * Returns -1 when the header is absent or not a number: getHeader returns null for a missing
    * header, and parseLong rejects null with NumberFormatException, just as it rejects text such
    * as abc.
    */
   private static long getContentLength(HttpServletRequest request)
   {
      String contentLengthHeader = request
            .getHeader(HttpHeaders.CONTENT_LENGTH);

      long contentLength = -1;

      try {
         contentLength = Long.parseLong(contentLengthHeader);
      } catch (NumberFormatException e) {
         // contentLength would be -1;
      }
      return contentLength;
   }
}
