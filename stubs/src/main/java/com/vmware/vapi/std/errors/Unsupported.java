/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Standard error Unsupported.
 */
package com.vmware.vapi.std.errors;

import java.util.List;

import com.vmware.vapi.std.LocalizableMessage;

public class Unsupported extends Error {

    private static final long serialVersionUID = 1L;

    public Unsupported() {
    }

    public Unsupported(List<LocalizableMessage> messages) {
        super(messages);
    }
}
