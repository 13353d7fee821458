/*
 * Stateless helpers that read query results: fetch the first value of a named property across
 * result items, check that property values cover a list of names, gather the resource objects of a
 * result set into an array typed by the first object's class, and delegate localization to Utils.
 */
package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.ResultAnalyzer;
import com.vmware.vise.util.ArrayUtil;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResultAnalyzerImpl implements ResultAnalyzer {
    @Override
    public <T> T findPropertyValueIn(String propName,
            List<ResultItem> resultItems) {
        // The first match wins, scanning items and then their properties in order. The cast is
        // unchecked, so a wrong T shows up as a ClassCastException at the caller's assignment, not
        // here.
        T value = null;
        if (ArrayUtil.isNullOrEmpty(resultItems)) {
            return value;
        }

        for (ResultItem rItem : resultItems) {
            PropertyValue[] propertyValues = rItem.properties;
            if (ArrayUtil.isNullOrEmpty(propertyValues)) {
                continue;
            }

            for (PropertyValue pValue : propertyValues) {
                if (pValue.propertyName.equals(propName)) {
                    value = (T) pValue.value;
                    return value;
                }
            }
        }
        return value;
    }

    @Override
    public boolean checkProperties(PropertyValue[] propValues, String[] properties) {
        // Having fewer values than required names returns false at once, before any name is
        // compared.
        if (propValues == null ||
                properties == null ||
                propValues.length < properties.length) {
            return false;
        }

        final Set<String> props = new HashSet<String>();
        for (PropertyValue pv : propValues) {
            // Any null entry or null value fails the whole check, even when that property is not
            // among the required names.
            if (pv == null || pv.value == null) {
                return false;
            } else {
                props.add(pv.propertyName);
            }
        }
        for (String prop : properties) {
            // Null names in the required list are ignored; each other name must appear among the
            // value names.
            if (prop != null && !props.contains(prop)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Object[] findMoRefsIn(ResultSet result) {
        Object[] targetIds = null;
        if (result != null) {
            final ResultItem[] resultItems = result.items;
            if (resultItems != null && resultItems.length > 0) {
                // The array's component type is the runtime class of the first item's resource
                // object, so a later object of an unrelated class raises ArrayStoreException. A
                // null result or no items returns null, not an empty array.
                targetIds = (Object[])Array.newInstance(
                        resultItems[0].resourceObject.getClass(), resultItems.length);
                for (int i = 0; i < resultItems.length; i++) {
                    targetIds[i] = resultItems[i].resourceObject;
                }
            }
        }
        return targetIds;
    }

    @Override
    public String getLocalizedString(String propKey) {
        return Utils.getLocalizedString(propKey);
    }
}
