/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): sends the query text with an HTTP POST to the service URL and
 * hands back the XML answer. The options go along as request headers named
 * "X-Query-Option-<name>"; HTTP statuses map to the library's exceptions. A service URL whose
 * host the inventory-service stand-in serves (com.vmware.vim.query.server) is answered in process.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.NotImplementedException;
import com.vmware.vim.query.client.exception.ServiceUnavailableException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.server.InventoryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class QueryDispatcherImpl implements QueryDispatcher {

   /** Options that the library's own callers set, by name. */
   public enum InternalOption {
      SYNC_PROVIDER,
      PROVIDERS_TO_SYNC,
      TIMEOUT
   }

   static final String OPTION_HEADER_PREFIX = "X-Query-Option-";

   private final URI _serviceUri;
   private final ClientImpl _client;

   QueryDispatcherImpl(URI serviceUri, ClientImpl client) {
      _serviceUri = serviceUri;
      _client = client;
   }

   @Override
   public Response query(String query, Map<String, Object> options) throws ClientException {
      if (query == null) {
         throw new ValidationException("The query is required");
      }
      _client.checkLoggedIn();
      InventoryService local = InventoryService.find(_serviceUri);
      if (local != null) {
         InventoryService.Answer answer = local.query(query, _client.getTokenId());
         return answer(answer.status, answer.message + " from " + _serviceUri,
               answer.body == null ? null : new ByteArrayInputStream(answer.body));
      }
      HttpURLConnection connection;
      try {
         connection = (HttpURLConnection) _serviceUri.toURL().openConnection();
      } catch (IOException e) {
         throw new ClientException("Cannot connect to " + _serviceUri, e);
      }
      try {
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setConnectTimeout(_client.getTimeoutMs());
         connection.setReadTimeout(_client.getTimeoutMs());
         connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
         connection.setRequestProperty("Authorization", "SAML " + _client.getTokenId());
         if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
               Object value = option.getValue();
               connection.setRequestProperty(OPTION_HEADER_PREFIX + option.getKey(),
                     value instanceof Object[] ? String.join(",",
                           Arrays.stream((Object[]) value).map(String::valueOf)
                                 .toArray(String[]::new))
                           : String.valueOf(value));
            }
         }
         try (OutputStream out = connection.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
         }
         int status = connection.getResponseCode();
         String message = status + " " + connection.getResponseMessage() + " from " + _serviceUri;
         return answer(status, message,
               status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null);
      } catch (IOException e) {
         throw new ClientException("Query to " + _serviceUri + " failed", e);
      }
   }

   private static Response answer(int status, String message, final InputStream stream)
         throws ClientException {
      switch (status) {
         case HttpURLConnection.HTTP_OK:
            return new Response() {
               @Override
               public InputStream getResponseStream() {
                  return stream;
               }
            };
         case HttpURLConnection.HTTP_BAD_REQUEST:
            throw new ValidationException(message);
         case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new UnauthenticatedException(message);
         case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            throw new NotImplementedException(message);
         case HttpURLConnection.HTTP_UNAVAILABLE:
            throw new ServiceUnavailableException(message);
         default:
            throw new ClientException(message);
      }
   }
}
