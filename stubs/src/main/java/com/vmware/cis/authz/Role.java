/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Roles: named sets of privileges.
 */
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Service;

public interface Role extends Service {

    String create(RoleTypes.CreateSpec spec);

    void update(String roleId, RoleTypes.UpdateSpec spec);

    void delete(String roleId);

    RoleTypes.Info get(String roleId);

    List<String> list();
}
