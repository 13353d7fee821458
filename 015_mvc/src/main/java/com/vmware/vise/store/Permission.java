package com.vmware.vise.store;

/**
 * A permission to read a piece of user data.
 */
public class Permission {
}
