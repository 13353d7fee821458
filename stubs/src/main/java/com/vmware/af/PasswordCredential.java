/*
 * Stand-in for the domain client's credential (outside code): a user name and its password.
 */
package com.vmware.af;

public class PasswordCredential {

    private final String _userName;
    private final String _password;

    public PasswordCredential(String userName, String password) {
        _userName = userName;
        _password = password;
    }

    public String getUserName() {
        return _userName;
    }

    public String getPassword() {
        return _password;
    }
}
