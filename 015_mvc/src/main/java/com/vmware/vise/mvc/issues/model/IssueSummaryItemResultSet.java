package com.vmware.vise.mvc.issues.model;

import java.util.List;

/**
 * The issues of an issues query and the number of issues that matched it, sent as a Json object.
 */
public class IssueSummaryItemResultSet {

   /**
    * The total number of issues that matched the query.
    */
   public Integer totalMatchedObjectCount;

   /**
    * The issues.
    */
   public List<IssueSummaryItem> summaryItemSpecs;
}
