/*
 * Exposes POST endpoints under /mutation that turn request data into property objects and pass
 * them to the mutation service to apply, validate, add or remove. Most handlers follow the same
 * path. loadSpecType resolves the requested class name and checks that a registered mutation
 * provider accepts it, the body is bound to an instance with the shared object mapper, and object
 * ids are turned into references just before the service call. A failure while resolving the type
 * or reading the body is not thrown; it is put in the error field of a new result that is returned
 * to the client. The first apply handler instead sends the raw body map as a parameter inside a
 * ResourceSpec and never resolves a type.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.mvc.util.ObjectConvertUtils;
import com.vmware.vise.util.service.ClassLoaderService;
import com.vmware.vise.util.service.ServiceRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mutation")
public class MutationServiceController extends ExceptionHandler {

   private final MutationService _mutationService;
   private final ObjectReferenceService _objRefService;
   private final ClassLoaderService _classLoaderService;
   /**
    * Shared Jackson mapper that every handler uses to bind request bodies to the resolved spec
    * classes.
    */
   private final ObjectMapper _objectMapper;
   /**
    * Holds the registered MutationProvider services whose public method signatures decide, in
    * loadSpecType, which classes a request may name.
    */
   private final ServiceRegistry _serviceRegistry;

   private final static Log _logger = LogFactory
         .getLog(MutationServiceController.class);

   @Autowired
   public MutationServiceController(MutationService mutationService,
         ClassLoaderService classLoaderService,
         ObjectMapper objectMapper,
         @Qualifier("objectReferenceService") ObjectReferenceService objRefService,
         ServiceRegistry serviceRegistry) {
      _mutationService = mutationService;
      _classLoaderService = classLoaderService;
      _objectMapper = objectMapper;
      _objRefService = objRefService;
      _serviceRegistry = serviceRegistry;
   }

   /**
    * The .* pattern keeps dots inside the id, which Spring's default path matching would otherwise
    * cut off as a file extension.
    */
   @RequestMapping(value = "/{objectId:.*}", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult apply(
         @PathVariable("objectId") String objectId,
         @RequestParam (value = "propertyName", required = true) String propertyName,
         @RequestBody Map<String, Object> property) {

      // Builds a single-object, single-property spec: the identity constraint targets the
      // referenced object, and the raw body map is the only parameter of the named property.
      ResourceSpec spec = new ResourceSpec();
      Object objRef = _objRefService.getReference(objectId);

      ObjectIdentityConstraint objIdentityConstraint =
            new ObjectIdentityConstraint();
      objIdentityConstraint.target = objRef;

      spec.constraint = objIdentityConstraint;

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = new String[] {propertyName};

      ParameterSpec parameterSpec = new ParameterSpec();
      parameterSpec.parameter = property;
      propertySpec.parameters = new ParameterSpec[] {parameterSpec};
      spec.propertySpecs = new PropertySpec[] {propertySpec};

      // Only the first element of the array from applyData is returned; the spec built above holds
      // one property spec.
      return _mutationService.applyData(spec)[0];
   }

   @RequestMapping(value = "/apply/{objectId:.*}", method=RequestMethod.POST)
   @ResponseBody
   public OperationResult apply(
         @PathVariable("objectId") String objectId,
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      OperationResult result = new OperationResult();

      Object propertyObject = null;

      try {
         // The class must pass loadSpecType before any JSON is read into it, so an unknown name or
         // a class no provider accepts ends here with a ClassNotFoundException in result.error.
         Class<?> propertyObjectType = loadSpecType(propertyObjectName);

         propertyObject = ObjectConvertUtils.fromJson(
               _objectMapper,
               propertyObjectType,
               json);

      } catch(Exception e) {
         // no logging, as we expect that this exception will be propagated to the
         // client and the client will need to handle it
         result.error = e;
         return result;
      }

      // The reference is looked up only after the body has parsed, so a bad body never reaches the
      // reference service.
      Object objRef = _objRefService.getReference(objectId);

      return _mutationService.apply(objRef, propertyObject);
   }

   @RequestMapping(value = "/applyMultiSpec/{objectId:.*}", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult applyMultiSpec(
         @PathVariable("objectId") String objectId,
         @RequestParam("propertyObjectType") String propertyObjectName,
         @RequestBody List<Map<String, Object>> properties) {
      // Each map in the list becomes one object of the same type; for example, two maps with one
      // propertyObjectType give a two-element array that is applied to the one target in a single
      // call.
      Object[] propertyObjects = new Object[properties.size()];
      try {
         Class<?> propertyObjectType =
                  loadSpecType(propertyObjectName);
         for (int i = 0; i < properties.size(); i++) {
            // Each map is copied into a JSONObject and serialized again, so the mapper can bind it
            // like a JSON body; values pass through org.json's own conversion on the way.
            JSONObject jsonInput = new JSONObject();
            for (Map.Entry<String, Object> entry : properties.get(i).entrySet()) {
               jsonInput.put(entry.getKey(), entry.getValue());
            }
            propertyObjects[i] =
                     _objectMapper.readValue(jsonInput.toString(),
                              propertyObjectType);
         }
      } catch (Exception e) {
         // A failure on any element drops every element parsed before it and returns one error
         // result in place of the service call.
         OperationResult result = new OperationResult();
         result.error = e;
         return result;
      }

      Object objectRef = _objRefService.getReference(objectId);

      return _mutationService.applyMultiSpec(objectRef, propertyObjects);
   }

   @RequestMapping(value = "/applyOnMultiEntity", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult[] applyOnMultiEntity(
         @RequestParam (value = "objectIds", required = true) String[] objectIds,
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      // Applies one property object to many targets; the body is parsed once and shared by all of
      // them.
      OperationResult result = new OperationResult();

      Object propertyObject = null;
      try {
         Class<?> propertyObjectType =
               loadSpecType(propertyObjectName);

         propertyObject =
               ObjectConvertUtils.fromJson(_objectMapper, propertyObjectType,
                     json);
      } catch (Exception e) {
         // no logging, as we expect that this exception will be propagated to
         // the
         // client and the client will need to handle it
         result.error = e;
         // On a parse error the array has exactly one element, whatever the number of objectIds,
         // so its positions do not line up with the ids.
         return new OperationResult[] {result};
      }

      int length = objectIds.length;
      Object[] objRefs = new Object[length];
      // References are built in the order of objectIds, so objRefs[i] belongs to objectIds[i] when
      // the service receives them.
      for (int i = 0; i < length; i++) {
         objRefs[i] = _objRefService.getReference(objectIds[i]);
      }

      return _mutationService.applyOnMultiEntity(objRefs, propertyObject);
   }

   @RequestMapping(value = "/validateOnMultiEntity", method = RequestMethod.POST)
   @ResponseBody
   public ValidationResult[] validateOnMultiEntity(
         @RequestParam (value = "objectIds", required = true) String[] objectIds,
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      // Mirrors applyOnMultiEntity, but asks the service to validate the shared property object
      // against each target instead of applying it.
      ValidationResult result = new ValidationResult();

      Object propertyObject = null;
      try {
         Class<?> propertyObjectType =
               loadSpecType(propertyObjectName);

         propertyObject =
               ObjectConvertUtils.fromJson(_objectMapper, propertyObjectType,
                     json);
      } catch (Exception e) {
         // no logging, as we expect that this exception will be propagated to
         // the
         // client and the client will need to handle it
         result.error = e;
         // As in applyOnMultiEntity, a parse error yields a one-element array whatever the number
         // of ids.
         return new ValidationResult[] {result};
      }

      int length = objectIds.length;
      Object[] objRefs = new Object[length];
      for (int i = 0; i < length; i++) {
         objRefs[i] = _objRefService.getReference(objectIds[i]);
      }

      return _mutationService.validateOnMultiEntity(objRefs, propertyObject);
   }

   @RequestMapping(value = "/validate/{objectId:.*}", method = RequestMethod.POST)
   @ResponseBody
   public ValidationResult validate(
         @PathVariable("objectId") String objectId,
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      ValidationResult result = new ValidationResult();

      Object propertyObject = null;
      try {
         Class<?> propertyObjectType =
               loadSpecType(propertyObjectName);

         propertyObject = ObjectConvertUtils.fromJson(_objectMapper,
                     propertyObjectType, json);

      } catch (Exception e) {
         // no logging, as we expect that this exception will be propagated to
         // the
         // client and the client will need to handle it
         result.error = e;
         return result;
      }

      // The reference is resolved only once the property object has been built.
      Object objRef = _objRefService.getReference(objectId);

      return _mutationService.validate(objRef, propertyObject);
   }

   @RequestMapping(value = "/validateSpec", method = RequestMethod.POST)
   @ResponseBody
   public ValidationResult validate(
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      ValidationResult result = new ValidationResult();

      Object propertyObject = null;
      try {
         Class<?> propertyObjectType =
               loadSpecType(propertyObjectName);

         propertyObject = ObjectConvertUtils.fromJson(_objectMapper,
               propertyObjectType, json);

      } catch (Exception e) {
         // no logging, as we expect that this exception will be propagated to
         // the client and the client will need to handle it
         result.error = e;
         return result;
      }

      // A null target asks the service to validate the spec alone, not against an existing object.
      return _mutationService.validate(null, propertyObject);
   }

   @RequestMapping(value = "/validateMultiSpec", method = RequestMethod.POST)
   @ResponseBody
   public ValidationResult[] validateMultiSpec(
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody List<Map<String, Object>> properties) {
      // A missing or empty list returns null, not an empty array, and no type lookup is done.
      if (properties == null || properties.size() == 0) {
         return null;
      }
      Object[] propertyObjects = new Object[properties.size()];
      try {
         Class<?> propertyObjectType =
                  loadSpecType(propertyObjectName);
         for (int i = 0; i < properties.size(); i++) {
            JSONObject jsonInput = new JSONObject();
            for (Map.Entry<String, Object> entry : properties.get(i).entrySet()) {
               jsonInput.put(entry.getKey(), entry.getValue());
            }
            // Each element is bound through ObjectConvertUtils.fromJson, while applyMultiSpec
            // calls the mapper's readValue directly.
            propertyObjects[i] =
                     ObjectConvertUtils.fromJson(_objectMapper,
                              propertyObjectType, jsonInput.toString());
        }
      } catch (Exception e) {
         ValidationResult result = new ValidationResult();
         result.error = e;
         return new ValidationResult[] {result};
      }
      // As in validateSpec, there is no target object, so only the specs are validated.
      return _mutationService.validateMultiSpec(null, propertyObjects);
   }

   @RequestMapping(value = "/add", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult add(
         @RequestParam (value = "propertyObjectType", required = true) String propertyObjectName,
         @RequestBody String json) {

      OperationResult result = new OperationResult();

      Object propertyObject = null;
      try {
         Class<?> propertyObjectType =
               loadSpecType(propertyObjectName);

         propertyObject = ObjectConvertUtils.fromJson(_objectMapper,
               propertyObjectType, json);

      } catch (Exception e) {
         // no logging, as we expect that this exception will be propagated to
         // the client and the client will need to handle it
         result.error = e;
         return result;
      }

      // There is no target reference; the property object alone describes what is to be added.
      return _mutationService.add(propertyObject);
   }

   @RequestMapping(value = "/remove/{objectId:.*}", method = RequestMethod.POST)
   @ResponseBody
   public OperationResult remove(
         @PathVariable("objectId") String objectId,
         @RequestParam (value = "propertyObjectType", required = false) String propertyObjectName,
         @RequestBody String json) {

      OperationResult result = new OperationResult();

      Object propertyObject = null;
      try {
         // not mandatory at the moment
         propertyObject = loadPropertyObject(propertyObjectName, json);

      } catch (Exception e) {
         // Unlike the other handlers, this one also logs the failure before returning it to the
         // client.
         result.error = e;
         _logger.error(String.format("Failed to load property object: %s",
               propertyObjectName), e);
         return result;
      }

      Object objRef = _objRefService.getReference(objectId);

      // propertyObject is null when no type name was sent, so the service gets only the target
      // reference.
      return _mutationService.remove(objRef, propertyObject);
   }

   private Object loadPropertyObject(String propertyObjectName, String json)
         throws IOException, ClassNotFoundException {
      // Returns null without reading the body when no type name is given; otherwise it resolves
      // and binds the type as the other handlers do.
      Object propertyObject = null;
      if (propertyObjectName == null) {
         return propertyObject;
      }
      Class<?> propertyObjectType =
            loadSpecType(propertyObjectName);

      propertyObject =
            ObjectConvertUtils.fromJson(_objectMapper, propertyObjectType, json);
      return propertyObject;
   }

   /**
    * Loads the named type only when a registered MutationProvider takes it (or an array of it)
    * as a parameter, so that a request body is read into no other class.
    */
   private Class<?> loadSpecType(String propertyObjectName) throws ClassNotFoundException {
      // The class is loaded first; the provider scan below only decides whether it is returned or
      // rejected.
      Class<?> type = _classLoaderService.loadClass(propertyObjectName);
      List<Object> providers = _serviceRegistry.getServices(MutationProvider.class.getName());
      // When no providers are registered, every name falls through to the ClassNotFoundException
      // at the end.
      if (providers != null) {
         for (Object provider : providers) {
            // getMethods lists each provider's public methods, inherited ones included, taken from
            // its runtime class.
            for (Method method : provider.getClass().getMethods()) {
               for (Class<?> parameterType : method.getParameterTypes()) {
                  // Accepts the type as a parameter itself or as the element type of an array
                  // parameter; for example, a provider method taking Foo[] admits Foo.
                  // getComponentType is null for non-array parameters, so it never matches a
                  // loaded class.
                  if (type == parameterType || type == parameterType.getComponentType()) {
                     return type;
                  }
               }
            }
         }
      }
      // The name reaches the client through the error field of the calling handler's result.
      throw new ClassNotFoundException(propertyObjectName + " is not a mutation spec type");
   }
}
