/*
 * Static helpers that return a commons-logging logger for a class and render maps or arrays as
 * text for log output, one element per line with a three-space indent.
 */
package com.vmware.vise.reporting.util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reporting Application Logging
 */
abstract public class Logger {
    public static Log getLog(Class cls) {
        return LogFactory.getLog(cls);
    }

    public static String dump(Map<String, Object> map) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
            // Each entry becomes a "key=value" line, in the map's own iteration order.
            sb.append("   " + stringObjectEntry.getKey()
                    + "=" + stringObjectEntry.getValue() + "\n");
        }
        return sb.toString();
    }

    public static String dump(Object[] array) {
        StringBuffer sb = new StringBuffer();
        for (Object o : array) {
            // A null element throws NullPointerException here, because toString is called on it
            // directly.
            sb.append("   " + o.toString() + "\n");
        }
        return sb.toString();
    }
}
