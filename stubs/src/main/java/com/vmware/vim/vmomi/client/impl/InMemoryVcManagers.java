// Stands in for the management server (VC): its authorization manager (privileges, roles,
// permissions and their changes, kept in memory, and the effective role of a user on an entity) and its extension manager (the
// registered extensions), computed from the "authorization" and "extensions" sections of the
// VC's data file.
package com.vmware.vim.vmomi.client.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

/**
 * The authorization and extension data of one VC file.
 *
 * <pre>
 * "authorization": {
 *   "privileges": ["System.View", ...],
 *   "roles": [{"id": 1001, "name": "Operator", "system": false, "privileges": ["System.View"]}],
 *   "permissions": [{"entity": "Folder:group-d1", "principal": "user@domain", "group": false,
 *                    "role": 1001, "propagate": true}]
 * },
 * "extensions": [{"key": "...", "version": "...", "company": "...", "label": "...", "summary": "...",
 *   "client": [{"type": "...", "version": "...", "url": "...", "company": "...", "label": "..."}],
 *   "server": [{"type": "...", "url": "...", "company": "...", "serverThumbprint": "..."}]}]
 * </pre>
 *
 * A server thumbprint "vecs:&lt;store&gt;" stands for the SHA-1 thumbprint of the certificate of
 * a store of this machine.
 *
 * Entities are named as in the file's "objects", "Type:id"; an entity's parent is its "parent"
 * reference. Changing an entity's permissions needs Authorization.ModifyPermissions on it
 * (NoPermission); a principal is a user of the file's "users" or a group.
 */
final class InMemoryVcManagers {
   private final JsonObject _file;
   private final String _serverGuid;

   InMemoryVcManagers(JsonObject file, String serverGuid) {
      _file = file;
      _serverGuid = serverGuid;
   }

   AuthorizationManager.Privilege[] getPrivilegeList() {
      List<AuthorizationManager.Privilege> result = new ArrayList<>();
      for (JsonElement id : array(authorization(), "privileges")) {
         AuthorizationManager.Privilege privilege = new AuthorizationManager.Privilege();
         privilege.privId = id.getAsString();
         int dot = privilege.privId.lastIndexOf('.');
         privilege.name = privilege.privId.substring(dot + 1);
         privilege.privGroupName = dot < 0 ? privilege.privId : privilege.privId.substring(0, dot);
         result.add(privilege);
      }
      return result.toArray(new AuthorizationManager.Privilege[0]);
   }

   AuthorizationManager.Role[] getRoleList() {
      List<AuthorizationManager.Role> result = new ArrayList<>();
      for (JsonElement e : array(authorization(), "roles")) {
         JsonObject r = e.getAsJsonObject();
         AuthorizationManager.Role role = new AuthorizationManager.Role();
         role.roleId = r.get("id").getAsInt();
         role.name = string(r, "name");
         role.system = r.has("system") && r.get("system").getAsBoolean();
         role.info = description(role.name, string(r, "summary"));
         role.privilege = strings(array(r, "privileges"));
         result.add(role);
      }
      return result.toArray(new AuthorizationManager.Role[0]);
   }

   /**
    * The permissions set on the entity, and with inherited those that propagate to it from its
    * ancestors.
    */
   AuthorizationManager.Permission[] retrieveEntityPermissions(ManagedObjectReference entity,
         boolean inherited) {
      List<AuthorizationManager.Permission> result = new ArrayList<>();
      boolean own = true;
      for (String key = key(entity); key != null; key = inherited ? parent(key) : null) {
         for (JsonObject p : permissionsOn(key)) {
            if (own || propagates(p)) {
               result.add(permission(p));
            }
         }
         own = false;
      }
      return result.toArray(new AuthorizationManager.Permission[0]);
   }

   /** The permissions that give the role, NotFound for an unknown role. */
   AuthorizationManager.Permission[] retrieveRolePermissions(int roleId) {
      role(roleId);
      List<AuthorizationManager.Permission> result = new ArrayList<>();
      for (JsonElement e : array(authorization(), "permissions")) {
         if (e.getAsJsonObject().get("role").getAsInt() == roleId) {
            result.add(permission(e.getAsJsonObject()));
         }
      }
      return result.toArray(new AuthorizationManager.Permission[0]);
   }

   /** Removes the permission of the user or group on the entity; NotFound when it has none. */
   synchronized void removeEntityPermission(ManagedObjectReference entity, String principal,
         boolean group, String caller) {
      require(entity, caller);
      JsonArray permissions = array(authorization(), "permissions");
      for (int i = 0; i < permissions.size(); i++) {
         if (holds(permissions.get(i).getAsJsonObject(), key(entity), principal, group)) {
            permissions.remove(i);
            return;
         }
      }
      throw new NotFound("No permission of " + principal + " on " + key(entity));
   }

   /** Sets the permissions of their principals on the entity, replacing those they have there. */
   synchronized void setEntityPermissions(ManagedObjectReference entity,
         AuthorizationManager.Permission[] permissions, String caller) {
      require(entity, caller);
      for (AuthorizationManager.Permission p : permissions) {
         role(p.roleId);
         if (!p.group && _file.getAsJsonObject("users").keySet().stream()
               .noneMatch(u -> normalize(u).equals(normalize(p.principal)))) {
            UserNotFound fault = new UserNotFound("No user " + p.principal);
            fault.principal = p.principal;
            throw fault;
         }
      }
      if (!authorization().has("permissions")) {
         authorization().add("permissions", new JsonArray());
      }
      JsonArray all = authorization().getAsJsonArray("permissions");
      for (AuthorizationManager.Permission p : permissions) {
         for (int i = all.size() - 1; i >= 0; i--) {
            if (holds(all.get(i).getAsJsonObject(), key(entity), p.principal, p.group)) {
               all.remove(i);
            }
         }
         JsonObject o = new JsonObject();
         o.addProperty("entity", key(entity));
         o.addProperty("principal", principal(p.principal));
         o.addProperty("group", p.group);
         o.addProperty("role", p.roleId);
         o.addProperty("propagate", p.propagate);
         all.add(o);
      }
   }

   private AuthorizationManager.Role role(int roleId) {
      for (AuthorizationManager.Role role : getRoleList()) {
         if (role.roleId == roleId) {
            return role;
         }
      }
      throw new NotFound("No role " + roleId);
   }

   private void require(ManagedObjectReference entity, String caller) {
      for (int roleId : getEffectiveRole(entity, caller)) {
         if (Arrays.asList(role(roleId).privilege).contains("Authorization.ModifyPermissions")) {
            return;
         }
      }
      NoPermission fault = new NoPermission(caller + " may not change the permissions of " + key(entity));
      fault.object = entity;
      fault.privilegeId = "Authorization.ModifyPermissions";
      throw fault;
   }

   private static boolean holds(JsonObject p, String key, String principal, boolean group) {
      return key.equals(string(p, "entity")) && normalize(principal).equals(normalize(string(p, "principal")))
            && group == (p.has("group") && p.get("group").getAsBoolean());
   }

   /**
    * The roles the user holds on the entity: those of the user's permissions on the entity, else
    * on the nearest ancestor that has a propagating one; none without any.
    */
   int[] getEffectiveRole(ManagedObjectReference entity, String userName) {
      String user = normalize(userName);
      boolean own = true;
      for (String key = key(entity); key != null; key = parent(key)) {
         List<Integer> roles = new ArrayList<>();
         for (JsonObject p : permissionsOn(key)) {
            boolean group = p.has("group") && p.get("group").getAsBoolean();
            if (!group && user.equals(normalize(string(p, "principal"))) && (own || propagates(p))) {
               roles.add(p.get("role").getAsInt());
            }
         }
         if (!roles.isEmpty()) {
            return roles.stream().mapToInt(Integer::intValue).toArray();
         }
         own = false;
      }
      return new int[0];
   }

   Extension[] getExtensionList() {
      List<Extension> result = new ArrayList<>();
      for (JsonElement e : array(_file, "extensions")) {
         result.add(extension(e.getAsJsonObject()));
      }
      return result.toArray(new Extension[0]);
   }

   /** The extension of the key, or null. */
   Extension findExtension(String extensionKey) {
      for (Extension extension : getExtensionList()) {
         if (extension.key.equals(extensionKey)) {
            return extension;
         }
      }
      return null;
   }

   private Extension extension(JsonObject e) {
      Extension extension = new Extension();
      extension.key = string(e, "key");
      extension.version = string(e, "version");
      extension.company = string(e, "company");
      extension.type = string(e, "type");
      extension.description = description(string(e, "label"), string(e, "summary"));
      List<Extension.ClientInfo> clients = new ArrayList<>();
      for (JsonElement c : array(e, "client")) {
         JsonObject o = c.getAsJsonObject();
         Extension.ClientInfo client = new Extension.ClientInfo();
         client.type = string(o, "type");
         client.version = string(o, "version");
         client.url = string(o, "url");
         client.company = string(o, "company");
         client.description = description(string(o, "label"), string(o, "summary"));
         clients.add(client);
      }
      extension.client = clients.toArray(new Extension.ClientInfo[0]);
      List<Extension.ServerInfo> servers = new ArrayList<>();
      for (JsonElement s : array(e, "server")) {
         JsonObject o = s.getAsJsonObject();
         Extension.ServerInfo server = new Extension.ServerInfo();
         server.type = string(o, "type");
         server.url = string(o, "url");
         server.company = string(o, "company");
         server.serverThumbprint = thumbprint(string(o, "serverThumbprint"));
         server.description = description(string(o, "label"), string(o, "summary"));
         servers.add(server);
      }
      extension.server = servers.toArray(new Extension.ServerInfo[0]);
      return extension;
   }

   private AuthorizationManager.Permission permission(JsonObject p) {
      AuthorizationManager.Permission permission = new AuthorizationManager.Permission();
      permission.entity = reference(string(p, "entity"));
      permission.principal = string(p, "principal");
      permission.group = p.has("group") && p.get("group").getAsBoolean();
      permission.roleId = p.get("role").getAsInt();
      permission.propagate = propagates(p);
      return permission;
   }

   private List<JsonObject> permissionsOn(String key) {
      List<JsonObject> result = new ArrayList<>();
      for (JsonElement e : array(authorization(), "permissions")) {
         if (key.equals(string(e.getAsJsonObject(), "entity"))) {
            result.add(e.getAsJsonObject());
         }
      }
      return result;
   }

   private String parent(String key) {
      JsonObject object = _file.has("objects")
            ? _file.getAsJsonObject("objects").getAsJsonObject(key) : null;
      return object != null && object.has("parent")
            ? object.get("parent").getAsString().substring(1) : null;
   }

   private ManagedObjectReference reference(String key) {
      int colon = key.indexOf(':');
      return new ManagedObjectReference(key.substring(0, colon), key.substring(colon + 1),
            _serverGuid);
   }

   static String key(ManagedObjectReference entity) {
      return entity.getType() + ":" + entity.getValue();
   }

   private static boolean propagates(JsonObject p) {
      return !p.has("propagate") || p.get("propagate").getAsBoolean();
   }

   /** "DOMAIN\\user" and "user@domain" name the same user, in any case. */
   private static String normalize(String name) {
      return name == null ? "" : principal(name).toLowerCase();
   }

   /** A user "DOMAIN\\user" as "user@domain"; other names as they are. */
   static String principal(String name) {
      int slash = name.indexOf('\\');
      return slash < 0 ? name : name.substring(slash + 1) + "@" + name.substring(0, slash);
   }

   private JsonObject authorization() {
      return _file.has("authorization") ? _file.getAsJsonObject("authorization") : new JsonObject();
   }

   private static Description description(String label, String summary) {
      Description description = new Description();
      description.label = label;
      description.summary = summary;
      return description;
   }

   static JsonArray array(JsonObject o, String name) {
      return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
   }

   private static String thumbprint(String thumbprint) {
      if (thumbprint == null || !thumbprint.startsWith("vecs:")) {
         return thumbprint;
      }
      try {
         return ThumbprintTrustManager.thumbprint(InMemoryLookupService
               .certificateChain(thumbprint.substring("vecs:".length()))[0], "SHA-1");
      } catch (Exception e) {
         throw new IllegalStateException("No certificate for the thumbprint " + thumbprint, e);
      }
   }

   private static String string(JsonObject o, String name) {
      JsonElement e = o.get(name);
      return e == null || e.isJsonNull() ? null : e.getAsString();
   }

   private static String[] strings(JsonArray a) {
      String[] result = new String[a.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = a.get(i).getAsString();
      }
      return result;
   }
}
