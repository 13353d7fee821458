package com.vmware.vise.mvc.model;

/**
 * Whether a view is kept when the user navigates away from it. INHERIT takes the policy of the
 * enclosing view.
 */
public enum ViewRetentionPolicy {
   INHERIT
}
