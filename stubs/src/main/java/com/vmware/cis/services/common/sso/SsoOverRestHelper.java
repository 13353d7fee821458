/*
 * Stand-in for the platform services common library (outside code): the headers that authenticate a REST request by a holder-of-key token.
 * The token XML goes base64-encoded in chunks of the given size (X-SSO-Token-Part-1..n); the
 * Authorization header "SIGN" carries the number of parts, a nonce and an RSA-SHA256 signature of
 * method, URL, Date, nonce and the SHA-256 digest of the body.
 */
package com.vmware.cis.services.common.sso;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vim.sso.client.SamlToken;

public final class SsoOverRestHelper {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SsoOverRestHelper() {
    }

    public static Map<String, String> calcAuthHeader(SsoOverRestRequest request, PrivateKey key,
            SamlToken token, int chunkSize) {
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        byte[] nonceBytes = new byte[16];
        RANDOM.nextBytes(nonceBytes);
        String nonce = Base64.getEncoder().encodeToString(nonceBytes);
        String encodedToken = Base64.getEncoder().encodeToString(
                token.toXml().getBytes(StandardCharsets.UTF_8));
        int size = chunkSize > 0 ? chunkSize : encodedToken.length();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Date", date);
        int parts = 0;
        for (int i = 0; i < encodedToken.length(); i += size) {
            parts++;
            headers.put("X-SSO-Token-Part-" + parts,
                    encodedToken.substring(i, Math.min(encodedToken.length(), i + size)));
        }
        try {
            String bodyDigest = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(request.getBody()));
            String signed = request.getMethod() + "\n" + request.getUrl() + "\n" + date + "\n"
                    + nonce + "\n" + bodyDigest;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "SIGN parts=" + parts + ", nonce=\"" + nonce
                    + "\", signature_alg=\"RSA-SHA256\", signature=\""
                    + Base64.getEncoder().encodeToString(signature.sign()) + "\"");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot sign the request to " + request.getUrl(), e);
        }
        return headers;
    }
}
