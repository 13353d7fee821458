// Stands in for the management server's (VC's) message catalogs: its localization manager's
// catalog list and the HTTP address each catalog file is fetched from. The catalogs of the VC
// stand-in's folder (system property vc.standin.dir) are the files catalogs/<locale>/<name>.vmsg
// there. As an HTTP client (named by the system property httpclient, which the client's
// HttpClientFactory reads) it answers GETs of https://<host>/catalogs/... for the hosts that
// have a VC file (executeMethod, which the catalog download calls) and hands every other
// request to the plain client.
package com.vmware.vim.vmomi.client.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.vim.LocalizationManager.MessageCatalog;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.SimpleHttpClient;

/**
 * The VC's catalogs and their HTTP file service.
 */
public final class InMemoryVcCatalogs implements HttpClient {

   private static final String FOLDER = "catalogs";

   private final HttpClient _plain = new SimpleHttpClient();

   /** The catalogs of the VC files' folder, one per file catalogs/&lt;locale&gt;/&lt;name&gt;.vmsg. */
   static MessageCatalog[] getCatalog(File vcDir) {
      List<MessageCatalog> catalogs = new ArrayList<MessageCatalog>();
      File[] locales = new File(vcDir, FOLDER).listFiles(File::isDirectory);
      if (locales == null) {
         return new MessageCatalog[0];
      }
      Arrays.sort(locales);
      for (File locale : locales) {
         File[] files = locale.listFiles((dir, name) -> name.endsWith(".vmsg"));
         Arrays.sort(files);
         for (File file : files) {
            MessageCatalog catalog = new MessageCatalog();
            catalog.locale = locale.getName();
            catalog.catalogName = file.getName().substring(0, file.getName().length() - ".vmsg".length());
            catalog.catalogUri = "/" + FOLDER + "/" + locale.getName() + "/" + file.getName();
            catalog.lastModified = Calendar.getInstance();
            catalog.lastModified.setTimeInMillis(file.lastModified());
            catalog.md5sum = md5(file);
            catalogs.add(catalog);
         }
      }
      return catalogs.toArray(new MessageCatalog[catalogs.size()]);
   }

   private static String md5(File file) {
      StringBuilder hex = new StringBuilder();
      try {
         for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
         }
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read the catalog " + file, e);
      }
      return hex.toString();
   }

   /** The catalog file of a URL of a VC host, or null when the URL is no such catalog's. */
   private static File catalogFile(String url) throws IOException {
      URI uri = URI.create(url);
      File dir = new File(System.getProperty(InMemoryVc.DIR_PROPERTY, "stubs/data/vc")).getAbsoluteFile();
      if (uri.getHost() == null || uri.getPath() == null || !new File(dir, uri.getHost() + ".json").isFile()
            || !uri.getPath().startsWith("/" + FOLDER + "/")) {
         return null;
      }
      File file = new File(dir, uri.getPath()).getCanonicalFile();
      if (!file.getPath().startsWith(new File(dir, FOLDER).getCanonicalPath() + File.separator)) {
         return null;
      }
      return file;
   }

   private byte[] get(String url) throws IOException {
      File file = catalogFile(url);
      if (file == null) {
         return null;
      }
      if (!file.isFile()) {
         throw new IOException("404 Not Found: " + url);
      }
      return Files.readAllBytes(file.toPath());
   }

   @Override
   public String executeMethod(String path, Map<String, String> params, Map<String, String> headers) {
      try {
         byte[] body = get(path);
         return body == null ? _plain.executeMethod(path, params, headers)
               : new String(body, StandardCharsets.UTF_8);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public byte[] executeMethodResponseAsBytes(String path, Map<String, String> params,
         Map<String, String> headers) {
      return _plain.executeMethodResponseAsBytes(path, params, headers);
   }

   @Override
   public InputStream executeMethodResponseAsStream(String path, Map<String, String> params,
         Map<String, String> headers) throws IOException {
      return executeMethodResponseAsStream(path, params, headers, null);
   }

   @Override
   public InputStream executeMethodResponseAsStream(String path, Map<String, String> params,
         Map<String, String> headers, Proxy proxy) throws IOException {
      return _plain.executeMethodResponseAsStream(path, params, headers, proxy);
   }

   @Override
   public boolean isSessionInitiated() {
      return _plain.isSessionInitiated();
   }

   @Override
   public int getStatusCode() {
      return _plain.getStatusCode();
   }

   @Override
   public Object getSSLSocketFactory() {
      return _plain.getSSLSocketFactory();
   }

   @Override
   public void setSSLSocketFactory(Object sslSocketFactory) {
      _plain.setSSLSocketFactory(sslSocketFactory);
   }

   @Override
   public Object getHostnameVerifier() {
      return _plain.getHostnameVerifier();
   }

   @Override
   public void setHostnameVerifier(Object hostNameVerifier) {
      _plain.setHostnameVerifier(hostNameVerifier);
   }

   @Override
   public void setSocketReadTimeout(Integer timeout) {
      _plain.setSocketReadTimeout(timeout);
   }

   @Override
   public void setSocketConnectionTimeout(Integer timeout) {
      _plain.setSocketConnectionTimeout(timeout);
   }
}
