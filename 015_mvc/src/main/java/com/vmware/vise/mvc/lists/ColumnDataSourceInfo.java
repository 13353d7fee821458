package com.vmware.vise.mvc.lists;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * This object is used to configure a list column. See extensions in
 * vise.lists.tables extension point.
 */
@XmlRootElement(name = "object")
public class ColumnDataSourceInfo {
   /**
    * The i18n key of the column's header text string
    */
   public String headerText;

   /**
    *  An array containing the names of the properties
    *  which will be sent to the client. Usually is a subset
    *  of the static properties of a vCenter entity.
    */
   public String[] requestedProperties;

   /**
    * Cell renderer key. Translates to "vise.lists.cell.renderers" extension point entry.
    */
   public String columnRenderer;

   /**
    * This configuration object will be sent to properties rendered upon initialization of list column.
    */
   public Map<String, String> columnRendererConfig;

   /**
    * The width of a column expressed as a percentage of the whole list table.
    */
   public int width;

   /**
    * Is the name of the property which should be used for sorting items by this column.
    * It can be the name of dynamic property - this way on every sort we will fetch the
    * required property for all object on the globally defined page.
    */
   public String sortProperty;

   /**
    * The name of the property which should be used for sorting the items (after export) in Excel by this column.
    */
   public String exportProperty;

   /**
    * Defines whether this column data source is to be used for sorting the lists by default.
    * The field should be set to one of identifiers set within SortBoundColumnType.
    * DEFAULT_VALUE - is to be used when developer does not explicitly set any value
    *
    * DO_NOT_SORT - Denotes that for the column we must not sort
    * BY_NAME - Property name of the property to be sorted by
    * BY_PRIMARY_ICON_ID - Use primaryIconId
    * BY_LABEL - Use labels for sorting
    */
   public String sortedByDefault;

   /**
    * Boolean indicating whether the column is visible in the initial configuration.
    */
   public boolean visible = true;
}
