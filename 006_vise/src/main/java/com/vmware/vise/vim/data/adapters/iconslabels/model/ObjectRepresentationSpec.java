package com.vmware.vise.vim.data.adapters.iconslabels.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specification of what icon and/or label will be shown for an object of a given type
 * and when a specific icon and/or label will be used for resources of that type.
 *
 */
@XmlRootElement(name = "object")
public class ObjectRepresentationSpec {

   /**
    * No default is set, so this stays null when the source has no objectType element.
    */
   public String objectType;

   /**
    * Icon/labels specs that are associated with a particular object type. The elements of
    * the array specify different (conditional) icon ids and icon labels that should be used
    * when an object of that type is represented.
    */
   public IconLabelSpec[] specCollection;
}
