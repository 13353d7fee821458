/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Privileges and the checks of a user's privileges on resources.
 */
package com.vmware.cis.authz;

import java.util.Collection;
import java.util.List;

import com.vmware.vapi.bindings.Service;

public interface Privilege extends Service {

    Collection<String> list();

    boolean hasPrivileges(PrivilegeTypes.QuerySpec spec, List<String> privilegeIds);

    List<Boolean> batchHasPrivileges(PrivilegeTypes.BatchQuerySpec spec, List<String> privilegeIds);

    List<List<String>> batchQuery(PrivilegeTypes.BatchQuerySpec spec);
}
