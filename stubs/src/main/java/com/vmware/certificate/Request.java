/*
 * Stand-in for the certificate authority client's certificate request (outside code). Holds only
 * the member the project calls: making the key pair the request is for.
 */
package com.vmware.certificate;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class Request {

    /**
     * Creates a new RSA key pair of the given size in bits.
     */
    public KeyPair createKeyPair(int keySize) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }
}
