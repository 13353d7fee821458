/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Data of the Permission service.
 */
package com.vmware.cis.authz;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

public interface PermissionTypes {

    /** A permission. */
    class Info implements Structure {
        private String _id;
        private String _resourceId;
        private Principal _principal;
        private List<String> _roleId = new ArrayList<String>();
        private boolean _propagate;

        public String getId() { return _id; }
        public void setId(String id) { _id = id; }
        public String getResourceId() { return _resourceId; }
        public void setResourceId(String resourceId) { _resourceId = resourceId; }
        public Principal getPrincipal() { return _principal; }
        public void setPrincipal(Principal principal) { _principal = principal; }
        public List<String> getRoleId() { return _roleId; }
        public void setRoleId(List<String> roleId) { _roleId = roleId; }
        public boolean getPropagate() { return _propagate; }
        public void setPropagate(boolean propagate) { _propagate = propagate; }

        @Override
        public String toString() {
            return "Permission " + _id + " on " + _resourceId + " roles " + _roleId
                    + (_propagate ? " (propagating)" : "");
        }
    }

    /** A new permission. */
    class CreateSpec implements Structure {
        private String _resourceId;
        private Principal _principal;
        private List<String> _roleId;
        private boolean _propagate;

        public String getResourceId() { return _resourceId; }
        public void setResourceId(String resourceId) { _resourceId = resourceId; }
        public Principal getPrincipal() { return _principal; }
        public void setPrincipal(Principal principal) { _principal = principal; }
        public List<String> getRoleId() { return _roleId; }
        public void setRoleId(List<String> roleId) { _roleId = roleId; }
        public boolean getPropagate() { return _propagate; }
        public void setPropagate(boolean propagate) { _propagate = propagate; }
    }

    /** Changes of a permission. */
    class UpdateSpec implements Structure {
        private List<String> _roleId;
        private boolean _propagate;

        public List<String> getRoleId() { return _roleId; }
        public void setRoleId(List<String> roleId) { _roleId = roleId; }
        public boolean getPropagate() { return _propagate; }
        public void setPropagate(boolean propagate) { _propagate = propagate; }
    }

    /** The permissions of a resource, with or without the inherited ones. */
    class QuerySpec implements Structure {
        private DynamicID _resourceId;
        private boolean _inheritance;

        public DynamicID getResourceId() { return _resourceId; }
        public void setResourceId(DynamicID resourceId) { _resourceId = resourceId; }
        public boolean getInheritance() { return _inheritance; }
        public void setInheritance(boolean inheritance) { _inheritance = inheritance; }
    }
}
