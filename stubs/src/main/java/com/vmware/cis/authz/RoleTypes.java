/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Data of the Role service.
 */
package com.vmware.cis.authz;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public interface RoleTypes {

    /** A role. */
    class Info implements Structure {
        private long _id;
        private String _name;
        private String _description;
        private List<String> _privilegeId = new ArrayList<String>();
        private boolean _system;
        private URI _tenant;

        public long getId() { return _id; }
        public void setId(long id) { _id = id; }
        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public String getDescription() { return _description; }
        public void setDescription(String description) { _description = description; }
        public List<String> getPrivilegeId() { return _privilegeId; }
        public void setPrivilegeId(List<String> privilegeId) { _privilegeId = privilegeId; }
        public boolean getSystem() { return _system; }
        public void setSystem(boolean system) { _system = system; }
        public URI getTenant() { return _tenant; }
        public void setTenant(URI tenant) { _tenant = tenant; }
    }

    /** A new role. */
    class CreateSpec implements Structure {
        private String _name;
        private String _description;
        private List<String> _privilegeId;

        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public String getDescription() { return _description; }
        public void setDescription(String description) { _description = description; }
        public List<String> getPrivilegeId() { return _privilegeId; }
        public void setPrivilegeId(List<String> privilegeId) { _privilegeId = privilegeId; }
    }

    /** Changes of a role. */
    class UpdateSpec implements Structure {
        private String _name;
        private String _description;
        private List<String> _privilegeId;

        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public String getDescription() { return _description; }
        public void setDescription(String description) { _description = description; }
        public List<String> getPrivilegeId() { return _privilegeId; }
        public void setPrivilegeId(List<String> privilegeId) { _privilegeId = privilegeId; }
    }
}
