package com.vmware.h5.sdk.plugin.migration.file;

import java.io.StringWriter;

/**
 * The writer that the report's XML elements are printed into.
 */
public class CustomStringWriter extends StringWriter {
}
