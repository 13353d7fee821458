package com.vmware.vise.vim.commons.sso;

/**
 * The SSO token and its private key in the session, under the name the newer callers use; the
 * members are those of {@link com.vmware.vise.vim.commons.AuthSessionUtil}.
 */
public class AuthSessionUtil extends com.vmware.vise.vim.commons.AuthSessionUtil {
}
