/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Base64 codec of the client, on the JDK codec (MIME decoding accepts line breaks).
 */
package com.vmware.vim.sso.client.util.codec;

import java.nio.charset.StandardCharsets;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decodeBase64(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decodeBase64(byte[] data) {
        return decodeBase64(new String(data, StandardCharsets.US_ASCII));
    }

    public static String encodeBase64String(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
