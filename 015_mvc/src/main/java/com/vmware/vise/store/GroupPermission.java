package com.vmware.vise.store;

/**
 * Lets every user of the group read a piece of user data.
 */
public class GroupPermission extends Permission {
}
