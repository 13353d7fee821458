// Stands in for the management server (VC): the datastore browsers (HostDatastoreBrowser) of its
// datastores, whose searches end at once in a task that holds their result, and the HTTP access to
// datastore files that takes uploads (https://<loopback host>:<port>/folder/<path>?dcPath=
// <datacenter>&dsName=<datastore>; port: system property vc.standin.https.port, default a free
// one), over the "files" section of the VC's data file; uploaded files are kept in memory.
package com.vmware.vim.vmomi.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FloppyImageInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FloppyImageQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FolderInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FolderQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.IsoImageInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.IsoImageQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.Query;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.TemplateVmConfigInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.TemplateVmConfigQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmLogInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmLogQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmNvramInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmNvramQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmSnapshotInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmSnapshotQuery;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * The datastores' files of one VC file, a path that ends with "/" being a folder:
 *
 * <pre>
 * "files": {"Datastore:datastore-11": {"web01/": {"modified": "2024-05-02T10:15:00Z"},
 *    "web01/web01.vmdk": {"size": 612, "modified": "...", "capacityKb": 10485760, "thin": true}}}
 * </pre>
 *
 * A datastore's "browser" names its browser, whose "datastore" lists the datastores it searches.
 * A file's kind follows its name: .vmdk a disk (unless an extent of one, -flat, -delta or -sNNN,
 * which is listed with the disk instead of on its own when disks are asked for), .iso, .flp,
 * .vmx, .vmtx, .log, .nvram, .vmsn. A search lists the entries that one of the spec's queries asks
 * for (the plain query: any file) and whose name matches one of its patterns. The file access
 * takes PUT and POST from a session of a VC of the process (cookie vmware_soap_session); the VC
 * settings VirtualCenter.FQDN and WebService.Ports.https give its address.
 */
final class InMemoryVcDatastores {
   private static final String FQDN = "VirtualCenter.FQDN";
   private static final String HTTPS_PORT = "WebService.Ports.https";
   private static final String PORT_PROPERTY = "vc.standin.https.port";
   private static final Pattern PATH = Pattern.compile("\\[([^\\]]+)\\]\\s*(.*?)/*");
   private static final Pattern EXTENT = Pattern.compile("(?i).*-(flat|delta|s\\d{3})\\.vmdk");
   /** Extension (or "/" for a folder) to the query that asks for such files and their info. */
   private static final Map<String, Class<?>[]> KINDS = new HashMap<String, Class<?>[]>();
   private static final List<InMemoryVcDatastores> VCS = new CopyOnWriteArrayList<InMemoryVcDatastores>();
   private static final AtomicInteger TASKS = new AtomicInteger(1000);
   private static HttpsServer _server;

   static {
      KINDS.put("/", new Class<?>[] {FolderQuery.class, FolderInfo.class});
      KINDS.put("vmdk", new Class<?>[] {VmDiskQuery.class, VmDiskInfo.class});
      KINDS.put("iso", new Class<?>[] {IsoImageQuery.class, IsoImageInfo.class});
      KINDS.put("flp", new Class<?>[] {FloppyImageQuery.class, FloppyImageInfo.class});
      KINDS.put("vmx", new Class<?>[] {VmConfigQuery.class, VmConfigInfo.class});
      KINDS.put("vmtx", new Class<?>[] {TemplateVmConfigQuery.class, TemplateVmConfigInfo.class});
      KINDS.put("log", new Class<?>[] {VmLogQuery.class, VmLogInfo.class});
      KINDS.put("nvram", new Class<?>[] {VmNvramQuery.class, VmNvramInfo.class});
      KINDS.put("vmsn", new Class<?>[] {VmSnapshotQuery.class, VmSnapshotInfo.class});
   }

   private final JsonObject _objects;
   private final String _rootFolder;
   private final String _guid;
   private final Predicate<String> _sessions;
   /** Datastore key to path to entry. */
   private final Map<String, Map<String, JsonObject>> _files =
         new ConcurrentHashMap<String, Map<String, JsonObject>>();
   private final Map<String, TaskInfo> _tasks = new ConcurrentHashMap<String, TaskInfo>();

   InMemoryVcDatastores(JsonObject data, String guid, Predicate<String> sessions) {
      _objects = data.getAsJsonObject("objects");
      _rootFolder = data.get("rootFolder").getAsString().substring(1);
      _guid = guid;
      _sessions = sessions;
      JsonObject files = data.has("files") ? data.getAsJsonObject("files") : new JsonObject();
      for (Map.Entry<String, JsonElement> datastore : files.entrySet()) {
         Map<String, JsonObject> entries = files(datastore.getKey());
         for (Map.Entry<String, JsonElement> e : datastore.getValue().getAsJsonObject().entrySet()) {
            entries.put(e.getKey(), e.getValue().getAsJsonObject());
         }
      }
      VCS.add(this);
   }

   /** Whether the key names a task of the searches. */
   boolean has(String key) {
      return _tasks.containsKey(key);
   }

   /** A property of a task of the searches: its info. */
   Object property(String key, String name) {
      return "info".equals(name) ? _tasks.get(key) : null;
   }

   /**
    * The file options of the VC, with the host name and port of the file access when the name
    * asks for one of them (the access starts then).
    */
   JsonObject options(JsonObject fileOptions, String name) {
      if (name == null || name.isEmpty() || !FQDN.startsWith(name) && !HTTPS_PORT.startsWith(name)) {
         return fileOptions;
      }
      JsonObject options = fileOptions.deepCopy();
      options.addProperty(FQDN, InetAddress.getLoopbackAddress().getHostName());
      options.addProperty(HTTPS_PORT, address().getPort());
      return options;
   }

   /**
    * Searches a folder "[datastore] path" of one of the browser's datastores, with its sub-folders
    * or not; the task has the SearchResults (an array of them with the sub-folders), or the fault.
    */
   ManagedObjectReference search(ManagedObjectReference browser, String datastorePath, SearchSpec spec,
         boolean subFolders) {
      TaskInfo info = new TaskInfo();
      info.key = "task-" + TASKS.incrementAndGet();
      info.task = new ManagedObjectReference("Task", info.key, _guid);
      info.name = subFolders ? "SearchDatastoreSubFolders_Task" : "SearchDatastore_Task";
      info.descriptionId = "HostDatastoreBrowser." + (subFolders ? "searchSubFolders" : "search");
      info.entity = browser;
      try {
         Matcher path = PATH.matcher(datastorePath == null ? "" : datastorePath.trim());
         String datastore = path.matches() ? datastore(browser, path.group(1)) : null;
         if (datastore == null
               || !path.group(2).isEmpty() && !files(datastore).containsKey(path.group(2) + "/")) {
            InvalidArgument fault = new InvalidArgument("No folder " + datastorePath
                  + " on the browser's datastores");
            fault.setInvalidProperty("datastorePath");
            throw fault;
         }
         List<SearchResults> results = new ArrayList<SearchResults>();
         results.add(results(datastore, path.group(1), path.group(2), spec));
         for (String entry : subFolders ? files(datastore).keySet() : Collections.<String>emptySet()) {
            if (entry.endsWith("/") && (path.group(2).isEmpty() || entry.startsWith(path.group(2) + "/"))) {
               results.add(results(datastore, path.group(1), entry.substring(0, entry.length() - 1), spec));
            }
         }
         info.result = subFolders ? results.toArray(new SearchResults[results.size()]) : results.get(0);
         info.state = TaskInfo.State.success;
      } catch (MethodFault fault) {
         info.error = fault;
         info.state = TaskInfo.State.error;
      }
      _tasks.put("Task:" + info.key, info);
      return info.task;
   }

   /** The entries of one folder ("" the datastore's top) that the spec asks for. */
   private SearchResults results(String datastore, String name, String folder, SearchSpec spec) {
      List<Query> queries = new ArrayList<Query>();
      for (Query query : spec.query == null ? new Query[] {new Query()} : spec.query) {
         queries.add(query);
      }
      List<Pattern> patterns = new ArrayList<Pattern>();
      for (String glob : spec.matchPattern == null ? new String[] {"*"} : spec.matchPattern) {
         patterns.add(Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
               Boolean.TRUE.equals(spec.searchCaseInsensitive) ? Pattern.CASE_INSENSITIVE : 0));
      }
      boolean disks = queries.stream().anyMatch(q -> q.getClass() == VmDiskQuery.class);
      List<FileInfo> found = new ArrayList<FileInfo>();
      for (Map.Entry<String, JsonObject> e : files(datastore).entrySet()) {
         String path = e.getKey().endsWith("/") ? e.getKey().substring(0, e.getKey().length() - 1) : e.getKey();
         String leaf = path.substring(path.lastIndexOf('/') + 1);
         if (!path.substring(0, Math.max(path.lastIndexOf('/'), 0)).equals(folder)
               || disks && EXTENT.matcher(leaf).matches()
               || patterns.stream().noneMatch(p -> p.matcher(leaf).matches())) {
            continue;
         }
         FileInfo info = info(datastore, folder, leaf, e.getValue(), e.getKey().endsWith("/"), queries,
               spec.details);
         if (info != null) {
            found.add(info);
         }
      }
      if (Boolean.TRUE.equals(spec.sortFoldersFirst)) {
         found.sort(Comparator.comparing(f -> !(f instanceof FolderInfo)));
      }
      SearchResults results = new SearchResults();
      results.datastore = new ManagedObjectReference("Datastore",
            datastore.substring(datastore.indexOf(':') + 1), _guid);
      results.folderPath = "[" + name + "]" + (folder.isEmpty() ? "" : " " + folder);
      results.file = found.toArray(new FileInfo[found.size()]);
      return results;
   }

   /**
    * The info of the entry's kind if a query asks for that kind, else a plain one for a file if
    * the plain query is asked, else null.
    */
   private FileInfo info(String datastore, String folder, String leaf, JsonObject entry, boolean isFolder,
         List<Query> queries, FileInfo.Details details) {
      String extension = leaf.contains(".") ? leaf.substring(leaf.lastIndexOf('.') + 1).toLowerCase() : "";
      Class<?>[] kind = KINDS.get(isFolder ? "/" : EXTENT.matcher(leaf).matches() ? "" : extension);
      Query query = null;
      for (Query q : queries) {
         if (kind != null && q.getClass() == kind[0]
               || q.getClass() == Query.class && !isFolder && query == null) {
            query = q;
         }
      }
      if (query == null) {
         return null;
      }
      FileInfo info;
      try {
         info = query.getClass() == Query.class ? new FileInfo()
               : (FileInfo) kind[1].getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      info.path = leaf;
      if (details != null && details.fileSize && entry.has("size")) {
         info.fileSize = entry.get("size").getAsLong();
      }
      if (details != null && details.modification && entry.has("modified")) {
         info.modification = GregorianCalendar.from(ZonedDateTime.parse(entry.get("modified").getAsString()));
      }
      VmDiskQuery.Details disk = query instanceof VmDiskQuery ? ((VmDiskQuery) query).details : null;
      if (disk != null) {
         VmDiskInfo diskInfo = (VmDiskInfo) info;
         diskInfo.capacityKb = disk.capacityKb && entry.has("capacityKb")
               ? entry.get("capacityKb").getAsLong() : null;
         diskInfo.thin = Boolean.TRUE.equals(disk.thin) && entry.has("thin")
               ? entry.get("thin").getAsBoolean() : null;
         if (Boolean.TRUE.equals(disk.diskExtents)) {
            List<String> extents = new ArrayList<String>();
            String prefix = (folder.isEmpty() ? "" : folder + "/")
                  + leaf.substring(0, leaf.length() - ".vmdk".length()) + "-";
            for (String path : files(datastore).keySet()) {
               if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0
                     && EXTENT.matcher(path).matches()) {
                  extents.add("[" + string(datastore, "name") + "] " + path);
               }
            }
            diskInfo.diskExtents = extents.toArray(new String[extents.size()]);
         }
      }
      return info;
   }

   /** The datastore of the browser that has the name, or null. */
   private String datastore(ManagedObjectReference browser, String name) {
      JsonObject object = _objects.getAsJsonObject(browser.getType() + ":" + browser.getValue());
      for (JsonElement datastore : object == null || !object.has("datastore") ? new JsonArray()
            : object.getAsJsonArray("datastore")) {
         String key = datastore.getAsString().substring(1);
         if (name.equals(string(key, "name"))) {
            return key;
         }
      }
      return null;
   }

   /** Stores an upload to a datastore of the datacenter at the inventory path; the HTTP status. */
   private int store(String dcPath, String dsName, String path, long size) {
      for (String key : _objects.keySet()) {
         String datacenter = key.startsWith("Datastore:") && string(key, "name").equals(dsName) ? key : null;
         while (datacenter != null && !datacenter.startsWith("Datacenter:")) {
            datacenter = string(datacenter, "parent");
         }
         if (datacenter == null || !inventoryPath(datacenter).equals(dcPath)) {
            continue;
         }
         String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
         if (path.isEmpty() || path.endsWith("/")
               || !parent.isEmpty() && !files(key).containsKey(parent + "/")) {
            return 404;
         }
         JsonObject entry = new JsonObject();
         entry.addProperty("size", size);
         entry.addProperty("modified", Instant.now().toString());
         return files(key).put(path, entry) == null ? 201 : 200;
      }
      return 404;
   }

   /** The names from below the root folder to the entity, joined by "/". */
   private String inventoryPath(String key) {
      String parent = string(key, "parent");
      return parent == null || parent.equals(_rootFolder) ? string(key, "name")
            : inventoryPath(parent) + "/" + string(key, "name");
   }

   /** A text member of an object ("@Type:id" given as "Type:id"), or null. */
   private String string(String key, String member) {
      JsonObject object = _objects.getAsJsonObject(key);
      String value = object == null || !object.has(member) ? null : object.get(member).getAsString();
      return value != null && value.startsWith("@") ? value.substring(1) : value;
   }

   private Map<String, JsonObject> files(String datastore) {
      return _files.computeIfAbsent(datastore, k -> new ConcurrentSkipListMap<String, JsonObject>());
   }

   /** The address of the file access, started at the first call with the machine certificate. */
   private static synchronized InetSocketAddress address() {
      if (_server == null) {
         try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                  Integer.getInteger(PORT_PROPERTY, 0)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(machineSsl()));
            server.createContext("/folder/", InMemoryVcDatastores::upload);
            // started from a daemon thread, whose daemon state its dispatcher thread takes
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            _server = server;
         } catch (Exception e) {
            throw new IllegalStateException("Cannot start the datastore file access", e);
         }
      }
      return _server.getAddress();
   }

   /** TLS with the key and chain of the machine's store MACHINE_SSL_CERT. */
   private static SSLContext machineSsl() throws Exception {
      VMwareEndpointCertificateStore store =
            VecsStoreFactory.getVecsStoreFactoryViaIPC().getVecsStore("MACHINE_SSL_CERT");
      store.openStore();
      try {
         for (VecsEntry entry : Collections.list(store.enumerateEntries(VecsEntryInfoLevel.INFO_LEVEL_2))) {
            Key key = store.getKeyByAlias(entry.getAlias(), null);
            if (key != null) {
               char[] password = "machine".toCharArray();
               KeyStore keys = KeyStore.getInstance("PKCS12");
               keys.load(null, null);
               keys.setKeyEntry("machine", key, password, entry.getCertificateChain());
               KeyManagerFactory factory =
                     KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
               factory.init(keys, password);
               SSLContext context = SSLContext.getInstance("TLS");
               context.init(factory.getKeyManagers(), null, null);
               return context;
            }
         }
      } finally {
         store.closeStore();
      }
      throw new IllegalStateException("The store MACHINE_SSL_CERT holds no key");
   }

   /** PUT or POST /folder/&lt;path&gt;?dcPath=&amp;dsName= stores the body as the file. */
   private static void upload(HttpExchange exchange) throws IOException {
      long size;
      try (InputStream in = exchange.getRequestBody()) {
         size = in.transferTo(java.io.OutputStream.nullOutputStream());
      }
      Map<String, String> query = new HashMap<String, String>();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
         int eq = pair.indexOf('=');
         query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
               eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      String session = null;
      String cookies = exchange.getRequestHeaders().getFirst("Cookie");
      for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
         if (cookie.trim().startsWith("vmware_soap_session=")) {
            session = cookie.trim().substring("vmware_soap_session=".length()).replace("\"", "");
         }
      }
      int status = "PUT".equals(exchange.getRequestMethod()) || "POST".equals(exchange.getRequestMethod())
            ? 401 : 405;
      for (InMemoryVcDatastores vc : VCS) {
         if (status == 401 && session != null && vc._sessions.test(session)) {
            status = vc.store(query.get("dcPath"), query.get("dsName"),
                  exchange.getRequestURI().getPath().substring("/folder/".length()), size);
         }
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
   }
}
