package com.vmware.vise.data.common;

import com.vmware.vise.core.model.data;

/**
 * One facet of a property's value space, as in XML schema: for an enumeration the value
 * is an allowed value, or a NameValuePair of its label and the value.
 */
@data(base="Object")
public class XSFacet {
   /** The kind of facet. */
   public XSFacetType type;
   /** The facet value. */
   public Object value;
}
