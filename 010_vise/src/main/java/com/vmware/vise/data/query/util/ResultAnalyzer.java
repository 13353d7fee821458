package com.vmware.vise.data.query.util;

import java.util.List;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

/**
 * Reads values out of query results.
 */
public interface ResultAnalyzer {
   <T> T findPropertyValueIn(String propName, List<ResultItem> resultItems);

   boolean checkProperties(PropertyValue[] propValues, String[] properties);

   Object[] findMoRefsIn(ResultSet result);

   String getLocalizedString(String propKey);
}
