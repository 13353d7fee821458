package com.vmware.vise.mvc.util;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.mvc.model.data.ParamSpec;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.service.ClassLoaderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Helper class to handle with parameterSpecs.
 */
public class ParameterSpecHelper {
   private ParamSpec[] _parameterSpecs;
   private ClassLoaderService _classLoaderService;
   private ObjectMapper _objectMapper;

   public ParameterSpecHelper(ClassLoaderService classLoaderService,
         ObjectMapper objectMapper, ParamSpec[] paramSpecs) {
      _classLoaderService = classLoaderService;
      _objectMapper = objectMapper;
      _parameterSpecs = paramSpecs;
   }

   /**
    * Deserialize the parameterSpec from the json string.
    * A parameterSpec might be used by more than one paths.
    * It groups them by the propertyName.
    * @return propertyName is the key, and ParameterSpec list as the values.
    * @throws JsonParseException
    * @throws JsonMappingException
    * @throws IOException
    * @throws ClassNotFoundException
    */
   public Map<String, List<ParameterSpec>> getParameterSpecs()
         throws ClassNotFoundException, JsonParseException, JsonMappingException, IOException {
      // Specs sharing a property name end up in one list, in input order. Any load or conversion
      // failure aborts the whole call.
      Map<String, List<ParameterSpec>> propertyNameParametersMap = new HashMap<String, List<ParameterSpec>>();
      if (_parameterSpecs == null || _parameterSpecs.length == 0) {
         return propertyNameParametersMap;
      }

      for (ParamSpec paraSpec : _parameterSpecs) {
         String propName = paraSpec.propertyName;
         // Specs with a null or blank property name are dropped.
         if (propName == null || propName.trim().equals("")) {
            continue;
         }
         List<ParameterSpec> parameterSpecs = propertyNameParametersMap.get(propName);
         if (ArrayUtil.isNullOrEmpty(parameterSpecs)) {
            // First ParameterSpec for this path
            parameterSpecs = new ArrayList<ParameterSpec>();
            propertyNameParametersMap.put(propName, parameterSpecs);
         }

         // Create new ParameterSpec and add into the ParameterSpec list
         ParameterSpec param = new ParameterSpec();
         param.propertyName = propName;
         // The type name is resolved through the class loader service; an unknown name throws
         // ClassNotFoundException.
         Class<?> parameterType = _classLoaderService.loadClass(paraSpec.parameterType);

         // fromJson use the given object mapper to construct the object,
         // so we need to convert the original to be String first
         param.parameter = ObjectConvertUtils.fromJson(
               _objectMapper,
               parameterType,
               _objectMapper.writeValueAsString(paraSpec.parameter));

         // Add it to the list
         parameterSpecs.add(param);
      }
      return propertyNameParametersMap;
   }
}
