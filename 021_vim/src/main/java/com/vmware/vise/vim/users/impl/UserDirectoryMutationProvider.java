/*
 * Checks that a user directory search spec resolves to exactly one user or group for a given
 * entity. It asks the data service for the entity's user-groups property, with the spec attached
 * as that property's parameter. The returned ValidationResult holds the spec as its result on a
 * single match and a UserNotFound error otherwise. Null comes back when the data service does not
 * return exactly one result set.
 */
package com.vmware.vise.vim.users.impl;

import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.users.UserDirectorySpec;

import java.util.Arrays;

/**
 * Mutation provider for {@link UserDirectorySpec}
 *
 */
public class UserDirectoryMutationProvider implements MutationProvider {

   private static final String USER_GROUPS_PROPERTY = "vsphere:userGroups";

   private DataService _dataService;

   /**
    * Creates instance
    *
    * @param dataService the data service
    */
   public UserDirectoryMutationProvider(DataService dataService) {
      _dataService = dataService;
   }

   public ValidationResult validate(Object entity, UserDirectorySpec parameter) {
      ValidationResult result = new ValidationResult();
      result.entity = entity;

      QuerySpec querySpec = QueryUtil.buildQuerySpec(new Object[] {entity}, new String[] {"vsphere:userGroups"});

      ParameterSpec param = new ParameterSpec();
      param.parameter = parameter;
      param.propertyName = USER_GROUPS_PROPERTY;
      // The spec is attached to the first property spec of the query, so the data service receives
      // it together with the request for the user-groups value.
      querySpec.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {param};

      RequestSpec dataRequest = new RequestSpec();
      dataRequest.querySpec = new QuerySpec[] {querySpec};
      Response response = _dataService.getData(dataRequest);
      // Only a single result set is accepted, so the loop below returns on its first pass.
      if (response.resultSet != null && response.resultSet.length == 1) {
         for (ResultSet resultSet : response.resultSet) {
            Object[] items = (Object[]) QueryUtil.findPropertyValueIn(USER_GROUPS_PROPERTY,
                  Arrays.asList(resultSet.items));
            UserSearchResult[] userGroups = (UserSearchResult[]) items;
            // A missing value, zero matches and several matches are all reported as not found.
            if (userGroups != null && userGroups.length == 1) {
               result.result = parameter;
            } else {
               UserNotFound error = new UserNotFound();
               error.setPrincipal((parameter.domain != null ? parameter.domain + "\\" : "") + parameter.searchString);
               result.error = error;
            }

            return result;
         }
      }

      return null;
   }
}
