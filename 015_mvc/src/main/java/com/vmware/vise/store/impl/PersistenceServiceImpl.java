package com.vmware.vise.store.impl;

import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.SearchCondition;
import com.vmware.vise.store.SearchCriteria;
import com.vmware.vise.store.UserData;
import com.vmware.vise.store.UserDataMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the user data in memory, by uid, until the server stops. Versions are not kept: a
 * version given to a call is not checked.
 */
public class PersistenceServiceImpl implements PersistenceService {

   private final Map<String, UserData> _data = new ConcurrentHashMap<String, UserData>();

   @Override
   public OperationResult getUserData(String uid, String version, Object cookie) {
      return result(uid == null ? null : _data.get(uid));
   }

   @Override
   public OperationResult setUserData(UserData userData, boolean merge, Object cookie) {
      if (userData == null || userData.metadata == null || userData.metadata.uid == null) {
         return error(new IllegalArgumentException("User data needs a uid."));
      }
      synchronized (_data) {
         UserData old = _data.get(userData.metadata.uid);
         if (merge && old != null && old.value instanceof Map && userData.value instanceof Map) {
            Map<Object, Object> value = new LinkedHashMap<Object, Object>((Map<?, ?>) old.value);
            value.putAll((Map<?, ?>) userData.value);
            userData.value = value;
         }
         _data.put(userData.metadata.uid, userData);
      }
      return result(userData.metadata);
   }

   @Override
   public OperationResult queryMetadata(String path, SearchCriteria criteria, Object cookie) {
      try {
         List<UserDataMetadata> found = new ArrayList<UserDataMetadata>();
         for (UserData userData : find(path, criteria)) {
            found.add(userData.metadata);
         }
         return result(found.toArray(new UserDataMetadata[found.size()]));
      } catch (IllegalArgumentException e) {
         return error(e);
      }
   }

   @Override
   public OperationResult queryUserData(String path, SearchCriteria criteria, Object cookie) {
      try {
         List<UserData> found = find(path, criteria);
         return result(found.toArray(new UserData[found.size()]));
      } catch (IllegalArgumentException e) {
         return error(e);
      }
   }

   @Override
   public OperationResult[] removeUserData(String[] uids, String version, Object cookie) {
      OperationResult[] results = new OperationResult[uids.length];
      for (int i = 0; i < uids.length; i++) {
         results[i] = _data.remove(uids[i]) != null ? result(uids[i])
               : error(new IllegalArgumentException("No user data with uid " + uids[i]));
      }
      return results;
   }

   @Override
   public OperationResult reset() {
      _data.clear();
      return result(null);
   }

   private List<UserData> find(String path, SearchCriteria criteria) {
      List<UserData> found = new ArrayList<UserData>();
      for (UserData userData : _data.values()) {
         if (path != null && !path.equals(userData.metadata.path)) {
            continue;
         }
         boolean meets = true;
         if (criteria != null && criteria.conditions != null) {
            for (SearchCondition condition : criteria.conditions) {
               meets = meets && meets(userData.metadata, condition);
            }
         }
         if (meets) {
            found.add(userData);
         }
      }
      return found;
   }

   private static boolean meets(UserDataMetadata metadata, SearchCondition condition) {
      String field;
      if ("uid".equals(condition.key)) {
         field = metadata.uid;
      } else if ("path".equals(condition.key)) {
         field = metadata.path;
      } else {
         throw new IllegalArgumentException("Unknown search key: " + condition.key);
      }
      if ("NOT_EQUALS".equals(condition.op)) {
         return field == null || !field.equals(condition.value);
      }
      if (field == null) {
         return false;
      }
      if ("EQUALS".equals(condition.op)) {
         return field.equals(condition.value);
      } else if ("STARTS_WITH".equals(condition.op)) {
         return field.startsWith(condition.value);
      } else if ("ENDS_WITH".equals(condition.op)) {
         return field.endsWith(condition.value);
      } else if ("CONTAINS".equals(condition.op)) {
         return field.contains(condition.value);
      }
      throw new IllegalArgumentException("Unknown search operator: " + condition.op);
   }

   private static OperationResult result(Object value) {
      OperationResult result = new OperationResult();
      result.result = value;
      return result;
   }

   private static OperationResult error(Exception e) {
      OperationResult result = new OperationResult();
      result.error = e;
      return result;
   }
}
