package com.vmware.psc.util;

import java.util.regex.Pattern;

/**
 *
 * Various constants shared by all the classes.
 */
public final class PscConstants {
    public static final String EMPTY_STRING = "";


    // Pattern for detecting certificate content.
    private static final String CERTIFICATE_AND_KEY_CONTENT_REGEX = "[a-zA-Z0-9\\+\\n\\/\\=]+";

    // Certificate string
    public static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----\n";
    /**
     * Starts with a newline because the wrapped body from encodeCertificate has none after its
     * last line.
     */
    public static final String END_CERT_MARKER = "\n-----END CERTIFICATE-----\n";

    /**
     * Needs exactly one newline after BEGIN, one before END and one at the end. The body allows
     * only Base64 characters and '\n', so CRLF text does not match.
     */
    public static final String FULL_CERTIFICATE_REG_EX =
            "-----BEGIN CERTIFICATE-----\\n" + CERTIFICATE_AND_KEY_CONTENT_REGEX + "\\n-----END CERTIFICATE-----\\n";

    // Private key format
    //
    //  -----BEGIN [-]-----
    //  __binary data___
    //  -----END [-]-----

    // RegEx for prefix of the key file

    private static final String PEM_PRIVATEKEY_PREFIX_REGEX = "-----BEGIN[A-Z ]*KEY-----(\\n)?";

    /**
     * Any number of trailing newlines is accepted, including none.
     */
    private static final String PEM_PRIVATEKEY_SUFFIX_REGEX = "(\\n)?-----END[A-Z ]*KEY-----(\\n)*";


    /**
     * The label may be any upper-case words ending in KEY, so it does not limit the key type.
     */
    public static final String PEM_PRIVATEKEY_REGEX = PEM_PRIVATEKEY_PREFIX_REGEX + CERTIFICATE_AND_KEY_CONTENT_REGEX
            + PEM_PRIVATEKEY_SUFFIX_REGEX;


    public static final Pattern PEM_PRIVATEKEY_PREFIX_PATTERN = Pattern.compile(PEM_PRIVATEKEY_PREFIX_REGEX);

    public static final Pattern PEM_PRIVATEKEY_SUFFIX_PATTERN = Pattern.compile(PEM_PRIVATEKEY_SUFFIX_REGEX);
}
