package com.vmware.vise.reporting.service;

import com.vmware.vise.core.model.data;

/**
 * Supported operators for performing search.
 */
@data
public class Operator {
   public static final String EQUALS = "EQUALS";

   public static final String CONTAINS = "CONTAINS";
}
