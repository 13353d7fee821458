package com.vmware.vise.mvc.relateditems.model;

import java.util.List;
import java.util.Map;

/**
 * The items of one simple relation of an object, sent as a Json object.
 */
public class SimpleRelatedItemResult {

   /**
    * The label of the relation (from its RelationSpec).
    */
   public String label;

   /**
    * The related items, each a map of its properties.
    */
   public List<Map<String, Object>> relatedItems;
}
