/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). A message of a service: id, English text and positional arguments.
 */
package com.vmware.vapi.std;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class LocalizableMessage implements Structure {

    private String _id;
    private String _defaultMessage;
    private List<String> _args = new ArrayList<String>();

    public LocalizableMessage() {
    }

    public LocalizableMessage(String id, String defaultMessage, List<String> args) {
        _id = id;
        _defaultMessage = defaultMessage;
        setArgs(args);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getDefaultMessage() {
        return _defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        _defaultMessage = defaultMessage;
    }

    public List<String> getArgs() {
        return _args;
    }

    public void setArgs(List<String> args) {
        _args = args == null ? new ArrayList<String>() : new ArrayList<String>(args);
    }

    @Override
    public String toString() {
        return _id + ": " + _defaultMessage;
    }
}
