package com.vmware.vise.util.serialization;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The JSON mapper of the server: it ignores the properties of the JSON text
 * that the target class lacks, instead of failing on them.
 */
public class JsonObjectMapper extends ObjectMapper {

   public JsonObjectMapper() {
      configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   }
}
