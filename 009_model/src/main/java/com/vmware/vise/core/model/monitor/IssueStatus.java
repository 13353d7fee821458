package com.vmware.vise.core.model.monitor;

/**
 * The state of an issue.
 */
public enum IssueStatus {
   NEW,
   ACKNOWLEDGED,
   RESOLVED
}
