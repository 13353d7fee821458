package com.vmware.vise.mvc.controllers;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.mvc.model.data.MultiPropertyRequestSpec;
import com.vmware.vise.mvc.model.data.ParamSpec;
import com.vmware.vise.mvc.util.ParameterSpecHelper;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.service.ClassLoaderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Generic controller for accessing managed objects data by considering the
 * specifically needed model
 */
@Controller
@RequestMapping(value = "/data", method = RequestMethod.GET)
public class DataAccessController extends ExceptionHandler {

    private final static String OBJECT_ID = "id";

    private final static Log _logger = LogFactory
            .getLog(DataAccessController.class);

    private final DataService _dataService;
    private final ObjectReferenceService _objectReferenceService;
    private final ClassLoaderService _classLoaderService;
    private final ObjectMapper _objectMapper;
    private final QueryBindingServiceFactory _queryBindingServiceFactory;
    private final QueryService _queryService;

    @Autowired
    public DataAccessController(DataService service, ObjectMapper mapper,
            @Qualifier("objectReferenceService")
            ObjectReferenceService objectReferenceService,
            ClassLoaderService classLoaderService,
            QueryBindingServiceFactory queryBindingServiceFactory,
            QueryServiceFactory queryServiceFactory) {
        _dataService = service;
        _objectMapper = mapper;
        _objectReferenceService = objectReferenceService;
        _classLoaderService = classLoaderService;
        _queryBindingServiceFactory = queryBindingServiceFactory;
        _queryService = queryServiceFactory.getQueryService();
    }

    /**
     * Fetch a model object based on modelName
     * @param objectId  The id of the managed object
     * @param modelName The name of the model class
     * @return The model object
     * @throws ClassNotFoundException
     */
    @RequestMapping("/{objectId:.*}")
    public @ResponseBody <T> T getData(
            @PathVariable("objectId") String objectId,
            @RequestParam(value = "model", required = true)
            String modelName) throws ClassNotFoundException {

        if(StringUtil.isNullOrEmpty(modelName)) {
            return null;
        }

        Object objectRef = _objectReferenceService.getReference(objectId, true);

        Class<T> modelType = (Class<T>) _classLoaderService.loadClass(modelName);
        if (modelType.isAnnotationPresent(QueryBinding.class)) {
            return _queryBindingServiceFactory.getQueryBindingService()
                    .prepare(modelType).fetch(objectRef);
        }
        throw new UnsupportedOperationException(
            "Not supported model class " + modelType);
    }


    /**
     * Method is used to obtain predefined property values
     * from Data Core
     *
     * @param objectId The requested object id
     *
     * @param properties The string representation of all property names
     * separated with comma needed for objectId object
     *
     * @return row of object properties. The object properties are
     * supposed to be listed in the Json encoded objects along with
     * their originating objectID
     *
     * @throws Exception
     */
    @RequestMapping("/properties/{objectId:.*}")
    public @ResponseBody Map<String,Object> getProperties(
            @PathVariable("objectId") String objectId,
            @RequestParam(value = "properties", required = true)
            String properties) throws Exception {
        return getPropertiesWithParams(objectId, properties, null);
    }

    /**
     * Method is used to obtain predefined property values
     * from Data Core
     *
     * @param objectId The requested object id
     *
     * @param relation The name of the relation object
     *
     * @param targetType The type of the target object of the relation
     *
     * @param properties The string representation of all property names
     * separated with comma needed for objectId object
     *
     * @return row of object properties. The object properties are
     * supposed to be listed in the Json encoded objects along with
     * their originating objectID
     *
     * @throws Exception
     */
    @RequestMapping("/propertiesByRelation/{objectId:.*}")
    public @ResponseBody PropertyValue[] getPropertiesForRelatedObject(
            @PathVariable("objectId") String objectId,
            @RequestParam(value = "relation", required = true)
            String relation,
            @RequestParam(value = "targetType", required = true)
            String targetType,
            @RequestParam(value = "properties", required = true)
            String properties) throws Exception {

        Object objectRef = _objectReferenceService.getReference(objectId, true);
        String[] props = properties.split(",");

        return QueryUtil.getPropertiesForRelatedObjects(
                _dataService, objectRef, relation,
                targetType, props);
    }

    /**
     * Method is used to obtain predefined property values
     * from Data Core
     *
     * @param objectId  The requested object id
     *
     * @param properties The string representation of all property names
     * separated with comma needed for objectId object
     *
     * @param specs  The accompanying parameter specs
     *
     * @return row of object properties. The object properties are
     * supposed to be listed in the Json encoded objects along with
     * their originating objectID
     *
     * @throws Exception
     */
    @RequestMapping(value = "/propertiesWithParameters/{objectId:.*}", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getProperties(
            @PathVariable("objectId") String objectId,
            @RequestParam(value = "properties", required = true)
            String properties,
            @RequestBody
            ParamSpec[] specs)
                    throws Exception {

        ParameterSpecHelper paramHelper = new ParameterSpecHelper(
            _classLoaderService, _objectMapper, specs);
        return getPropertiesWithParams(objectId,
                properties, paramHelper.getParameterSpecs());
    }


    /**
     * Method is used to obtain predefined property values from Data Core
     *
     * @param spec  data required for retrieval of desired info
     * @return a map of resourceObjectId -> map of propertyname -> propertyvalue
     * @throws Exception
     */
    @RequestMapping(value = "/multipleProperties", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> getProperties(
        @RequestBody MultiPropertyRequestSpec spec) throws Exception {
        if (spec.objectIds == null || spec.objectIds.length == 0) {
            return Collections.emptyMap();
        }

        Object[] objectRefs = new Object[spec.objectIds.length];
        String objectType = null;
        String objectTypeOfPreviousObject = null;
        for (int i = 0; i < spec.objectIds.length; i++) {
            objectRefs[i] = _objectReferenceService.getReference(
                spec.objectIds[i], true);
            objectType = _objectReferenceService
                    .getResourceObjectType(objectRefs[i]);
            if (objectTypeOfPreviousObject !=  null
                    && !objectTypeOfPreviousObject.equals(objectType)) {
                throw new IllegalArgumentException("Cannot retrieve properties "
                        + "for heterogeneous object set.");
            }
            objectTypeOfPreviousObject = objectType;
        }

        ParameterSpecHelper paramHelper = new ParameterSpecHelper(
                _classLoaderService, _objectMapper, spec.params);
        Map<String, List<ParameterSpec>> parameterMap = paramHelper.
                getParameterSpecs();

        List<String> properties =
                new ArrayList<String>(Arrays.asList(spec.properties));
        properties.add("@modelKey");

        List<PropertyPredicate> predicates =
                buildFilterSpec(objectRefs, parameterMap);

        ResultSet rs = _queryService.select(properties)
                .from(objectType)
                .where(LogicalOperator.AND, predicates)
                .fetch();

        Map<String, Object> map = new HashMap<String, Object>();
        for(ResourceItem item : rs.getItems()) {
            Object modelKey = item.getKey();
            String objectId = _objectReferenceService
                    .getUid(modelKey, true);
            Map<String, Object> objProps = new HashMap<String, Object>();
            map.put(objectId, objProps);
            for (String prop : spec.properties) {
                objProps.put(prop, item.get(prop));
            }
        }
        return map;
    }

    /**
     * Method is used to obtain predefined property values
     * from Data Core
     *
     * @param objectId The requested object id
     * @param properties The string representation of all property names
     * separated with comma needed for objectId object
     * @param parameterMap The parameter map
     *
     * @return row of object properties. The object properties are
     * supposed to be listed in the Json encoded objects along with
     * their originating objectID
     */
    private Map<String, Object> getPropertiesWithParams(
        String objectId, String properties,
        Map<String, List<ParameterSpec>> parameterMap) {

        Object objectRef = _objectReferenceService.getReference(objectId, true);
        String[] props;

        if (StringUtil.isNullOrWhitespace(properties)) {
            // return an empty set if no props have been specified
            props = new String[0];
        } else {
            props = properties.split(",");
        }

        List<String> project = new ArrayList<String>(Arrays.asList(props));
        project.add("@modelKey");

        List<PropertyPredicate> predicates =
                buildFilterSpec(new Object[]{objectRef}, parameterMap);

        String objectType =
                _objectReferenceService.getResourceObjectType(objectRef);
        ResultSet rs = _queryService.select(project)
                .from(objectType)
                .where(LogicalOperator.AND, predicates)
                .fetch();

        Map<String, Object> map = new HashMap<String, Object>();
        for(ResourceItem item : rs.getItems()) {
            Object modelKey = item.getKey();
            map.put(OBJECT_ID, _objectReferenceService.getUid(modelKey, true));
            for (String prop : props) {
                map.put(prop, item.get(prop));
            }
        }
        return map;
    }

    private List<PropertyPredicate> buildFilterSpec(
            Object[] objectSet, Map<String, List<ParameterSpec>> parameterMap) {
        List<PropertyPredicate> predicates = new ArrayList<PropertyPredicate>();
        predicates.add(new PropertyPredicate("@modelKey",
           PropertyPredicate.ComparisonOperator.IN, Arrays.asList(objectSet)));

        if (parameterMap != null && !parameterMap.isEmpty()) {
            for (Map.Entry<String, List<ParameterSpec>> entry :
                parameterMap.entrySet()) {
                for (ParameterSpec parameterSpec : entry.getValue()) {
                    predicates.add(new PropertyPredicate(entry.getKey()
                            + "/@param",
                            PropertyPredicate.ComparisonOperator.EQUAL, parameterSpec.parameter));
                }
            }
        }
        return predicates;
    }

}
