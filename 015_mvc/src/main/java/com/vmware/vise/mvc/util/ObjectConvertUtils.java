package com.vmware.vise.mvc.util;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ObjectConvertUtils {
   /**
    * Convert Json string to object
    * @param mapper ObjectMapper to be used
    * @param classType Type of the target object
    * @param jsonString Json string to be converted
    * @return Converted Object
    * @throws JsonParseException
    * @throws JsonMappingException
    * @throws IOException
    */
   public static Object fromJson(ObjectMapper mapper,
         Class<?> classType, String jsonString)
   throws JsonParseException,
   JsonMappingException, IOException{
      // Delegates to the given mapper, so its configuration governs the mapping; parse and mapping
      // failures propagate unchanged.
      return mapper.readValue(jsonString, classType);
   }
}
