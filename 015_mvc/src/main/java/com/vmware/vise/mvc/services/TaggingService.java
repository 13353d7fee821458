/*
 * Fetches every inventory service tag from the data service and builds a Tag for each result item.
 * One query asks for name, description, category name and resource object; the single result set
 * is then walked, with each item's property values copied into local strings. The Tag's object
 * reference is taken from the result item itself rather than from its properties. The data service
 * and spec builder are injected once and only read afterwards.
 */
package com.vmware.vise.mvc.services;

import com.google.common.collect.Lists;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.mvc.model.simple.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service will call inventory service data service to get tags for the
 * categories.
 *
 */
@Service
public class TaggingService {

   /**
    * Both fields are assigned only in the constructor.
    */
   private DataService dataService;
   private QuerySpecBuilder querySpecBuilder;

   /**
    * Constant used for retrieving data from core service.
    */
   public static final String TAG_TYPE = "inventoryservice:InventoryServiceTag";

   /**
    * TaggingService constructor.
    * 
    * @param dataService
    *           data service
    * @param querySpecBuilder
    *           query spec builder
    */
   @Autowired
   public TaggingService(final DataService dataService,
         final QuerySpecBuilder querySpecBuilder) {

      this.dataService = dataService;
      this.querySpecBuilder = querySpecBuilder;
   }

   /**
    * This method will call inventory service data service to get tags for the
    * categories.
    * 
    * @return List of Tag objects
    */
   public List<Tag> getTags() {

      Constraint constraint = new Constraint();
      // Limits the query to tag objects, so each result item describes one tag.
      constraint.targetType = TAG_TYPE;

      QuerySpec querySpec = querySpecBuilder
            .buildQuerySpec(constraint, new String[] { "name", 
                  "description", "categoryName", "resourceObject" });

      RequestSpec requestSpec = new RequestSpec();
      // A single query spec means the response is read only at resultSet[0].
      requestSpec.querySpec = new QuerySpec[] { querySpec };

      Response response = dataService.getData(requestSpec);
      List<Tag> list = Lists.newArrayList();

      for (ResultItem item : response.resultSet[0].items) {
         PropertyValue[] properties = item.properties;

         // Each text field stays empty if the item does not carry that property.
         String name = "";
         String description = "";
         String category = "";

         for (PropertyValue property : properties) {
            if (property.propertyName.equals("name")) {
               name = property.value.toString();
            }

            if (property.propertyName.equals("description")) {
               description = property.value.toString();
            }

            // The tag's category is stored by its name as text, not as a reference to a Category.
            if (property.propertyName.equals("categoryName")) {
               category = property.value.toString();
            }
         }

         // The item's resourceObject is cast to ManagedObjectReference, so it must be of that type
         // or null, otherwise the cast throws ClassCastException.
         list.add(new Tag(name, description, category,
               (ManagedObjectReference) item.resourceObject));
      }

      return list;
   }
}
