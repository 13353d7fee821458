package com.vmware.vise.mvc.search.model;

import com.vmware.vise.mvc.model.ResourceObject;

import java.util.List;

/**
 * The objects of one type found by a quick search, with the type's labels and icon.
 */
public class QuickSearchResult {

   //Icon representing the type.
   public String icon;

   //Display name of the type.
   public String label;

   //Display name of the type, plural.
   public String labelPlural;

   //The objects of the type that match the search text.
   public List<ResourceObject> results;
}
