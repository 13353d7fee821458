/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). Data of the Privilege service.
 */
package com.vmware.cis.authz;

import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

public interface PrivilegeTypes {

    /** A user (or groups) and one resource. */
    class QuerySpec implements Structure {
        private DynamicID _resourceId;
        private String _userName;
        private List<String> _groupName;

        public DynamicID getResourceId() { return _resourceId; }
        public void setResourceId(DynamicID resourceId) { _resourceId = resourceId; }
        public String getUserName() { return _userName; }
        public void setUserName(String userName) { _userName = userName; }
        public List<String> getGroupName() { return _groupName; }
        public void setGroupName(List<String> groupName) { _groupName = groupName; }
    }

    /** A user (or groups) and several resources. */
    class BatchQuerySpec implements Structure {
        private List<DynamicID> _resourceId;
        private String _userName;
        private List<String> _groupName;

        public List<DynamicID> getResourceId() { return _resourceId; }
        public void setResourceId(List<DynamicID> resourceId) { _resourceId = resourceId; }
        public String getUserName() { return _userName; }
        public void setUserName(String userName) { _userName = userName; }
        public List<String> getGroupName() { return _groupName; }
        public void setGroupName(List<String> groupName) { _groupName = groupName; }
    }
}
