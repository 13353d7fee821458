/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Standard error Unauthenticated.
 */
package com.vmware.vapi.std.errors;

import java.util.List;

import com.vmware.vapi.std.LocalizableMessage;

public class Unauthenticated extends Error {

    private static final long serialVersionUID = 1L;

    public Unauthenticated() {
    }

    public Unauthenticated(List<LocalizableMessage> messages) {
        super(messages);
    }
}
