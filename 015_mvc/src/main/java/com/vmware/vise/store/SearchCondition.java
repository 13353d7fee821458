package com.vmware.vise.store;

/**
 * A condition on a metadata field of user data: key is the field ("uid", "path"), op the
 * comparison (EQUALS, NOT_EQUALS, STARTS_WITH, ENDS_WITH, CONTAINS), value what it is compared to.
 */
public class SearchCondition {
   public String key;
   public String value;
   public String op;
}
