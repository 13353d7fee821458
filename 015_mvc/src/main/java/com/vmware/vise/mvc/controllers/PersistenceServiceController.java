/*
 * Wraps the persistence service in HTTP endpoints under /persistence that query metadata and user
 * data, save user data, remove entries by uid and reset the store. The query handlers build a
 * one-condition SearchCriteria from the key, value and op parameters. Every OperationResult from
 * the service goes through getResultfromOperationResult, which turns a null result or a set error
 * into a PersistenceException and otherwise returns the payload. Request values are checked before
 * any service call, and bad input raises IllegalArgumentException.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.PersistenceException;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.SearchCondition;
import com.vmware.vise.store.SearchCriteria;
import com.vmware.vise.store.UserData;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/persistence", method = RequestMethod.GET)
public class PersistenceServiceController extends ExceptionHandler {

   private static final Log _logger = LogFactory
         .getLog(PersistenceServiceController.class);

   private final PersistenceService _persistenceService;

   @Autowired
   public PersistenceServiceController(PersistenceService persistenceService) {
      _persistenceService = persistenceService;
   }

   @RequestMapping("/metadata")
   @ResponseBody
   public Object getMetaData(@RequestParam ("key") String key,
         @RequestParam ("value") String value,
         @RequestParam ("op") String op,
         @RequestParam ("path") String path) throws Exception {

      // An empty path or the literal string "undefined" becomes null before the query runs.
      path = getValidatedPath(path);
      // Key, value and op must all be non-empty, or the request fails before the service is
      // called.
      SearchCondition searchCondition = createSearchCondition(key, value, op);
      SearchCriteria criteria = new SearchCriteria();
      criteria.conditions = new SearchCondition[]{searchCondition};
      OperationResult result = _persistenceService.queryMetadata(path, criteria, null/*cookie*/);
      return getResultfromOperationResult(result);
   }

   @RequestMapping("/data")
   @ResponseBody
   public Object getData(@RequestParam ("key") String key,
         @RequestParam ("value") String value,
         @RequestParam ("op") String op,
         @RequestParam ("path") String path) throws Exception {
      
      // The same path rules and single-condition criteria as getMetaData are used, but against
      // user data.
      path = getValidatedPath(path);
      SearchCondition searchCondition = createSearchCondition(key, value, op);
      SearchCriteria criteria = new SearchCriteria();
      criteria.conditions = new SearchCondition[]{searchCondition};
      OperationResult result = _persistenceService.queryUserData(path, criteria, null/*cookie*/);
      return getResultfromOperationResult(result);
   }

   @RequestMapping(value = "/save", method = RequestMethod.POST)
   @ResponseBody
   public Object saveData(@RequestBody UserData userData) throws Exception {
      
      // The user data must carry a value and a metadata uid before it is saved.
      validateUserData(userData);
      OperationResult result = _persistenceService.setUserData(userData, 
            false/*merge*/, null/*cookie*/);
      return getResultfromOperationResult(result);
   }

   @RequestMapping(value = "/remove", method = RequestMethod.DELETE)
   @ResponseBody
   public void removeData(@RequestParam("uid") String[] uids) throws Exception {
      // A null or empty uid list is rejected before any service call.
      if (ArrayUtil.isNullOrEmpty(uids)) {
         throw new IllegalArgumentException(
               "uids cannot be empty null when removing the data.");
      }
      OperationResult[] result = 
            _persistenceService.removeUserData(uids, null/*version*/, null/*cookie*/);
      // The results are checked in order and the first failing one throws, so later results are
      // not inspected, although the service call has already run for every uid.
      for (int i = 0; i < result.length; i++) {
         getResultfromOperationResult(result[i]);
      }
   }

   @RequestMapping(value = "/reset", method = RequestMethod.DELETE)
   @ResponseBody
   public Object reset() throws Exception {
      OperationResult result = _persistenceService.reset();
      return getResultfromOperationResult(result);
   }

   private SearchCondition createSearchCondition(String key, String value,
         String op) throws Exception {

      // All three parts are required; for example, an empty value with a non-empty key and op is
      // rejected, and the message shows all three values.
      if (StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(value)
            || StringUtil.isNullOrEmpty(op)) {
         throw new IllegalArgumentException(
               "SearchCondition attribute cannot have null values. Key: " + key
                     + ", value: " + value + ", op: " + op);
      }

      SearchCondition searchCondition = new SearchCondition();
      searchCondition.key = key;
      searchCondition.value = value;
      searchCondition.op = op;

      return searchCondition;
   }

   private Object getResultfromOperationResult(OperationResult result)
         throws Exception {
      // A null result is treated as a failure, not as an empty answer.
      if(result == null) {
         throw new PersistenceException("Operation result obtained is null");
      }
      
      if (result.error != null) {
         // The error's string form is appended to the message; the original error is not attached
         // as a cause.
         throw new PersistenceException("Operation result has error."
               + result.error);
      }

      // For the removal path this payload is discarded, and only the checks above matter.
      return result.result;
   }

   private String getValidatedPath(String path) {
      // The literal "undefined" is handled like an empty path and gives null.
      if(StringUtil.isNullOrEmpty(path) || path.equals("undefined")) {
         return null;
      }
      
      return path;
   }
   
   private void validateUserData(UserData userData) {
      // Checks two things: that a value is present and that metadata with a non-empty uid is
      // present. Either failure raises an IllegalArgumentException with the same message.
      if (userData == null || userData.value == null) {
         throw new IllegalArgumentException(
               "Userdata and userdata.value cannot be null.");
      }

      if (userData.metadata == null
            || StringUtil.isNullOrEmpty(userData.metadata.uid)) {
         throw new IllegalArgumentException(
               "Userdata and userdata.value cannot be null.");
      }
   }
}
