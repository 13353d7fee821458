/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). The error a service reports, with its messages.
 */
package com.vmware.vapi.std.errors;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

public class Error extends RuntimeException implements Structure {

    private static final long serialVersionUID = 1L;

    private final List<LocalizableMessage> _messages = new ArrayList<LocalizableMessage>();

    public Error() {
    }

    public Error(List<LocalizableMessage> messages) {
        super(messages == null || messages.isEmpty() ? null : messages.get(0).getDefaultMessage());
        if (messages != null) {
            _messages.addAll(messages);
        }
    }

    public List<LocalizableMessage> getMessages() {
        return _messages;
    }
}
