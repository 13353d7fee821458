/*
 * Stand-in for the platform authorization service (a server; outside code, not run on this
 * machine): a plain in-process vAPI provider at the addresses whose path starts with /authz/
 * (found by the vAPI stand-in's connections through LocalApiProviders). It answers the Privilege,
 * Role and Permission calls the project makes from its own in-memory state, loaded on first use:
 * the privileges, roles and permissions of the "authorization" sections of the VC files (folder
 * vc.standin.dir, default stubs/data/vc; a VC object "Type:id" of the VC with instanceUuid G is the
 * resource urn:vmomi:Type:id:G, its parent the object's "parent", a root folder's parent the global
 * root), and the global permissions (resource urn:acl:global:permissions) of the file named by
 * authz.standin.file (default stubs/data/authz/global-permissions.json). Changes last until the
 * process ends.
 */
package com.vmware.cis.authz;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

/**
 * The authorization service: privileges, roles (ids as text of a number) and permissions
 * (principal, roles, propagation on a resource). A user holds on a resource the privileges of the
 * roles of the permissions of the user or the user's groups on it, else on its nearest ancestor
 * with propagating ones. Changing roles needs Authorization.ModifyRoles on the global root,
 * changing a resource's permissions Authorization.ModifyPermissions on it (else Unauthorized); a
 * call without a SAML token is Unauthenticated.
 */
public class InMemoryAuthzService implements ApiProvider {

    /** The resource of the global permissions. */
    private static final String GLOBAL_ROOT = "urn:acl:global:permissions";
    private static final String VMOMI = "urn:vmomi:";

    private List<String> _privileges;
    private Map<String, RoleTypes.Info> _roles;
    private Map<String, PermissionTypes.Info> _permissions;
    /** VC guid to the VC file's objects. */
    private Map<String, JsonObject> _inventories;
    private long _nextPermissionId = 1;

    @Override
    public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle) {
        Object[] args = ((StubFactory.ArgumentsValue) input).getArguments();
        try {
            Object result;
            synchronized (this) {
                load();
                result = call(serviceId.substring(serviceId.lastIndexOf('.') + 1), operationId,
                        args, caller(ctx));
            }
            asyncHandle.setResult(MethodResult.newResult(result));
        } catch (RuntimeException e) {
            asyncHandle.setError(e);
        }
    }

    private Object call(String service, String op, Object[] args, String caller) {
        switch (service + "." + op) {
            case "Privilege.list":
                return new ArrayList<String>(_privileges);
            case "Privilege.hasPrivileges":
                return hasPrivileges((PrivilegeTypes.QuerySpec) args[0], list(args[1]));
            case "Privilege.batchHasPrivileges":
                return batchHasPrivileges((PrivilegeTypes.BatchQuerySpec) args[0], list(args[1]));
            case "Privilege.batchQuery":
                return batchQuery((PrivilegeTypes.BatchQuerySpec) args[0]);
            case "Role.list":
                return new ArrayList<String>(_roles.keySet());
            case "Role.get":
                return role((String) args[0]);
            case "Role.create":
                return createRole((RoleTypes.CreateSpec) args[0], caller);
            case "Role.update":
                updateRole((String) args[0], (RoleTypes.UpdateSpec) args[1], caller);
                return null;
            case "Role.delete":
                deleteRole((String) args[0], caller);
                return null;
            case "Permission.listDetail":
                return new ArrayList<PermissionTypes.Info>(_permissions.values());
            case "Permission.queryDetail":
                return queryDetail((PermissionTypes.QuerySpec) args[0]);
            case "Permission.create":
                return createPermission((PermissionTypes.CreateSpec) args[0], caller);
            case "Permission.update":
                updatePermission((String) args[0], (PermissionTypes.UpdateSpec) args[1], caller);
                return null;
            case "Permission.delete":
                deletePermission((String) args[0], caller);
                return null;
            default:
                throw new Unsupported(message("vapi.method.input.invalid",
                        service + "." + op + " is not offered by this service"));
        }
    }

    private boolean hasPrivileges(PrivilegeTypes.QuerySpec spec, List<String> privilegeIds) {
        return granted(spec.getUserName(), spec.getGroupName(), id(spec.getResourceId()))
                .containsAll(privilegeIds);
    }

    private List<Boolean> batchHasPrivileges(PrivilegeTypes.BatchQuerySpec spec,
            List<String> privilegeIds) {
        List<Boolean> result = new ArrayList<Boolean>();
        for (DynamicID resource : spec.getResourceId()) {
            result.add(granted(spec.getUserName(), spec.getGroupName(), id(resource))
                    .containsAll(privilegeIds));
        }
        return result;
    }

    private List<List<String>> batchQuery(PrivilegeTypes.BatchQuerySpec spec) {
        List<List<String>> result = new ArrayList<List<String>>();
        for (DynamicID resource : spec.getResourceId()) {
            result.add(new ArrayList<String>(granted(spec.getUserName(), spec.getGroupName(),
                    id(resource))));
        }
        return result;
    }

    private RoleTypes.Info role(String roleId) {
        RoleTypes.Info role = roleId == null ? null : _roles.get(roleId);
        if (role == null) {
            throw new NotFound(message("authz.role.not.found", "No role with the id " + roleId));
        }
        return role;
    }

    private String createRole(RoleTypes.CreateSpec spec, String caller) {
        require(caller, GLOBAL_ROOT, "Authorization.ModifyRoles");
        checkRole(null, spec.getName(), spec.getPrivilegeId());
        long id = 1;
        for (RoleTypes.Info role : _roles.values()) {
            id = Math.max(id, role.getId() + 1);
        }
        RoleTypes.Info role = new RoleTypes.Info();
        role.setId(id);
        role.setName(spec.getName());
        role.setDescription(spec.getDescription());
        role.setPrivilegeId(new ArrayList<String>(spec.getPrivilegeId()));
        _roles.put(Long.toString(id), role);
        return Long.toString(id);
    }

    private void updateRole(String roleId, RoleTypes.UpdateSpec spec, String caller) {
        require(caller, GLOBAL_ROOT, "Authorization.ModifyRoles");
        RoleTypes.Info role = role(roleId);
        if (role.getSystem()) {
            throw new Unsupported(message("authz.role.system", "The system role "
                    + role.getName() + " cannot be changed"));
        }
        checkRole(role, spec.getName(), spec.getPrivilegeId());
        role.setName(spec.getName());
        role.setDescription(spec.getDescription());
        role.setPrivilegeId(new ArrayList<String>(spec.getPrivilegeId()));
    }

    private void deleteRole(String roleId, String caller) {
        require(caller, GLOBAL_ROOT, "Authorization.ModifyRoles");
        RoleTypes.Info role = role(roleId);
        if (role.getSystem()) {
            throw new Unsupported(message("authz.role.system", "The system role "
                    + role.getName() + " cannot be deleted"));
        }
        _roles.remove(roleId);
        _permissions.values().removeIf(p -> p.getRoleId().contains(roleId));
    }

    /** A role's name is given and unique, its privileges known. */
    private void checkRole(RoleTypes.Info self, String name, List<String> privilegeIds) {
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidArgument(message("authz.role.name.empty", "A role needs a name"));
        }
        for (RoleTypes.Info role : _roles.values()) {
            if (role != self && role.getName().equalsIgnoreCase(name)) {
                throw new AlreadyExists(message("authz.role.exists",
                        "A role named " + name + " exists"));
            }
        }
        for (String privilege : privilegeIds) {
            if (!_privileges.contains(privilege)) {
                throw new InvalidArgument(message("authz.privilege.unknown",
                        "No privilege " + privilege));
            }
        }
    }

    /** The permissions on the resource, with inheritance also those propagating to it. */
    private List<PermissionTypes.Info> queryDetail(PermissionTypes.QuerySpec spec) {
        List<PermissionTypes.Info> result = new ArrayList<PermissionTypes.Info>();
        boolean own = true;
        for (String r = id(spec.getResourceId()); r != null;
                r = spec.getInheritance() ? parent(r) : null) {
            for (PermissionTypes.Info p : _permissions.values()) {
                if (p.getResourceId().equals(r) && (own || p.getPropagate())) {
                    result.add(p);
                }
            }
            own = false;
        }
        return result;
    }

    private String createPermission(PermissionTypes.CreateSpec spec, String caller) {
        String resource = spec.getResourceId();
        if (!known(resource)) {
            throw new InvalidArgument(message("authz.resource.unknown", "No resource " + resource));
        }
        require(caller, resource, "Authorization.ModifyPermissions");
        checkRoles(spec.getRoleId());
        for (PermissionTypes.Info p : _permissions.values()) {
            if (p.getResourceId().equals(resource) && same(p.getPrincipal(), spec.getPrincipal())) {
                throw new AlreadyExists(message("authz.permission.exists", "The principal has a"
                        + " permission on " + resource));
            }
        }
        PermissionTypes.Info permission = new PermissionTypes.Info();
        permission.setId(Long.toString(_nextPermissionId++));
        permission.setResourceId(resource);
        permission.setPrincipal(spec.getPrincipal());
        permission.setRoleId(new ArrayList<String>(spec.getRoleId()));
        permission.setPropagate(spec.getPropagate());
        _permissions.put(permission.getId(), permission);
        return permission.getId();
    }

    private void updatePermission(String permissionId, PermissionTypes.UpdateSpec spec,
            String caller) {
        PermissionTypes.Info permission = permission(permissionId);
        require(caller, permission.getResourceId(), "Authorization.ModifyPermissions");
        checkRoles(spec.getRoleId());
        permission.setRoleId(new ArrayList<String>(spec.getRoleId()));
        permission.setPropagate(spec.getPropagate());
    }

    private void deletePermission(String permissionId, String caller) {
        require(caller, permission(permissionId).getResourceId(), "Authorization.ModifyPermissions");
        _permissions.remove(permissionId);
    }

    private PermissionTypes.Info permission(String permissionId) {
        PermissionTypes.Info permission = permissionId == null ? null : _permissions.get(permissionId);
        if (permission == null) {
            throw new NotFound(message("authz.permission.not.found",
                    "No permission with the id " + permissionId));
        }
        return permission;
    }

    private void checkRoles(List<String> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            throw new InvalidArgument(message("authz.permission.role", "A permission needs a role"));
        }
        for (String roleId : roleIds) {
            role(roleId);
        }
    }

    private void require(String caller, String resource, String privilege) {
        if (!granted(caller, Collections.<String>emptyList(), resource).contains(privilege)) {
            throw new Unauthorized(message("authz.unauthorized", caller + " lacks " + privilege
                    + " on " + resource));
        }
    }

    /**
     * The privileges the user (or its groups) holds on the resource, in the order of the
     * privilege list.
     */
    private Set<String> granted(String user, List<String> groups, String resource) {
        Set<String> principals = new LinkedHashSet<String>();
        principals.add("u:" + normalize(user));
        for (String group : groups == null ? Collections.<String>emptyList() : groups) {
            principals.add("g:" + normalize(group));
        }
        boolean own = true;
        for (String r = resource; r != null; r = parent(r), own = false) {
            Set<String> privileges = new LinkedHashSet<String>();
            boolean found = false;
            for (PermissionTypes.Info p : _permissions.values()) {
                if (p.getResourceId().equals(r) && (own || p.getPropagate())
                        && principals.contains(key(p.getPrincipal()))) {
                    found = true;
                    for (String roleId : p.getRoleId()) {
                        RoleTypes.Info role = _roles.get(roleId);
                        if (role != null) {
                            privileges.addAll(role.getPrivilegeId());
                        }
                    }
                }
            }
            if (found) {
                Set<String> ordered = new LinkedHashSet<String>(_privileges);
                ordered.retainAll(privileges);
                return ordered;
            }
        }
        return Collections.emptySet();
    }

    /** The parent of a VC object: its "parent", the global root for a root folder. */
    private String parent(String resource) {
        JsonObject object = object(resource);
        if (object == null) {
            return null;
        }
        if (!object.has("parent")) {
            return GLOBAL_ROOT;
        }
        String guid = resource.substring(resource.lastIndexOf(':') + 1);
        return VMOMI + object.get("parent").getAsString().substring(1) + ":" + guid;
    }

    private boolean known(String resource) {
        return GLOBAL_ROOT.equals(resource) || object(resource) != null;
    }

    private JsonObject object(String resource) {
        if (resource == null || !resource.startsWith(VMOMI) || resource.lastIndexOf(':') < VMOMI.length()) {
            return null;
        }
        int last = resource.lastIndexOf(':');
        JsonObject objects = _inventories.get(resource.substring(last + 1));
        JsonElement object = objects == null ? null : objects.get(resource.substring(VMOMI.length(), last));
        return object == null ? null : object.getAsJsonObject();
    }

    private void load() {
        if (_roles != null) {
            return;
        }
        Set<String> privileges = new LinkedHashSet<String>();
        Map<String, RoleTypes.Info> roles = new LinkedHashMap<String, RoleTypes.Info>();
        _permissions = new LinkedHashMap<String, PermissionTypes.Info>();
        _inventories = new HashMap<String, JsonObject>();
        File[] files = new File(System.getProperty("vc.standin.dir", "stubs/data/vc"))
                .listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            JsonObject vc = read(file);
            String guid = vc.getAsJsonObject("about").get("instanceUuid").getAsString();
            _inventories.put(guid, vc.getAsJsonObject("objects"));
            JsonObject authorization = vc.has("authorization")
                    ? vc.getAsJsonObject("authorization") : new JsonObject();
            for (JsonElement p : array(authorization, "privileges")) {
                privileges.add(p.getAsString());
            }
            for (JsonElement e : array(authorization, "roles")) {
                JsonObject r = e.getAsJsonObject();
                RoleTypes.Info role = new RoleTypes.Info();
                role.setId(r.get("id").getAsLong());
                role.setName(r.get("name").getAsString());
                role.setDescription(r.has("summary") ? r.get("summary").getAsString() : "");
                role.setSystem(r.has("system") && r.get("system").getAsBoolean());
                for (JsonElement p : array(r, "privileges")) {
                    role.getPrivilegeId().add(p.getAsString());
                }
                roles.putIfAbsent(Long.toString(role.getId()), role);
            }
            for (JsonElement p : array(authorization, "permissions")) {
                addPermission(p.getAsJsonObject(),
                        VMOMI + p.getAsJsonObject().get("entity").getAsString() + ":" + guid);
            }
        }
        File global = new File(System.getProperty("authz.standin.file",
                "stubs/data/authz/global-permissions.json"));
        if (global.isFile()) {
            for (JsonElement p : array(read(global), "permissions")) {
                addPermission(p.getAsJsonObject(), GLOBAL_ROOT);
            }
        }
        _privileges = new ArrayList<String>(privileges);
        _roles = roles;
    }

    private void addPermission(JsonObject p, String resource) {
        PermissionTypes.Info permission = new PermissionTypes.Info();
        permission.setId(Long.toString(_nextPermissionId++));
        permission.setResourceId(resource);
        Principal principal = new Principal();
        boolean group = p.has("group") && p.get("group").getAsBoolean();
        principal.setType(group ? Principal.Type.GROUP : Principal.Type.USER);
        if (group) {
            principal.setGroupName(p.get("principal").getAsString());
        } else {
            principal.setUserName(p.get("principal").getAsString());
        }
        permission.setPrincipal(principal);
        permission.getRoleId().add(p.get("role").getAsString());
        permission.setPropagate(!p.has("propagate") || p.get("propagate").getAsBoolean());
        _permissions.put(permission.getId(), permission);
    }

    /** The user who signed the call: the subject of its SAML token. */
    private static String caller(ExecutionContext ctx) {
        Object token = ctx == null || ctx.retrieveSecurityContext() == null ? null
                : ctx.retrieveSecurityContext().getProperty("samlToken");
        PrincipalId subject = token instanceof SamlToken ? ((SamlToken) token).getSubject() : null;
        if (subject == null) {
            throw new Unauthenticated(message("authz.unauthenticated", "The call carries no token"));
        }
        return subject.getName() + "@" + subject.getDomain();
    }

    private static boolean same(Principal a, Principal b) {
        return key(a).equals(key(b));
    }

    private static String key(Principal p) {
        return p.getType() == Principal.Type.GROUP ? "g:" + normalize(p.getGroupName())
                : "u:" + normalize(p.getUserName());
    }

    /** "DOMAIN\\user" and "user@domain" name the same principal, in any case. */
    private static String normalize(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.indexOf('\\');
        return (slash < 0 ? name : name.substring(slash + 1) + "@" + name.substring(0, slash))
                .toLowerCase();
    }

    private static String id(DynamicID id) {
        return id == null ? null : id.getId();
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object value) {
        return (List<String>) value;
    }

    private static List<LocalizableMessage> message(String id, String text) {
        return Collections.singletonList(new LocalizableMessage(id, text,
                Collections.<String>emptyList()));
    }

    private static JsonObject read(File file) {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static Iterable<JsonElement> array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : Collections.<JsonElement>emptyList();
    }
}
