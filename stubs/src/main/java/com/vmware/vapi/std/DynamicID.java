/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). The id of a resource together with its type.
 */
package com.vmware.vapi.std;

import java.util.Objects;

import com.vmware.vapi.bindings.Structure;

public class DynamicID implements Structure {

    private String _type;
    private String _id;

    public DynamicID() {
    }

    public DynamicID(String type, String id) {
        _type = type;
        _id = id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DynamicID)) {
            return false;
        }
        DynamicID other = (DynamicID) obj;
        return Objects.equals(_type, other._type) && Objects.equals(_id, other._id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_type, _id);
    }

    @Override
    public String toString() {
        return _type + ":" + _id;
    }
}
