// Stands in for the management server (VC) behind the client binding: a plain in-process server
// that answers the calls the project makes, computed from its data file <dir>/<host>.json (dir:
// system property vc.standin.dir, default stubs/data/vc).
package com.vmware.vim.vmomi.client.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * One VC of the data folder, found by the host of a client's address https://&lt;host&gt;/sdk. Its
 * file holds "about" (the AboutInfo fields, instanceUuid included), "users" (name@domain to
 * password), "locales", "options" (key to value), "rootFolder", optional "endpoints" (more
 * ServiceEndpoints, listed after the VCs of the folder) and "objects": "Type:id" to the object's
 * properties, where "@Type:id" is a reference and a fault (a task's info.error) is {"message",
 * "faultMessage": [{"key", "message"}], "faultCause": fault}. Every file of the folder is a
 * linked VC. A time is ISO 8601 text. Sessions are kept per client; tickets are shared by the
 * VCs of the process. The authorization and extension managers, and the effective role of the
 * session's user on an object, come from {@link InMemoryVcManagers}; the recent tasks, events,
 * triggered alarms and configuration issues from {@link InMemoryVcMonitor}; the datastore
 * browsers, their search tasks and the file access from {@link InMemoryVcDatastores}.
 */
public final class InMemoryVc implements LocalServers.Server {

   /** System property naming the folder of the VC files. */
   public static final String DIR_PROPERTY = "vc.standin.dir";

   /** Finds the VC of an address https://&lt;host&gt;/sdk that has a file. */
   static final LocalServers.Locator LOCATOR = new LocalServers.Locator() {
      @Override
      public LocalServers.Server find(URI uri) {
         return "/sdk".equals(uri.getPath()) && uri.getHost() != null ? forHost(uri.getHost()) : null;
      }
   };

   private static final Map<String, InMemoryVc> VCS = new ConcurrentHashMap<String, InMemoryVc>();
   /** Ticket to {user, guid of the VC it logs in to, kind}. */
   private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<String, String[]>();

   private final File _dir;
   private final String _guid;
   private final JsonObject _data;
   private final JsonObject _objects;
   private final Gson _gson;
   private final InMemoryVcManagers _managers;
   private final InMemoryVcMonitor _monitor;
   private final InMemoryVcDatastores _datastores;
   private final Map<String, UserSession> _sessions = new ConcurrentHashMap<String, UserSession>();
   private final Map<String, Deque<ObjectContent[]>> _pages =
         new ConcurrentHashMap<String, Deque<ObjectContent[]>>();

   private static InMemoryVc forHost(String host) {
      File file = new File(System.getProperty(DIR_PROPERTY, "stubs/data/vc"), host + ".json")
            .getAbsoluteFile();
      if (!file.isFile()) {
         return null;
      }
      InMemoryVc vc = VCS.get(file.getPath());
      if (vc == null) {
         vc = new InMemoryVc(file);
         VCS.put(file.getPath(), vc);
      }
      return vc;
   }

   private InMemoryVc(File file) {
      _dir = file.getParentFile();
      try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
         _data = JsonParser.parseReader(in).getAsJsonObject();
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read the VC file " + file, e);
      }
      _guid = _data.getAsJsonObject("about").get("instanceUuid").getAsString();
      _objects = _data.getAsJsonObject("objects");
      _managers = new InMemoryVcManagers(_data, _guid);
      _datastores = new InMemoryVcDatastores(_data, _guid, _sessions::containsKey);
      _gson = new GsonBuilder().registerTypeAdapter(ManagedObjectReference.class,
            (JsonDeserializer<ManagedObjectReference>) (json, type, context) -> ref(json.getAsString()))
            .registerTypeAdapter(MethodFault.class,
            (JsonDeserializer<MethodFault>) (json, type, context) -> fault(json.getAsJsonObject()))
            .registerTypeAdapter(Calendar.class, (JsonDeserializer<Calendar>) (json, type, context) ->
            javax.xml.bind.DatatypeConverter.parseDateTime(json.getAsString()))
            .create();
      _monitor = new InMemoryVcMonitor(_data, _gson);
   }

   @Override
   public Object call(LocalClient client, ManagedObjectReference mor, Method method, Object[] args,
         RequestContext context) {
      switch (method.getName()) {
         case "retrieveContent":
            return retrieveContent();
         case "getMessageLocaleList":
            return getMessageLocaleList();
         case "retrieveInternalContent":
            return retrieveInternalContent();
         case "queryServiceEndpointList":
            return queryServiceEndpointList();
         case "login":
            return login(client, (String) args[0], (String) args[1], (String) args[2]);
         case "loginByToken":
            return loginByToken(client, context, (String) args[0]);
         case "cloneSession":
            return loginByTicket(client, (String) args[0], "clone");
         case "loginBySessionTicket":
            return loginByTicket(client, (String) args[0], "session");
         case "getContent":
            return retrieveContent();
         default:
            break;
      }
      UserSession session = session(client);
      switch (method.getName()) {
         case "acquireCloneTicket":
            return ticket(session, _guid, "clone");
         case "acquireSessionTicket":
            return ticket(session, (String) args[0], "session");
         case "logout":
            return logout(client);
         case "queryView":
            return queryView((String) args[0]);
         case "getFilter":
            return new ManagedObjectReference[0];
         case "retrievePropertiesEx":
            return retrievePropertiesEx((FilterSpec[]) args[0], (RetrieveOptions) args[1],
                  session.userName);
         case "continueRetrievePropertiesEx":
            return continueRetrievePropertiesEx((String) args[0]);
         case "getPrivilegeList":
            return _managers.getPrivilegeList();
         case "getRoleList":
            return _managers.getRoleList();
         case "retrieveEntityPermissions":
            return _managers.retrieveEntityPermissions((ManagedObjectReference) args[0],
                  (Boolean) args[1]);
         case "getExtensionList":
            return _managers.getExtensionList();
         case "findExtension":
            return _managers.findExtension((String) args[0]);
         case "retrieveUserGroups":
            return retrieveUserGroups((String) args[0], (String) args[1], (Boolean) args[4],
                  (Boolean) args[5]);
         case "getRecentTask":
         case "queryEvents":
         case "postEvent":
         case "getTriggeredAlarmState":
         case "getConfigIssue":
         case "getDescription":
         case "getInfo":
            return _monitor.call(mor, method.getName(), args);
         case "getCatalog":
            return InMemoryVcCatalogs.getCatalog(_dir);
         case "searchDatastore":
         case "searchDatastoreSubFolders":
            return _datastores.search(mor, (String) args[0], (SearchSpec) args[1],
                  "searchDatastoreSubFolders".equals(method.getName()));
         case "currentTime":
            return InMemoryVcSessions.currentTime(session);
         case "retrieveRolePermissions":
            return _managers.retrieveRolePermissions((Integer) args[0]);
         case "removeEntityPermission":
            _managers.removeEntityPermission((ManagedObjectReference) args[0], (String) args[1],
                  (Boolean) args[2], session.userName);
            return null;
         case "setEntityPermissions":
            _managers.setEntityPermissions((ManagedObjectReference) args[0],
                  (com.vmware.vim.binding.vim.AuthorizationManager.Permission[]) args[1], session.userName);
            return null;
         default:
            throw new NotSupported(mor.getType() + "." + method.getName()
                  + " is not offered by this server");
      }
   }

   private ServiceInstanceContent retrieveContent() {
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.about = _gson.fromJson(_data.get("about"), AboutInfo.class);
      content.rootFolder = ref(_data.get("rootFolder").getAsString());
      content.propertyCollector = ref("PropertyCollector:propertyCollector");
      content.sessionManager = ref("SessionManager:SessionManager");
      content.setting = ref("OptionManager:VpxSettings");
      content.authorizationManager = ref("AuthorizationManager:AuthorizationManager");
      content.extensionManager = ref("ExtensionManager:ExtensionManager");
      content.userDirectory = ref("UserDirectory:UserDirectory");
      content.taskManager = ref("TaskManager:TaskManager");
      content.eventManager = ref("EventManager:EventManager");
      content.localizationManager = ref("LocalizationManager:LocalizationManager");
      return content;
   }

   private String[] getMessageLocaleList() {
      return _gson.fromJson(_data.get("locales"), String[].class);
   }

   private com.vmware.vim.binding.vim.internal.ServiceInstanceContent retrieveInternalContent() {
      com.vmware.vim.binding.vim.internal.ServiceInstanceContent content =
            new com.vmware.vim.binding.vim.internal.ServiceInstanceContent();
      content.serviceDirectory = ref("ServiceDirectory:ServiceDirectory");
      return content;
   }

   /** The VCs of the folder (this one included), then the file's own endpoints. */
   private ServiceDirectory.ServiceEndpoint[] queryServiceEndpointList() {
      List<ServiceDirectory.ServiceEndpoint> endpoints = new ArrayList<ServiceDirectory.ServiceEndpoint>();
      File[] files = _dir.listFiles((dir, name) -> name.endsWith(".json"));
      Arrays.sort(files);
      for (File file : files) {
         String host = file.getName().substring(0, file.getName().length() - ".json".length());
         String guid = forHost(host)._guid;
         endpoints.add(new ServiceDirectory.ServiceEndpoint(guid, guid, host, null, "vimApi",
               "https://" + host + "/sdk", null, null));
      }
      if (_data.has("endpoints")) {
         endpoints.addAll(Arrays.asList(_gson.fromJson(_data.get("endpoints"),
               ServiceDirectory.ServiceEndpoint[].class)));
      }
      return endpoints.toArray(new ServiceDirectory.ServiceEndpoint[endpoints.size()]);
   }

   /** The user arrives as domain\\user; the file names users as user@domain. */
   private UserSession login(LocalClient client, String userName, String password, String locale) {
      String user = userName == null ? null : InMemoryVcManagers.principal(userName);
      JsonElement expected = user == null ? null : user(user);
      if (expected == null || !expected.getAsString().equals(password)) {
         throw new InvalidLogin("Cannot complete login due to an incorrect user name or password.");
      }
      return startSession(client, user, locale);
   }

   /** The user is the subject of the SAML token the request is signed with. */
   private UserSession loginByToken(LocalClient client, RequestContext context, String locale) {
      SamlToken token = context instanceof RequestContextImpl
            && ((RequestContextImpl) context).getSignInfo() != null
            ? ((RequestContextImpl) context).getSignInfo().getSamlToken() : null;
      Date now = new Date();
      if (token == null || token.getSubject() == null
            || token.getStartTime() != null && now.before(token.getStartTime())
            || token.getExpirationTime() != null && !now.before(token.getExpirationTime())) {
         throw new InvalidLogin("The request carries no valid token.");
      }
      String user = token.getSubject().getName() + "@" + token.getSubject().getDomain();
      if (user(user) == null) {
         throw new InvalidLogin("The user " + user + " is not known to this server.");
      }
      return startSession(client, user, locale);
   }

   /** A ticket logs in once, to the VC it was issued for. */
   private UserSession loginByTicket(LocalClient client, String ticket, String kind) {
      String[] issued = ticket == null ? null : TICKETS.remove(ticket);
      if (issued == null || !issued[1].equals(_guid) || !issued[2].equals(kind)) {
         throw new InvalidLogin("vim.fault.InvalidTicket");
      }
      return startSession(client, issued[0], null);
   }

   private String ticket(UserSession session, String guid, String kind) {
      String ticket = UUID.randomUUID().toString();
      TICKETS.put(ticket, new String[] {session.userName, String.valueOf(guid), kind});
      return ticket;
   }

   private Object logout(LocalClient client) {
      _sessions.remove(client.getBinding().getSession().getId());
      client.setSessionId(null);
      return null;
   }

   /** An exact key, or every key under a name that ends with a dot. */
   private OptionValue[] queryView(String name) {
      List<OptionValue> values = new ArrayList<OptionValue>();
      JsonObject options = _datastores.options(_data.has("options") ? _data.getAsJsonObject("options")
            : new JsonObject(), name);
      for (Map.Entry<String, JsonElement> e : options.entrySet()) {
         if (name == null || name.isEmpty() || e.getKey().equals(name)
               || name.endsWith(".") && e.getKey().startsWith(name)) {
            OptionValue value = new OptionValue();
            value.key = e.getKey();
            value.value = value(e.getValue(), null);
            values.add(value);
         }
      }
      if (values.isEmpty()) {
         InvalidName fault = new InvalidName("No option " + name);
         fault.setName(name);
         throw fault;
      }
      return values.toArray(new OptionValue[values.size()]);
   }

   /**
    * The users of the file (user@domain) in the domain, if one is given, whose name holds the
    * search string (ignoring case), or is it with exactMatch (domain\\user or user@domain); the
    * file holds no groups.
    */
   private UserSearchResult[] retrieveUserGroups(String domain, String search, boolean exactMatch,
         boolean findUsers) {
      List<UserSearchResult> found = new ArrayList<UserSearchResult>();
      String wanted = InMemoryVcManagers.principal(search == null ? "" : search.toLowerCase());
      for (String user : findUsers ? _data.getAsJsonObject("users").keySet()
            : Collections.<String>emptySet()) {
         String name = user.toLowerCase();
         if ((domain == null || domain.isEmpty() || name.endsWith("@" + domain.toLowerCase()))
               && (exactMatch ? name.equals(wanted) : name.contains(wanted))) {
            UserSearchResult result = new UserSearchResult();
            result.principal = user;
            result.fullName = user;
            found.add(result);
         }
      }
      return found.toArray(new UserSearchResult[found.size()]);
   }

   private RetrieveResult retrievePropertiesEx(FilterSpec[] specs, RetrieveOptions options,
         String user) {
      List<ObjectContent> found = new ArrayList<ObjectContent>();
      for (FilterSpec spec : specs) {
         Set<String> selected = new LinkedHashSet<String>();
         for (ObjectSpec objectSpec : spec.objectSet) {
            String key = objectSpec.obj.getType() + ":" + objectSpec.obj.getValue();
            if (!_objects.has(key) && !_datastores.has(key) || objectSpec.obj.getServerGuid() != null
                  && !_guid.equals(objectSpec.obj.getServerGuid())) {
               if (!Boolean.TRUE.equals(spec.reportMissingObjectsInResults)) {
                  throw new ManagedObjectNotFound(objectSpec.obj);
               }
               MissingProperty missing = new MissingProperty();
               missing.path = "";
               missing.fault = new ManagedObjectNotFound(objectSpec.obj);
               ObjectContent content = new ObjectContent();
               content.obj = objectSpec.obj;
               content.missingSet = new MissingProperty[] {missing};
               found.add(content);
               continue;
            }
            if (!Boolean.TRUE.equals(objectSpec.skip)) {
               selected.add(key);
            }
            Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
            collectNames(objectSpec.selectSet, named);
            traverse(key, objectSpec.selectSet, named, selected, new HashSet<String>());
         }
         for (String key : selected) {
            ObjectContent content = properties(key, spec.propSet, user);
            if (content != null) {
               found.add(content);
            }
         }
      }
      if (found.isEmpty()) {
         return null;
      }
      int max = options == null || options.maxObjects == null || options.maxObjects <= 0
            ? found.size() : options.maxObjects;
      Deque<ObjectContent[]> pages = new ArrayDeque<ObjectContent[]>();
      for (int i = 0; i < found.size(); i += max) {
         List<ObjectContent> page = found.subList(i, Math.min(i + max, found.size()));
         pages.add(page.toArray(new ObjectContent[page.size()]));
      }
      String token = UUID.randomUUID().toString();
      _pages.put(token, pages);
      return continueRetrievePropertiesEx(token);
   }

   private RetrieveResult continueRetrievePropertiesEx(String token) {
      Deque<ObjectContent[]> pages = token == null ? null : _pages.get(token);
      if (pages == null) {
         throw new InvalidArgument("No retrieval with the token " + token);
      }
      RetrieveResult result = new RetrieveResult();
      result.objects = pages.poll();
      if (pages.isEmpty()) {
         _pages.remove(token);
      } else {
         result.token = token;
      }
      return result;
   }

   private static void collectNames(SelectionSpec[] selectSet, Map<String, TraversalSpec> named) {
      for (SelectionSpec selection : selectSet == null ? new SelectionSpec[0] : selectSet) {
         if (selection instanceof TraversalSpec && !named.containsValue(selection)) {
            if (selection.name != null) {
               named.put(selection.name, (TraversalSpec) selection);
            }
            collectNames(((TraversalSpec) selection).selectSet, named);
         }
      }
   }

   /** Follows each traversal spec that applies to the object's type along its reference path. */
   private void traverse(String key, SelectionSpec[] selectSet, Map<String, TraversalSpec> named,
         Set<String> selected, Set<String> visited) {
      for (SelectionSpec selection : selectSet == null ? new SelectionSpec[0] : selectSet) {
         TraversalSpec spec = selection instanceof TraversalSpec ? (TraversalSpec) selection
               : named.get(selection.name);
         if (spec == null || !isA(type(key), spec.type.getName())
               || !visited.add(key + "|" + System.identityHashCode(spec))) {
            continue;
         }
         Object value = property(key, spec.path);
         for (Object target : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
            if (target instanceof ManagedObjectReference) {
               ManagedObjectReference ref = (ManagedObjectReference) target;
               String targetKey = ref.getType() + ":" + ref.getValue();
               if (_objects.has(targetKey)) {
                  if (!Boolean.TRUE.equals(spec.skip)) {
                     selected.add(targetKey);
                  }
                  traverse(targetKey, spec.selectSet, named, selected, visited);
               }
            }
         }
      }
   }

   /**
    * The requested properties of an object whose type a property spec names, else null; its
    * effectiveRole is that of the user.
    */
   private ObjectContent properties(String key, PropertySpec[] propSet, String user) {
      List<DynamicProperty> properties = null;
      for (PropertySpec spec : propSet) {
         if (!isA(type(key), spec.type.getName())) {
            continue;
         }
         if (properties == null) {
            properties = new ArrayList<DynamicProperty>();
         }
         Iterable<String> paths = spec.all ? _objects.getAsJsonObject(key).keySet()
               : spec.pathSet == null ? Collections.<String>emptyList() : Arrays.asList(spec.pathSet);
         for (String path : paths) {
            Object value = "effectiveRole".equals(path)
                  ? _managers.getEffectiveRole(ref(key), user) : property(key, path);
            if (value != null) {
               DynamicProperty property = new DynamicProperty();
               property.name = path;
               property.val = value;
               properties.add(property);
            }
         }
      }
      if (properties == null) {
         return null;
      }
      ObjectContent content = new ObjectContent();
      content.obj = ref(key);
      content.propSet = properties.toArray(new DynamicProperty[properties.size()]);
      return content;
   }

   /**
    * The value at a dotted path of an object: the first name is a property, typed as the binding
    * declares it (untyped when it does not), the rest are fields of data objects or "length" of
    * an array.
    */
   private Object property(String key, String path) {
      String[] names = path.split("\\.");
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type(key));
      VmodlField field = type instanceof ComplexType ? ((ComplexType) type).getProperty(names[0]) : null;
      Object value = !_objects.has(key) ? _datastores.property(key, names[0])
            : value(_objects.getAsJsonObject(key).get(names[0]), field == null ? null : field.getType().getTypeClass());
      for (int i = 1; i < names.length && value != null; i++) {
         if (value instanceof Object[] && names[i].equals("length")) {
            value = ((Object[]) value).length;
         } else if (value instanceof JsonObject) {
            value = value(((JsonObject) value).get(names[i]), null);
         } else {
            try {
               value = value.getClass().getField(names[i]).get(value);
            } catch (ReflectiveOperationException e) {
               value = null;
            }
         }
      }
      return value instanceof JsonObject ? value.toString() : value;
   }

   /**
    * A JSON value as the given binding class, or untyped: "@Type:id" as a reference, arrays of
    * references or of text, whole numbers as Long, objects kept as JSON.
    */
   private Object value(JsonElement json, Class<?> type) {
      if (json == null || json.isJsonNull()) {
         return null;
      }
      if (type != null) {
         return _gson.fromJson(json, type);
      }
      if (json.isJsonObject()) {
         return json;
      }
      if (json.isJsonArray()) {
         boolean refs = json.getAsJsonArray().size() > 0;
         for (JsonElement item : json.getAsJsonArray()) {
            refs &= item.isJsonPrimitive() && item.getAsString().startsWith("@");
         }
         return _gson.fromJson(json, refs ? ManagedObjectReference[].class : String[].class);
      }
      JsonPrimitive primitive = json.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
         return primitive.getAsBoolean();
      }
      if (primitive.isNumber()) {
         return primitive.getAsString().matches("-?\\d+") ? (Object) primitive.getAsLong()
               : (Object) primitive.getAsDouble();
      }
      return primitive.getAsString().startsWith("@") ? ref(primitive.getAsString())
            : primitive.getAsString();
   }

   /** A fault of the file, with its fault messages and cause. */
   private MethodFault fault(JsonObject json) {
      MethodFault fault = new MethodFault(json.has("message") ? json.get("message").getAsString() : null);
      if (json.has("faultMessage")) {
         fault.setFaultMessage(_gson.fromJson(json.get("faultMessage"), LocalizableMessageImpl[].class));
      }
      if (json.has("faultCause")) {
         fault.setFaultCause(fault(json.getAsJsonObject("faultCause")));
      }
      return fault;
   }

   private UserSession startSession(LocalClient client, String user, String locale) {
      UserSession session = new UserSession();
      session.key = UUID.randomUUID().toString();
      session.userName = user;
      session.fullName = user;
      session.loginTime = Calendar.getInstance();
      session.lastActiveTime = session.loginTime;
      session.locale = locale;
      session.messageLocale = locale;
      _sessions.put(session.key, session);
      client.setSessionId(session.key);
      return session;
   }

   private UserSession session(LocalClient client) {
      String id = client.getBinding().getSession().getId();
      UserSession session = id == null ? null : _sessions.get(id);
      if (session == null) {
         throw new NotAuthenticated("The session is not authenticated.");
      }
      return session;
   }

   /** The password of a user, whose name is matched ignoring case, or null. */
   private JsonElement user(String name) {
      for (Map.Entry<String, JsonElement> e : _data.getAsJsonObject("users").entrySet()) {
         if (e.getKey().equalsIgnoreCase(name)) {
            return e.getValue();
         }
      }
      return null;
   }

   /** A reference "Type:id" (or "@Type:id") to an object of this VC. */
   private ManagedObjectReference ref(String typeAndId) {
      String s = typeAndId.startsWith("@") ? typeAndId.substring(1) : typeAndId;
      int colon = s.indexOf(':');
      return new ManagedObjectReference(s.substring(0, colon), s.substring(colon + 1), _guid);
   }

   private static String type(String key) {
      return key.substring(0, key.indexOf(':'));
   }

   private static boolean isA(String type, String wanted) {
      if (type.equals(wanted)) {
         return true;
      }
      VmodlType actual = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      VmodlType expected = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wanted);
      return actual != null && expected != null
            && expected.getTypeClass().isAssignableFrom(actual.getTypeClass());
   }
}
