/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Permissions: who holds which roles on which resource.
 */
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Service;

public interface Permission extends Service {

    String create(PermissionTypes.CreateSpec spec);

    void update(String permissionId, PermissionTypes.UpdateSpec spec);

    void delete(String permissionId);

    List<PermissionTypes.Info> listDetail();

    List<PermissionTypes.Info> queryDetail(PermissionTypes.QuerySpec spec);
}
