/*
 * Stand-in for the vAPI bindings of the platform authorization service (outside code; the service
 * runs on the management server, not here: the calls go through the vAPI stand-in). A user or group.
 */
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Structure;

public class Principal implements Structure {

    /** Kind of principal. */
    public enum Type {
        USER, GROUP
    }

    private Type _type;
    private String _userName;
    private String _groupName;

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        _groupName = groupName;
    }
}
