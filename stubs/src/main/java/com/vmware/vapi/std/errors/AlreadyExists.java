/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Standard error AlreadyExists.
 */
package com.vmware.vapi.std.errors;

import java.util.List;

import com.vmware.vapi.std.LocalizableMessage;

public class AlreadyExists extends Error {

    private static final long serialVersionUID = 1L;

    public AlreadyExists() {
    }

    public AlreadyExists(List<LocalizableMessage> messages) {
        super(messages);
    }
}
