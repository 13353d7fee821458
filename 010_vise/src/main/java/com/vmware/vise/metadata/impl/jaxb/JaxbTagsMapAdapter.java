package com.vmware.vise.metadata.impl.jaxb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * For JAXB mapping.
 * <p>
 * JAXB adapter for Map<String, String>
 */
public class JaxbTagsMapAdapter extends XmlAdapter<JaxbTags, Map<String, String>> {
   /**
    * Converts a value type to a bound type.
    *
    * @param wrapper the value to be converted, may be null
    * @return the converted value, an empty map if the argument is null or has no tags
    * @throws Exception if there's an error during the conversion
    */
   @Override
   public Map<String, String> unmarshal(JaxbTags wrapper) throws Exception {
      // A missing wrapper and an empty list both give an immutable empty map, so callers must not
      // add to the result.
      if (wrapper == null) {
         return Collections.emptyMap();
      }

      List<JaxbTag> entries = wrapper.getTags();
      if (entries == null || entries.isEmpty()) {
         return Collections.emptyMap();
      }

      // If a name appears more than once, the later entry overwrites the earlier one.
      Map<String, String> tags = new HashMap<String, String>(entries.size());
      for (JaxbTag tag : entries) {
         tags.put(tag.getName(), tag.getValue());
      }

      return tags;
   }

   /**
    * Converts a bound type to a value type.
    *
    * @param tags the value to be converted, may be null
    * @return the converted value, null if the argument is null or empty
    * @throws Exception if there's an error during the conversion
    */
   @Override
   public JaxbTags marshal(Map<String, String> tags) throws Exception {
      // Returning null for an empty map leaves the element out. Reading it back then gives an
      // empty map, not null.
      if (tags == null || tags.isEmpty()) {
         return null;
      }

      List<JaxbTag> entries = new ArrayList<JaxbTag>(tags.size());
      // Entries are written in the map's iteration order.
      for (Map.Entry<String, String> entry : tags.entrySet()) {
         String name = entry.getKey();
         String value = entry.getValue();
         entries.add(new JaxbTag(name, value));
      }

      return new JaxbTags(entries);
   }
}
