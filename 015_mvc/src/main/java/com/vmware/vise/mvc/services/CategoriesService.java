/*
 * Fetches every inventory service category from the data service and turns each result item into a
 * Category. One query asks for four properties per category, the single result set is walked item
 * by item, and each item's property values are copied into local defaults. Associable entity types
 * arrive as qualified names whose local parts are passed through a fixed rename table before they
 * are stored. The two collaborators are injected once through the constructor and are only read
 * afterwards.
 */
package com.vmware.vise.mvc.services;

import com.google.common.collect.Lists;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.model.simple.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoriesService {

    private DataService _dataService;
    private QuerySpecBuilder _querySpecBuilder;


    /**
    *Maps legacy names for entity types with more meaningful ones for the UI
    */
   private static final Map<String, String> entityTypeNames = new HashMap<String, String>() {
      {
         // Keys are compared with the local part of each associable entity type QName; a local
         // part with no entry here is kept unchanged.
         put("com.vmware.content.library.Item",       "LibraryItem");
         put("com.vmware.content.Library",            "Library");
      }
   };

    /**
     * Spring supplies both collaborators, so getCategories can rely on them being set.
     */
    @Autowired
    public CategoriesService(DataService dataService, QuerySpecBuilder querySpecBuilder) {
        _dataService = dataService;
        _querySpecBuilder = querySpecBuilder;
    }

    public List<Category> getCategories() {

        RequestSpec requestSpec = new RequestSpec();

        Constraint constraint = new Constraint();
        // Restricts the query to category objects; the property names below must exist on this
        // type.
        constraint.targetType = "inventoryservice:InventoryServiceCategory";

        QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint,
                new String[] {
                        "name",
                        "description",
                        "multipleCardinality",
                        "associableEntityType"
                });

        // Only one query spec is sent, so the response is expected to hold exactly one result set,
        // read at index 0 below.
        requestSpec.querySpec = new QuerySpec[] { querySpec };

        Response response = _dataService.getData(requestSpec);
        List<Category> categories = Lists.newArrayList();

        for (ResultItem item : response.resultSet[0].items) {
            PropertyValue[] properties = item.properties;

            // Defaults used when an item lacks a property: empty text, false, and an empty type
            // array.
            String name = "";
            String description = "";
            boolean multipleCardinality = false;
            String[] associableEntityType = new String[0];

            for (PropertyValue property : properties) {
                if (property.propertyName.equals("name")) {
                    name = property.value.toString();
                }

                if (property.propertyName.equals("description")) {
                    description = property.value.toString();
                }

                if (property.propertyName.equals("multipleCardinality")) {
                    multipleCardinality = (Boolean)property.value;
                }

                // Runs for every property; the array is replaced only when this property is
                // associableEntityType with a non-null value, otherwise the previous array is
                // handed back.
                associableEntityType = extractAssociableEntityTypes(associableEntityType, property);
            }

            categories.add(new Category(name, description, multipleCardinality, associableEntityType));
        }

        return categories;
    }

    /**
     * Builds a fresh array with one normalized name per QName, e.g. a local part
     * "com.vmware.content.Library" becomes "Library"; a null value or any other property leaves
     * the given array as it was.
     */
    private String[] extractAssociableEntityTypes(String[] associableEntityType, PropertyValue property) {
        if (property.propertyName.equals("associableEntityType") && property.value != null) {
            QName[] entityTypes = (QName[])property.value;
            associableEntityType = new String[entityTypes.length];
            for (int i = 0; i < entityTypes.length; i++) {
               String normalizedName = normalizeName(entityTypes[i].getLocalPart());
               associableEntityType[i] = normalizedName;
            }
         }
        return associableEntityType;
    }

    /**
     * Looks the name up in entityTypeNames and falls back to the input, so unknown types reach the
     * UI under their raw local part.
     */
    private String normalizeName(String entityTypeName) {
      if (entityTypeNames.containsKey(entityTypeName)) {
         return entityTypeNames.get(entityTypeName);
      }

      return entityTypeName;
   }

}
