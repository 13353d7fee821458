package com.vmware.vise.extensionfw;

/**
 * Describes a property of an extension filter: its name, the name of its type and whether it
 * may be left out.
 */
public class PropertyInfo {
   public String name;
   public String type;
   public boolean optional;
}
