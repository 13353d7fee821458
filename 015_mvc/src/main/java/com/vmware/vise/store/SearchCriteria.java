package com.vmware.vise.store;

/**
 * The conditions that the searched data must all meet.
 */
public class SearchCriteria {
   public SearchCondition[] conditions;
}
